/*
 * A plain dialog tied to an activity; the constructor only passes the activity to Dialog, since
 * showing a dialog window needs an activity context.
 */
package com.telvolio.webapp.utils;

import android.app.Activity;
import android.app.Dialog;

/**
 * The pop-up ad (ad_type 2) on the activity that started the ad download.
 */
public class AdDialog extends Dialog {
    public AdDialog(Activity activity) {
        super(activity);
    }
}
