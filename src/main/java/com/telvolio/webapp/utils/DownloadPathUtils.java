/*
 * Works out the public downloads folder, and file names and extensions from URLs.
 */
package com.telvolio.webapp.utils;

import android.os.Environment;

import java.io.File;

public class DownloadPathUtils {
    /** Where downloaded media go. */
    public static File getDownloadDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returns false when the folder already exists, and the folder is returned either
        // way.
        dir.mkdirs();
        return dir;
    }

    /** The extension of the URL's file name with its dot, in lower case ("" when it has none). */
    public static String getFileExtension(String url) {
        String name = fileName(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase();
    }

    /** The last part of the URL's path, without query or fragment. */
    static String fileName(String url) {
        // Limit 2 splits at the first ? or #, e.g. "a/b.JPG?x=1#y" gives path "a/b.JPG", name
        // "b.JPG" and extension ".jpg"; a URL ending in a slash gives an empty name and extension.
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
