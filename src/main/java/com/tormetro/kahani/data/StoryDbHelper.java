/*
 * SQLite store with one table per story definition, whose columns come from the keys of that
 * definition's sample JSON row. Rows move in and out as JSON: inserts and updates copy JSON fields
 * into columns by name, and reads turn each cursor row into a JSONObject of string values inside a
 * JSONArray. Each public method opens the database, does one operation and closes it, so calls
 * share no open handle. An upgrade empties every story table's rows and reruns onCreate, whose
 * CREATE TABLE IF NOT EXISTS leaves existing tables and their columns as they are.
 */
package com.tormetro.kahani.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormetro.kahani.data.prefs.Stories;
import com.tormetro.kahani.data.prefs.Story;
import com.tormetro.kahani.other.Analytics;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryDbHelper extends SQLiteOpenHelper {
    public StoryDbHelper(Context context) {
        super(context, "story", null, 7);
    }

    // Logging is disabled.
    private void log(String log) {
    }

    /**
     * Builds one CREATE TABLE per story: an autoincrement _ids key, then an INTEGER column for a
     * JSON key named id and a TEXT column for every other key. For the sample story this gives
     * _ids, id and eleven TEXT columns. A definition whose JSON fails to parse skips execSQL and
     * prints a stack trace, and the loop moves on to the next story.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        List<Story> stories = Stories.getAllStories();
        for (int i = 0; i < stories.size(); i++) {
            Story story = stories.get(i);

            String query = "CREATE TABLE IF NOT EXISTS `" + story.tableName
                    + "`(`_ids` INTEGER PRIMARY KEY AUTOINCREMENT";

            try {
                JSONObject jsonObject = new JSONObject(story.columnsJson);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals("id"))
                        query += ", `" + key + "` INTEGER";
                    else
                        query += ", `" + key + "` TEXT";


                }

                query += " )";
                log("onCreate query " + query);
                db.execSQL(query);
            } catch (Exception e) {
                e.printStackTrace();
            }

            log(story.tableName + "created");
        }
    }

    public boolean insert(String table, JSONObject v) {
        return insertWithId(table, v, -1);
    }

    /**
     * An _id of -1 lets SQLite assign the key; any other value is written into _ids. The table is
     * queried only to learn its column names. Returns true only for a positive row id; an
     * exception such as a missing table is printed and gives false.
     */
    public boolean insertWithId(String table, JSONObject v, int _id) {
        long result = -1;
        SQLiteDatabase db = getWritableDatabase();

        try {
            Cursor cursor = db.query(table, null, null, null, null, null, null);
            ContentValues cv = toContentValues(v, cursor, _id);
            cursor.close();
            result = db.insert(table, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return result > 0;
    }

    /**
     * Starting at column 1 skips _ids, which onCreate always makes the first column. Every other
     * column gets optString of its name, so a field missing from the JSON becomes an empty string
     * rather than staying null.
     */
    private ContentValues toContentValues(JSONObject v, Cursor cursor, int id) {
        String[] colsName = cursor.getColumnNames();
        ContentValues cv = new ContentValues();

        if (id != -1)
            cv.put("_ids", id);

        for (int i = 1; i < cursor.getColumnCount(); i++) {
            String value = v.optString(colsName[i]);
            cv.put(colsName[i], value);
        }
        return cv;
    }

    public boolean rowExists(String table, String key, String value) {
        SQLiteDatabase db = getReadableDatabase();
        // key is joined into the selection as a column name, while value is bound as an argument.
        Cursor cursor = db.query(table, null, key + "=?", new String[]{value}, null, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        db.close();
        return exists;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log("Upgrading database from version " + oldVersion + " to " + newVersion);
        List<Story> stories = Stories.getAllStories();
        for (int i = 0; i < stories.size(); i++) {
            Story story = stories.get(i);
            try {
                // Only rows are removed, so the onCreate call below leaves these tables unchanged;
                // a failure for a table, such as one that was never created, is ignored.
                db.delete(story.tableName, null, null);
            } catch (Exception e) {
            }
        }
        onCreate(db);
    }

    public boolean hasBookmark(String table, String key, String value) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(table, null, key + " = ? AND bookmark = 1", new String[]{value}, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        db.close();
        return exists;
    }

    // ------------ Query Method --------------------

    public JSONArray queryWhere(String table, String key, String value) {
        SQLiteDatabase db = getReadableDatabase();
        JSONArray items = new JSONArray();
        try {
            // Sorting by id DESC needs an id column; without one, the query error is printed and
            // the empty array is returned.
            Cursor cursor = db.query(table, null, key + "=?", new String[]{value},
                    null, null, "id DESC");
            items = cursorToJson(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return items;
    }

    public JSONArray rawQuery(String query) {
        JSONArray result = new JSONArray();

        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);
            result = cursorToJson(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        db.close();
        return result;
    }

    /**
     * Every value is read with getString, so _ids 3 comes back as "3"; a NULL column gives null,
     * which JSONObject.put drops from the object. Closes the cursor it is given.
     */
    private JSONArray cursorToJson(Cursor cursor) {
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                JSONObject obj = new JSONObject();
                String[] columns = cursor.getColumnNames();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    try {
                        obj.put(columns[i], cursor.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                jsonArray.put(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return jsonArray;
    }


    public void deleteAll(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, null, null);
        db.close();
    }

    /**
     * A null key deletes every row, the same as deleteAll.
     */
    public void deleteWhere(String table, String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = null;
        String[] params = null;
        if (key == null) {
            whereClause = null;
            params = null;
        } else {
            whereClause = key + "=?";
            params = new String[]{value};
        }

        db.delete(table, whereClause, params);
        db.close();
    }

    /**
     * keys and values pair up by position, each key becoming "key = ?" joined with AND; keys {id,
     * bookmark} give "id = ? AND bookmark = ?". A non-null keys array needs at least one element,
     * and null keys update every row. Every column except _ids is overwritten from json, so fields
     * missing from json become empty strings.
     */
    public void updateWhere(String table, String[] keys, String[] values,
                            JSONObject json) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(table, null, null, null, null, null, null);
        try {

            StringBuilder strbuilder = new StringBuilder();

            if (keys != null) {
                strbuilder.append(keys[0] + " = ?");

                for (int i = 1; i < keys.length; i++) {
                    strbuilder.append(" AND " + keys[i] + " = ?");
                }
                log("update - where = " + strbuilder.toString());
            }

            ContentValues cv = toContentValues(json, cursor, -1);
            db.update(table, cv, keys != null ? strbuilder.toString() : null,
                    values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        db.close();
    }

    public void update(String table, String key, String value, JSONObject json) {
        updateWhere(table, new String[]{key}, new String[]{value}, json);
    }

    /**
     * Sets one column on the rows where key matches; values must supply the single argument for
     * the one placeholder. Returns true when at least one row changed.
     */
    public boolean updateField(String table, String key, String[] values, String columName, String columnValue) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(columName, columnValue);
        int result = db.update(table, cv, key + " = ?", values);
        db.close();
        Analytics.logDebug("baseDbHandler :: result = " + result);
        return result > 0;
    }
}
