/*
 * Builds javascript: URLs that call a page function, and runs them in the browser found in a
 * fragment container.
 */
package com.telvolio.webapp.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telvolio.webapp.browser.x5.X5Browser;

import org.json.JSONObject;

public class JavaScriptUtils {
    /** A javascript: URL that calls the page's function callback with arg as a string. */
    public static String geneciCallbackFunction(String callback, String arg) {
        // JSONObject.quote wraps arg in double quotes and escapes it, so the function gets one
        // string literal: callback f and arg a"b give javascript:f("a\"b").
        return "javascript:" + callback + "(" + JSONObject.quote(arg) + ")";
    }

    /** Runs js in the browser shown on top of the container. */
    public static void postJsInWebView(Context context, ViewGroup fragmentContainer, String js) {
        // Children are searched from the last, the most recently added and topmost, to the first;
        // nothing runs when no direct child is an X5Browser.
        for (int i = fragmentContainer.getChildCount() - 1; i >= 0; i--) {
            View child = fragmentContainer.getChildAt(i);
            if (child instanceof X5Browser) {
                ((X5Browser) child).loadBaseUrl(js);
                return;
            }
        }
    }
}
