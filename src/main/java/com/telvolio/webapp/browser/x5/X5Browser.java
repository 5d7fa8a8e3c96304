/*
 * Wraps a TBS WebView with JavaScript and DOM storage switched on, records the first URL passed to
 * loadBaseUrl, and keeps the text the page sends back through the injected object.
 */
package com.telvolio.webapp.browser.x5;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The app's browser: a TBS WebView that remembers the first URL it loaded, and gives the page
 * the local_telvolio_obj interface.
 */
public class X5Browser extends WebView {
    /**
     * Set only by the first loadBaseUrl, so later loads, including javascript: callbacks, leave it
     * unchanged.
     */
    private String mOriginalUrl;
    private String description;

    public X5Browser(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Only methods marked @JavascriptInterface can be called from the page, as
        // local_telvolio_obj.getDescription(text).
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void getDescription(String text) {
                description = text;
            }
        }, "local_telvolio_obj");
    }

    public String getmOriginalUrl() {
        return mOriginalUrl;
    }

    /** The page's meta description, as the page reported it. */
    public String getDescription() {
        return description;
    }

    /** Pages come from the cache where it has them, or always from the network. */
    public void cacheControl(boolean useCache) {
        getSettings().setCacheMode(useCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    }

    public void loadBaseUrl(String url) {
        if (mOriginalUrl == null) mOriginalUrl = url;
        loadUrl(url);
    }
}
