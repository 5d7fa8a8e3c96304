package com.jsyh.pushlibrary;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push library's Huawei and Xiaomi push (PushComponent calls it by reflection):
 * no push service can be reached here, so each call is only logged.
 */
public class PushUtils {
    private static final String TAG = "PushUtils";

    public static void hwInit(Context context) {
        Log.i(TAG, "hwInit " + context.getPackageName());
    }

    public static void hwGetToken() {
        Log.i(TAG, "hwGetToken");
    }

    public static void registMiPush(Context context, String appId, String appKey, boolean isOpen, int bigSmall, int debugRelease) {
        Log.i(TAG, "registMiPush " + appId + " " + appKey + " " + isOpen + " " + bigSmall + " " + debugRelease);
    }

    public static void miSubscribeTag(Context context, String tag) {
        Log.i(TAG, "miSubscribeTag " + tag);
    }
}
