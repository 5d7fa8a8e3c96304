/*
 * Helpers around the TBS browser: opening http and https links as new pages of MainActivity, and
 * flushing cookies.
 */
package com.telvolio.webapp.browser;

import android.content.Context;

import com.telvolio.webapp.activity.MainActivity;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;

public class WebViewUtils {
    /**
     * Opens a clicked web link in a new browser fragment of MainActivity.
     *
     * @return whether it did; elsewhere, and for other schemes, the view handles the URL
     */
    public static boolean createX5FragmentForUrl(Context context, WebView view, String url) {
        // Only a MainActivity can stack pages; a null URL or a scheme not starting with "http",
        // such as tel: or javascript:, gives false, while https passes the prefix test.
        if (!(context instanceof MainActivity) || url == null || !url.startsWith("http")) {
            return false;
        }
        ((MainActivity) context).openBrowserFragment(url);
        return true;
    }

    /** Writes the browser's cookies to storage. */
    public static void syncX5Cookie() {
        CookieManager.getInstance().flush();
    }
}
