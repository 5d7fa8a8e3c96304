/*
 * Shows one page of the app: it creates the browser and its client, registers itself for the
 * client's page and title callbacks, and loads the URL from its arguments. The first page to
 * become ready in the process posts the dismiss event that lets the splash go; load errors become
 * toasts and titles become the activity title. getBrowser returns null until onCreateView has run.
 */
package com.telvolio.webapp.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvolio.webapp.browser.listeners.X5BrowserClientListener;
import com.telvolio.webapp.browser.listeners.X5ChromeClientListener;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.browser.x5.X5BrowserClient;
import com.telvolio.webapp.data.AppState;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * One page of the app: an X5Browser with its X5BrowserClient, loading the "url" argument.
 */
public class BrowserFragment extends Fragment implements X5BrowserClientListener, X5ChromeClientListener {
    private static final String ARG_URL = "url";
    private X5Browser browser;

    /**
     * The URL goes into the arguments bundle, which the system keeps when it recreates the
     * fragment.
     */
    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The browser is the whole view; its first load here becomes its original URL.
        browser = new X5Browser(getActivity());
        X5BrowserClient client = new X5BrowserClient(browser);
        client.setX5BrowserClientListener(this);
        client.setX5ChromeClientListener(this);
        browser.setWebViewClient(client);
        browser.loadBaseUrl(getArguments().getString(ARG_URL));
        return browser;
    }

    public X5Browser getBrowser() {
        return browser;
    }

    @Override
    public void pageStartedListener(X5Browser browser, String url, Bitmap favicon) {
        LogUtils.log("page started: " + url);
    }

    /**
     * The page is ready: the splash may leave once its countdown is done.
     */
    @Override
    public void pageReadyListener(X5Browser browser, String url) {
        // AppState is static, so only the first ready page in the process posts dismiss; pages
        // ready later, in any fragment, post nothing.
        if (!AppState.canDismissSplash) {
            AppState.canDismissSplash = true;
            EventBusMessage message = new EventBusMessage();
            message.flag1 = "dismiss";
            EventBus.getDefault().post(message);
        }
    }

    @Override
    public void pageErrorListener(X5Browser browser, String failingUrl, int errorCode) {
        // The code goes into the message, e.g. -2 shows 网页加载失败(-2).
        AppUtils.showToast(getActivity(), "网页加载失败(" + errorCode + ")");
    }

    @Override
    public void receivedTitleListener(X5Browser browser, String title) {
        // Skipped when detached or when the title is null, so the last title stays.
        if (getActivity() != null && title != null) getActivity().setTitle(title);
    }
}
