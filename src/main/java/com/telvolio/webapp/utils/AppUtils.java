/*
 * Static helpers shared across the app: system queries (running services, screen height, version
 * code, network type), URL classification by file extension, local-resource keys, cache size and
 * clean-up, toasts, and APK installs. The URL checks all go through DownloadPathUtils, so query
 * and fragment parts never affect the extension.
 */
package com.telvolio.webapp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {
    /**
     * Entries include the dot and are lower case, matching what getFileExtension returns.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".ico");
    private static final List<String> MEDIA_EXTENSIONS = Arrays.asList(".mp3", ".wav", ".ogg", ".m4a", ".aac", ".amr", ".flac",
            ".mp4", ".3gp", ".avi", ".mkv", ".mov", ".flv", ".wmv", ".webm");

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry; since Android 8 the list holds only the caller's
        // own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so only the exact class matches.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reports version 0.
            return 0;
        }
    }

    /**
     * @return 0: no network, 1: wifi, 2: mobile or another network
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means nothing is connected, e.g. in airplane mode.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every type other than wifi, such as mobile or ethernet, gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The pattern to split a URL on so that part 1 is its file name, the key of the local
     * resources: "http://h/css/app.css" gives part 1 "app.css".
     */
    public static String getSplitKey(String url) {
        return Pattern.quote(url.substring(0, url.lastIndexOf('/') + 1));
    }

    public static boolean isImageUrl(String url) {
        return IMAGE_EXTENSIONS.contains(DownloadPathUtils.getFileExtension(url));
    }

    public static boolean isCssUrl(String url) {
        return ".css".equals(DownloadPathUtils.getFileExtension(url));
    }

    /** Audio and video. */
    public static boolean isMediaUrl(String url) {
        return MEDIA_EXTENSIONS.contains(DownloadPathUtils.getFileExtension(url));
    }

    /** The URL's file name without its extension. */
    public static String getFileNameFromUrl(String url) {
        // E.g. ".../photo.final.jpg?x=1" gives "photo.final"; a name without a dot comes back
        // whole.
        String name = DownloadPathUtils.fileName(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Adds file lengths through all subfolders; a missing or unreadable folder counts as 0 because
     * listFiles returns null.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Deletes the app's cached files that are older than the given days; 0 deletes them all.
     */
    public static void clearCache(Context context, int days) {
        // 24L makes the product a long, so large day counts don't overflow int; days 7 sets the
        // cutoff to now minus 604800000 ms, and days 0 to now, so every file modified up to this
        // moment goes.
        deleteOlderThan(context.getCacheDir(), System.currentTimeMillis() - days * 24L * 3600 * 1000);
    }

    private static void deleteOlderThan(File folder, long time) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are cleaned first; File.delete removes a folder only when it is
                // empty, so a folder that keeps newer files stays.
                if (file.isDirectory()) {
                    deleteOlderThan(file, time);
                }
                if (file.lastModified() <= time) {
                    file.delete();
                }
            }
        }
    }

    public static void installApk(Context context, File apk) {
        // Viewing a file with the APK MIME type is what hands it to the system package installer.
        FileOpener.view(context, apk, "application/vnd.android.package-archive");
    }
}
