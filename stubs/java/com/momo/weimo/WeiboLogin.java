package com.momo.weimo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvolio.webapp.component.WeiboComponent;

/**
 * Stand-in for the Weibo SDK's sign-in (WeiboComponent calls it by reflection). The sign-in
 * service can't be reached here: a result that brings uid, access_token and expires_in ends, as
 * the real sign-in does, in WeiboComponent.handleLoginResult.
 */
public class WeiboLogin {
    private Activity activity;

    public void login(Activity activity, String weiboKey) {
        this.activity = activity;
        Log.i("WeiboLogin", "login " + weiboKey);
    }

    public void loginResultListener(int requestCode, int resultCode, Intent data) {
        if (activity != null && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("uid")) {
            WeiboComponent.handleLoginResult(activity, data.getStringExtra("uid"),
                    data.getStringExtra("access_token"), data.getStringExtra("expires_in"));
        }
    }
}
