/*
 * Runs on the IntentService worker thread: it asks the server for filters newer than the given
 * version, and stores the list and its version only when the answer has code 200 and a higher
 * version. Intents are handled one at a time, so two updates never write the preferences at once.
 */
package com.telvolio.webapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.telvolio.webapp.MainApplication;
import com.telvolio.webapp.browser.ADFilterTool;
import com.telvolio.webapp.modes.FilterMode;
import com.telvolio.webapp.utils.LogUtils;
import com.telvolio.webapp.utils.SharedPrefUtils;

import java.io.IOException;

/**
 * Fetches the ad-filter list newer than the "vno" extra and keeps it with its filter_vno.
 */
public class UpdateFilterIpService extends IntentService {

    public UpdateFilterIpService() {
        super("UpdateFilterIpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String vno = intent.getStringExtra("vno");
        try {
            // execute blocks, which is allowed because onHandleIntent runs off the main thread;
            // body is null when the HTTP status is an error.
            FilterMode filter = MainApplication.getServerAPI().getFilterList(vno).execute().body();
            // Both versions are parsed as longs, e.g. server "12" over kept "9" stores the list; a
            // missing or non-numeric vno throws NumberFormatException, which is caught and logged,
            // leaving the old list in place.
            if (filter != null && "200".equals(filter.getCode()) && filter.getDatas() != null
                    && Long.parseLong(filter.getVno()) > Long.parseLong(vno)) {
                // Entries are joined with newlines, the separator ADFilterTool splits on, and the
                // list is written before its version.
                SharedPrefUtils.put(this, ADFilterTool.FILTER_LIST, TextUtils.join("\n", filter.getDatas()));
                SharedPrefUtils.put(this, "filter_vno", filter.getVno());
            }
        } catch (IOException | NumberFormatException e) {
            LogUtils.log("filter list not updated: " + e);
        }
    }
}
