/*
 * Plain holder pairing a table name with its column-defining JSON sample; synced starts false.
 */
package com.tormetro.kahani.data.prefs;

public class Story {
    public String tableName;
    public String columnsJson;
    public boolean synced;

    public Story(String tableName, String fields) {
        this.tableName = tableName;
        this.columnsJson = fields;
        this.synced = false;
    }
}
