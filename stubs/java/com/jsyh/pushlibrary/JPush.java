package com.jsyh.pushlibrary;

import android.content.Context;
import android.util.Log;

import java.util.Set;

/**
 * Stand-in for the push library's JPush (PushComponent calls it by reflection): no push service
 * can be reached here, so each call is only logged.
 */
public class JPush {
    private static final String TAG = "JPush";

    public static void init(Context context, boolean isOpen, int bigSmall, int debugRelease) {
        Log.i(TAG, "init " + isOpen + " " + bigSmall + " " + debugRelease);
    }

    public static void stopPush(Context context) {
        Log.i(TAG, "stopPush");
    }

    public static void setTags(Context context, Set<String> tags, String alias) {
        Log.i(TAG, "setTags " + tags + " " + alias);
    }
}
