/*
 * Handles page callbacks for an X5Browser. It decides whether a URL opens in a new fragment, goes
 * to another app, or loads in place. It answers resource requests with an empty body for filtered
 * ads, or with bundled asset files. After each load it reports start, ready, title and error
 * events to its listeners. mIsLoading is set in onPageStarted and cleared in onPageFinished, so
 * the new-fragment path is only tried between loads. setX5BrowserClientListener must be called
 * before any page starts, because onPageStarted and onPageFinished call that listener without a
 * null check.
 */
package com.telvolio.webapp.browser.x5;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.telvolio.webapp.browser.ADFilterTool;
import com.telvolio.webapp.browser.WebViewUtils;
import com.telvolio.webapp.browser.listeners.X5BrowserClientListener;
import com.telvolio.webapp.browser.listeners.X5ChromeClientListener;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.data.AppState;
import com.telvolio.webapp.dialog.ConfirmDialog;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.LogUtils;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * WebView browser client class to manage URL loading overrides.
 */
public class X5BrowserClient extends WebViewClient {
    /**
     * Context of the wrapped browser, used for settings, toasts, the SSL dialog and starting other
     * apps.
     */
    private final Context mContext;

    /**
     * Browser this client serves; its original URL decides when cacheControl runs and when the
     * description script is injected.
     */
    private final X5Browser mBrowser;

    /**
     * True from onPageStarted until onPageFinished; while true, shouldOverrideUrlLoading skips the
     * new-fragment attempt.
     */
    private boolean mIsLoading;

    /**
     * When set, the next doUpdateVisitedHistory clears the back stack and resets this flag, so it
     * acts only once.
     */
    public boolean clearHistory = false;
    /**
     * Held as a field so the button listeners can dismiss the same dialog that shows them.
     */
    ConfirmDialog dialog;
    private X5BrowserClientListener x5BrowserClientListener;
    private X5ChromeClientListener x5ChromeClientListener;

    public X5BrowserClient(final X5Browser browser) {
        mBrowser = browser;
        mContext = mBrowser.getContext();
    }

    public void setX5BrowserClientListener(X5BrowserClientListener x5BrowserClientListener) {
        this.x5BrowserClientListener = x5BrowserClientListener;
    }

    public void setX5ChromeClientListener(X5ChromeClientListener x5ChromeClientListener) {
        this.x5ChromeClientListener = x5ChromeClientListener;
    }

