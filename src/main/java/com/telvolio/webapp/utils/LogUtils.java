/*
 * Debug logging through android.util.Log, under the tag "webapp" unless another tag is given.
 */
package com.telvolio.webapp.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "webapp";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
