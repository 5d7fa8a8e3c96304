/*
 * Reads the filter list from preferences on every call and reports whether a URL contains any of
 * its entries.
 */
package com.telvolio.webapp.browser;

import android.content.Context;
import android.text.TextUtils;

import com.telvolio.webapp.utils.SharedPrefUtils;

/**
 * Matches URLs against the ad-filter list that UpdateFilterIpService keeps.
 */
public class ADFilterTool {
    /** Preference that holds the list, one host or address a line. */
    public static final String FILTER_LIST = "filter_list";

    public static boolean hasAd(Context context, String url) {
        String list = (String) SharedPrefUtils.get(context, FILTER_LIST, "");
        // Each entry is lower-cased before the substring test, so the URL must contain it in lower
        // case; empty lines, such as the single one from an empty preference, never match.
        for (String entry : list.split("\n")) {
            if (!TextUtils.isEmpty(entry) && url.contains(entry.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
