/*
 * Hosts the app's pages as browser fragments stacked in one container, and routes back presses,
 * EventBus events and Weibo login results. onCreate adds the start page and the splash only on
 * first creation; later pages go on top with a back-stack entry. Back first walks the top page's
 * own history, then pops a page, then leaves the activity. The activity is registered on the
 * default EventBus from onCreate to onDestroy, and it answers login callbacks by running
 * JavaScript in the top browser of the container.
 */
package com.telvolio.webapp.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.browser.JavaScriptUtils;
import com.telvolio.webapp.component.WeiboComponent;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.fragment.BrowserFragment;
import com.telvolio.webapp.fragment.SplashFragment;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.service.DownloadAdveService;
import com.telvolio.webapp.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.Map;

/**
 * The launcher: the start page in a browser fragment, with the splash over it.
 */
public class MainActivity extends Activity {
    /**
     * Passed to JavaScriptUtils, which searches it for the browser that runs login callbacks.
     */
    private ViewGroup fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragmentContainer = findViewById(R.id.fragment_container);
        EventBus.getDefault().register(this);
        // After recreation the fragment manager restores the pages and the splash, so adding them
        // again would show them twice.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, BrowserFragment.newInstance(AppSettings.getInstance(this).startUrl))
                    .commit();
            new SplashFragment().show(getFragmentManager(), "splash");
        }
    }

    /** A new page over the current one; back returns to it. */
    public void openBrowserFragment(String url) {
        // Pages are added, not replaced, so the page below keeps its view and state; the
        // back-stack entry is what popBackStackImmediate removes.
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, BrowserFragment.newInstance(url))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // findFragmentById returns the most recently added fragment in the container, that is, the
        // top page.
        Fragment top = getFragmentManager().findFragmentById(R.id.fragment_container);
        // The order matters: with page B opened over start page A and one link followed in B, the
        // first press goes back inside B, the second pops B to show A, and a press on A with no
        // history finishes the activity.
        if (top instanceof BrowserFragment && ((BrowserFragment) top).getBrowser().canGoBack()) {
            ((BrowserFragment) top).getBrowser().goBack();
        } else if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage msg) {
        // The constant comes first, so a null flag1 is ignored like any other flag.
        if ("downloadAd".equals(msg.flag1)) {
            DownloadAdveService.downloadAd(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code.
        WeiboComponent.setLoginResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the already running activity are handed to WeiboComponent.
        WeiboComponent.handleWeiboResponse(this, intent);
    }

    /** Hands the signed-in user's fields to the page's callback as JSON. */
    public void loginSuccess(int code, String forword, String callback, SHARE_MEDIA media, String uid, Map params) {
        // The params map becomes a JSON object whose text is quoted again as one string argument,
        // e.g. params {uid="1"} with callback cb gives javascript:cb("{\"uid\":\"1\"}").
        JavaScriptUtils.postJsInWebView(this, fragmentContainer,
                JavaScriptUtils.geneciCallbackFunction(callback, new JSONObject(params).toString()));
    }

    public void loginError(String message) {
        AppUtils.showToast(this, message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, so the destroyed activity receives no more events.
        EventBus.getDefault().unregister(this);
    }
}
