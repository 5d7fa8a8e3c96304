package com.momo.weimo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Weibo SDK's share (WeiboComponent calls it by reflection): Weibo can't be
 * reached here, so the share is only logged.
 */
public class WeiboShare {
    private static final String TAG = "WeiboShare";
    private final String content;
    private final String title;
    private final String url;

    public WeiboShare(String content, String title, String url, String redirectUrl, String appId, int isopen, int isH5) {
        this.content = content;
        this.title = title;
        this.url = url;
    }

    public void shareSina(Activity activity) {
        Log.i(TAG, "shareSina " + title + " " + content + " " + url);
    }

    public void handleWeiboResponse(Context context, Intent data) {
        Log.i(TAG, "handleWeiboResponse " + data);
    }
}
