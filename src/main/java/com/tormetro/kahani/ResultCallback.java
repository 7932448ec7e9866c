/*
 * Single-method callback that hands a string result back to its caller.
 */
package com.tormetro.kahani;

public interface ResultCallback {
    public void onResult(String result);
}
