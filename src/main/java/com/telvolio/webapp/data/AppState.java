/*
 * Static flags and a map that the application and its fragments read and write; the values reset
 * only when the process restarts.
 */
package com.telvolio.webapp.data;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the app's parts while it runs.
 */
public class AppState {
    /** The start page is ready, so the splash may leave once its countdown ends. */
    public static boolean canDismissSplash = false;
    public static boolean splashDismissed = false;
    /** Local-resource key (see AppUtils.getSplitKey) -> asset path. */
    public static Map<String, String> localResources = new HashMap<>();
}
