/*
 * Looks each name up through Resources.getIdentifier under the app's own package name, with the
 * resource type fixed by the method; getResourceId is simply the drawable lookup under another
 * name.
 */
package com.telvolio.webapp.utils;

import android.content.Context;

/**
 * Finds the app's resources by name; 0 when there is none.
 */
public class ResourceUtils {
    /** A guide page's drawable. */
    public static int getResourceId(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getRawId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
