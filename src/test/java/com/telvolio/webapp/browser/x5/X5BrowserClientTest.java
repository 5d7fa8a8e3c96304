/*
 * Checks X5BrowserClient through the browser of the page fragment that MainActivity shows after
 * setup, calling the client's callbacks directly as the web engine would. The filter tests run the
 * services started at launch against MockWebServer, whose answers must be queued before those
 * services run. The other tests change AppSettings or fire page events, then look at toasts,
 * dialogs, started activities and the WebView shadow.
 */
package com.telvolio.webapp.browser.x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.TestApp;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.data.AppState;
import com.telvolio.webapp.fragment.BrowserFragment;
import com.telvolio.webapp.service.UpdateFilterIpService;
import com.telvolio.webapp.utils.SharedPrefUtils;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * X5BrowserClient's jobs in the start page's browser of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class X5BrowserClientTest {
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private X5Browser browser;
    private X5BrowserClient client;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        server.start();
        // Written before the activity is built, so the filter service started at launch asks this
        // server.
        AppSettings.getInstance(TestApp.app()).serverUrl = server.url("/").toString();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        browser = page().getBrowser();
        // The tests call this client's callbacks directly instead of loading real pages.
        client = (X5BrowserClient) browser.getWebViewClient();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.shutdown();
    }

    private BrowserFragment page() {
        // Looked up each time, because following a link puts another BrowserFragment in the
        // container.
        return (BrowserFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void runFilterService(String filterAnswer) throws Exception {
        // The first answer goes to the filter list request and the second to the other request the
        // started services make, matching the order in which the requests arrive.
        server.enqueue(new MockResponse().setBody(filterAnswer));
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        TestApp.runStartedServices();
    }

    @Test
    public void keptFilterListAnswersAdRequestsWithEmptyResponse() throws Exception {
        // Version 3 is newer than the stored 0, so the list is kept; one entry is mixed case, to
        // show that matching ignores case.
        runFilterService("{\"code\":\"200\",\"vno\":\"3\",\"datas\":[\"ads.example.com\",\"Tracker.example.net\"]}");
        // The request carries the stored version, 0 when no list has been kept.
        assertEquals("/filter?vno=0", server.takeRequest().getPath());
        // Kept as the string "3", so it is read back with a String default.
        assertEquals("3", SharedPrefUtils.get(TestApp.app(), "filter_vno", "0"));
        // Host ADS.example.com matches ads.example.com despite its case, and the answer is a
        // response with no data, so the engine loads the ad empty.
        WebResourceResponse blocked = client.shouldInterceptRequest(browser, "http://ADS.example.com/banner.js");
        assertNotNull(blocked);
        assertNull(blocked.getData());
        assertNotNull(client.shouldInterceptRequest(browser, "http://tracker.example.net/t.gif"));
        // news.example.com is not listed, so null leaves the load to the engine.
        assertNull(client.shouldInterceptRequest(browser, "http://news.example.com/a.js"));
    }

    @Test
    public void filterListNoNewerThanVnoIsNotKept() throws Exception {
        // A list is stored first so the test can see it survive both updates that are not kept.
        SharedPrefUtils.put(TestApp.app(), "filter_list", "ads.example.com");
        // Version 0 is not newer than the stored version 0, so this answer is ignored.
        runFilterService("{\"code\":\"200\",\"vno\":\"0\",\"datas\":[\"other.example.com\"]}");
        assertEquals("ads.example.com", SharedPrefUtils.get(TestApp.app(), "filter_list", ""));
        // The second run gets vno 2 as an extra, and the server answers 500; the kept list and its
        // version 0 stay.
        TestApp.app().startService(new Intent(TestApp.app(), UpdateFilterIpService.class).putExtra("vno", "2"));
        // Queued after startService, which is enough, because the request is only made when
        // runStartedServices runs the service.
        server.enqueue(new MockResponse().setResponseCode(500));
        TestApp.runStartedServices();
        assertEquals("ads.example.com", SharedPrefUtils.get(TestApp.app(), "filter_list", ""));
        assertEquals("0", SharedPrefUtils.get(TestApp.app(), "filter_vno", "0"));
    }

    @Test
    public void localResourcesAreAnsweredFromAssets() throws Exception {
        // localResources maps a file name to its asset path.
        assertEquals("local/app.css", AppState.localResources.get("app.css"));
        // Matched by file name regardless of case or directory: APP.css under /static finds
        // app.css, whose asset text starts with body.
        WebResourceResponse css = client.shouldInterceptRequest(browser, "http://site.test/static/APP.css");
        assertEquals("text/css", css.getMimeType());
        try (InputStream in = css.getData()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("body"));
        }
        // Also answered locally, as image/png; a file name with no mapping, such as other.css,
        // gives null.
        assertEquals("image/png", client.shouldInterceptRequest(browser, "http://site.test/img/logo.png").getMimeType());
        assertNull(client.shouldInterceptRequest(browser, "http://site.test/static/other.css"));
        // With the setting off, even a mapped file goes to the network.
        AppSettings.getInstance(TestApp.app()).localResourceEnabled = false;
        assertNull(client.shouldInterceptRequest(browser, "http://site.test/static/app.css"));
    }

    @Test
    public void linkOpensNewPageAndBackReturns() {
        // True means the client handled the link itself, opening it in a new page fragment once
        // the looper runs.
        assertTrue(client.shouldOverrideUrlLoading(browser, "http://site.test/next"));
        TestApp.idle();
        BrowserFragment next = page();
        assertEquals("http://site.test/next", next.getBrowser().getmOriginalUrl());
        // Back removes the new page, and the original browser object is shown again.
        controller.get().onBackPressed();
        TestApp.idle();
        assertEquals(browser, page().getBrowser());

        // while a page loads, its own start URL stays in this browser and may use the cache
        browser.cacheControl(false);
        client.onPageStarted(browser, browser.getmOriginalUrl(), null);
        // False leaves this load to the engine instead of opening a new page.
        assertFalse(client.shouldOverrideUrlLoading(browser, browser.getmOriginalUrl()));
        assertEquals(WebSettings.LOAD_DEFAULT, browser.getSettings().getCacheMode());
    }

    @Test
    public void otherSchemesStartTheirAppOnlyWhenAllowed() {
        String url = "market://details?id=app";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.store";
        info.activityInfo.name = "Store";
        // Registers an app for the market URL so that the package manager can resolve it.
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
        client.onPageStarted(browser, "http://site.test/", null); // a page is loading
        // Handled by the client, which starts the resolved activity with the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(browser, url));
        assertEquals(url, shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // With openThirdPartyApp off the client still takes the URL, but it only shows a toast and
        // starts nothing.
        AppSettings.getInstance(TestApp.app()).openThirdPartyApp = false;
        assertTrue(client.shouldOverrideUrlLoading(browser, url));
        assertEquals("您没有开通打开第三方软件的功能", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so null here means nothing was started
        // after the first activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void sslErrorAsksWhetherToContinue() {
        List<String> answers = new ArrayList<>();
        // Records which of the handler's methods the dialog's buttons call.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Clicks child 1 in the first pass and child 2 in the second; the recorded order shows
        // that child 1 cancels and child 2 proceeds, and each click must also close its dialog.
        for (int button = 1; button <= 2; button++) {
            client.onReceivedSslError(browser, handler, null);
            ViewGroup frame = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            LinearLayout content = (LinearLayout) frame.getChildAt(0);
            ((Button) content.getChildAt(button)).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(List.of("cancel", "proceed"), answers);
    }

    @Test
    public void pageEventsReachTheListenersAndPageScripts() throws Exception {
        String start = browser.getmOriginalUrl();
        // Loading the start page marks the splash as dismissable and makes the page URL the
        // activity title.
        TestApp.pageLoaded(browser, start);
        assertTrue(AppState.canDismissSplash);
        assertEquals(start, controller.get().getTitle().toString());

        Object pageObject = shadowOf((android.webkit.WebView) browser.getView()).getJavascriptInterface("local_telvolio_obj");
        // Called by reflection, by name, as a page script would call it through the bridge; the
        // description passed in ends up on the browser.
        Method describe = pageObject.getClass().getMethod("getDescription", String.class);
        describe.setAccessible(true);
        describe.invoke(pageObject, "a page");
        assertEquals("a page", browser.getDescription());

        // The error code -2 appears in parentheses in the toast text.
        client.onReceivedError(browser, -2, "host lookup", "http://gone.test/");
        assertEquals("网页加载失败(-2)", ShadowToast.getTextOfLatestToast());

        // With clearHistory set, the next history update clears the WebView's history and resets
        // the flag, so it happens only once.
        client.clearHistory = true;
        client.doUpdateVisitedHistory(browser, start, false);
        assertTrue(shadowOf((android.webkit.WebView) browser.getView()).wasClearHistoryCalled());
        assertFalse(client.clearHistory);
    }
}