    /**
     * Opens the URL in a new fragment when possible; non-http(s)/file schemes are
     * handed to other apps if that is enabled.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // URLs that arrive while a page is still loading skip this step and go on to the checks
        // below.
        if (!mIsLoading) {
            if (WebViewUtils.createX5FragmentForUrl(mContext, view, url)) {
                return true;
            }
        }

        // A URL equal to the browser's starting URL or the view's original URL calls
        // cacheControl(true) before the scheme checks.
        if (url.equals(mBrowser.getmOriginalUrl()) || url.equals(view.getOriginalUrl())) {
            mBrowser.cacheControl(true);
        } else if (view.getOriginalUrl() != null && view.getOriginalUrl().equals(mBrowser.getmOriginalUrl())) {
            url.equals(view.getOriginalUrl());
        }

        // Any non-empty URL not starting with http or file, such as "tel:123", is consumed in
        // every branch below, so the method returns true. Note that https also starts with http.
        // URLs starting with http or file fall through and return false.
        if (!TextUtils.isEmpty(url) && (!url.startsWith("http") && !url.startsWith("file"))) {
            if (AppSettings.getInstance(mContext).openThirdPartyApp){
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // With MATCH_DEFAULT_ONLY, resolveActivity checks that some app can handle the
                // intent; if none can, the URL is still consumed, silently.
                if (mContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    try {
                        LogUtils.log(url);
                        mContext.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // The activity can disappear between the resolve check and the start; the
                        // URL is consumed anyway.
                        return true;
                    }
                }else{
                    return true;
                }

            }else{
                // With third-party apps turned off, the toast is shown and the URL is consumed,
                // since the WebView can't load other schemes itself.
                AppUtils.showToast(mContext,"您没有开通打开第三方软件的功能");
                return true;
            }
        }

        // Returning false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Lower-casing first means the ad check, the key split, the type checks and the call to
        // super all see the lower-case URL.
        url = url.toLowerCase();

        if (ADFilterTool.hasAd(mContext, url)) {
            // An empty response with null type, encoding and body blocks the ad request.
            return new WebResourceResponse(null, null, null);
        }
        if (AppSettings.getInstance(mContext).localResourceEnabled) {
            // The piece after the first match of the split key, which split treats as a regex, is
            // the lookup key into AppState.localResources, which maps it to an asset path.
            String[] parts = url.split(AppUtils.getSplitKey(url));
            if (parts.length > 1 && AppState.localResources.size() != 0) {
                String resourceKey = parts[1];
                // Image URLs with a known key are served from assets and always labelled
                // image/png, whatever their actual format.
                if ((AppState.localResources.containsKey(resourceKey)) && (AppUtils.isImageUrl(url))) {
                    try {
                        InputStream inputStream = view.getContext().getAssets().open(AppState.localResources.get(resourceKey));
                        return new WebResourceResponse("image/png", "UTF-8", inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // CSS URLs follow the same path with text/css; any other URL falls through to
                // super.
                if ((AppState.localResources.containsKey(resourceKey)) && (AppUtils.isCssUrl(url))) {
                    try {
                        InputStream inputStream = view.getContext().getAssets().open(AppState.localResources.get(resourceKey));
                        return new WebResourceResponse("text/css", "UTF-8", inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }

        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Passes straight to super; ad filtering and local resources are handled only in the string
     * overload.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The listener hears about the page before super runs and before mIsLoading is set.
        x5BrowserClientListener.pageStartedListener((X5Browser) view, url, favicon);
        super.onPageStarted(view, url, favicon);
        mIsLoading = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // After this block mIsLoading is false whatever the URL.
        if (mIsLoading || url.startsWith("about:")) {
            mIsLoading = false;
        }

        // The chrome listener is optional here, unlike the browser listener used just below.
        if (x5ChromeClientListener != null) {
            String title = view.getTitle();
            x5ChromeClientListener.receivedTitleListener((X5Browser) view, title);
        }

        WebViewUtils.syncX5Cookie();

        // Turns automatic image loading back on if it was off when the page finished.
        if (!view.getSettings().getLoadsImagesAutomatically())
            view.getSettings().setLoadsImagesAutomatically(true);

        X5Browser browser = (X5Browser) view;
        x5BrowserClientListener.pageReadyListener(browser, url);

        // Only for the starting URL: the first load defines descFunction, and the second passes
        // its result to local_telvolio_obj.getDescription. Keep this order, since the second call
        // needs the function.
        if (TextUtils.equals(url, mBrowser.getmOriginalUrl())) {
            browser.loadBaseUrl("javascript:function descFunction(){var metas=document.getElementsByTagName('meta');for(i=0;i<metas.length;i++){if(metas[i].getAttribute('name')=='Description'||metas[i].getAttribute('name')=='description'){return metas[i].getAttribute('content');}}return ''}");
            browser.loadBaseUrl("javascript:window.local_telvolio_obj.getDescription(descFunction())");
        }

        // Defines charsetFunction in the page. It returns the first meta tag's charset attribute,
        // or the content of the first meta tag that has http-equiv, or '' when there is none.
        // Nothing here calls it.
        browser.loadBaseUrl("javascript:function charsetFunction() {" +
                "var metas=document.getElementsByTagName('meta');" +
                " for(i=0;i<metas.length;i++) { " +
                "if(metas[i].hasAttribute('charset')){return metas[i].getAttribute('charset');} " +
                "if(metas[i].hasAttribute('http-equiv')){ return metas[i].getAttribute('content');}" +
                "}return '';}");


    }

    /**
     * URL-encodes the text as UTF-8, so "a b" becomes "a+b"; returns "" if the encoding is
     * reported unsupported.
     */
    private String fmtString(String url) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    /**
     * The request-based error callback only passes to super; the page error listener is fired from
     * the older overload below.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // clearView blanks the failed page before the listener receives the failing URL and the
        // error code.
        view.clearView();
        if (x5BrowserClientListener != null)
            x5BrowserClientListener.pageErrorListener((X5Browser) view, failingUrl, errorCode);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // The handler waits until a button is pressed: the first listener cancels the load and the
        // second proceeds past the certificate error. Both then dismiss the dialog.
        dialog = new ConfirmDialog(mContext, "网站安全证书来自未知授权中心\n是否继续", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.cancel();
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.proceed();
                dialog.dismiss();
            }
        });
        // Let the user decide whether to continue past the certificate error
        dialog.show();
    }


    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Checked after super has recorded the visit, so the clear happens once the new page is in
        // history.
        if (clearHistory) {
            view.clearHistory();
            clearHistory = false;
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        // Always continues past a redirect loop by sending the continue message; the cancel
        // message is never sent.
        continueMsg.sendToTarget();
    }

}
