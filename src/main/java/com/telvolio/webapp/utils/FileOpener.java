/*
 * Opens a downloaded file in another app with ACTION_VIEW, through a content URI from the app's
 * FileProvider that grants read access. open works out the file's name in the downloads folder and
 * its MIME type from its URL.
 */
package com.telvolio.webapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens downloaded files in the apps that view them.
 */
public class FileOpener {
    /** Opens the file that DownloadFileExcutorService saved for a media URL. */
    public static void open(Context context, String url) {
        String extension = DownloadPathUtils.getFileExtension(url);
        // The name is the URL's file name without its extension plus the lower-case extension,
        // e.g. ".../Song.MP3?x=1" gives Song.mp3 in the downloads folder.
        File file = new File(DownloadPathUtils.getDownloadDir(), AppUtils.getFileNameFromUrl(url) + extension);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", ""));
        view(context, file, type == null ? "*/*" : type);
    }

    /** Shows the file through the app's FileProvider. */
    static void view(Context context, File file, String type) {
        // The authority must match the provider declared for the app; getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // NEW_TASK lets a non-activity context start the viewer; the read grant gives the viewer
        // access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles the type.
            AppUtils.showToast(context, "没有可以打开此文件的应用");
        }
    }
}
