/*
 * Runs MainActivity under Robolectric against a local MockWebServer whose URL becomes the server
 * address in AppSettings before each activity is built. Each test queues its answers first,
 * because the server hands them out in the order requests arrive. The splash test steps the main
 * looper through simulated seconds. The Weibo tests hand the activity a login result directly and
 * wait, in real time, until the server's answer reaches the page's script callback or a toast.
 */
package com.telvolio.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.webkit.WebView;
import android.os.Looper;
import android.widget.TextView;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.TestApp;
import com.telvolio.webapp.component.WeiboComponent;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.fragment.BrowserFragment;
import com.telvolio.webapp.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own server and no queued
     * answer carries over.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        server.start();
        // Set after newProcess and before any activity is built, so the requests made during
        // launch go to this server.
        AppSettings.getInstance(TestApp.app()).serverUrl = server.url("/").toString();
        SharedPrefUtils.put(TestApp.app(), "isfirst", 1); // not the first launch of this version
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed while the server is still up; controller stays null if setUp fails before a
        // test builds the activity.
        if (controller != null) controller.destroy();
        server.shutdown();
    }

    @Test
    public void launchShowsSplashOverStartPageUntilCountdownAndPageAreDone() throws Exception {
        // One answer for each of the two requests that the started services make during launch.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestApp.runStartedServices();
        DialogFragment splash = (DialogFragment) activity.getFragmentManager().findFragmentByTag("splash");
        assertNotNull(splash);
        TextView skip = splash.getDialog().findViewById(R.id.btnSkip);
        // The skip button shows a seconds count only once the countdown is running, and the first
        // value seen is 4.
        TestApp.waitUntil(() -> skip.getText().toString().endsWith("s跳过"));
        assertEquals("4s跳过", skip.getText().toString());

        // Four simulated seconds later the count has run out and the button shows only 跳过, yet the
        // splash stays because the start page has not loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("跳过", skip.getText().toString());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("splash"));

        BrowserFragment page = (BrowserFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        String startUrl = AppSettings.getInstance(activity).startUrl;
        // Reporting the start page's load is what finally removes the splash.
        TestApp.pageLoaded(page.getBrowser(), startUrl);
        assertNull(activity.getFragmentManager().findFragmentByTag("splash"));
        assertEquals(startUrl, page.getBrowser().getmOriginalUrl());
    }

    private String loginWith(MockResponse answer) throws Exception {
        server.enqueue(answer);
        // Pointed at the mock server, so the user lookup after login is a request the test can
        // inspect.
        AppSettings.getInstance(TestApp.app()).weiboApiUrl = server.url("/2/users/").toString();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The last argument names the page function that later receives the user, as the awaited
        // javascript:onLogin( URL shows.
        WeiboComponent.login(activity, "weibo-key", "home", "onLogin");
        // Hands the activity a successful login result with uid 42, token tok and expiry 3600, as
        // strings, without any login screen running.
        activity.onActivityResult(32973, Activity.RESULT_OK,
                new Intent().putExtra("uid", "42").putExtra("access_token", "tok").putExtra("expires_in", "3600"));
        // takeRequest blocks until the lookup arrives; its path shows that uid and token are sent
        // as query parameters.
        assertEquals("/2/users/show.json?uid=42&access_token=tok", server.takeRequest().getPath());
        BrowserFragment page = (BrowserFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        WebView view = (WebView) page.getBrowser().getView();
        // Ends on either outcome, the callback loaded or any toast shown; the last URL is returned
        // so the failure tests can check that it was not the callback.
        TestApp.waitUntil(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:onLogin(") || ShadowToast.shownToastCount() > 0);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void weiboLoginHandsUserFieldsToPageCallback() throws Exception {
        String js = loginWith(new MockResponse().setBody("{\"idstr\":\"42\",\"screen_name\":\"kim\",\"gender\":\"f\","
                + "\"location\":\"Beijing\",\"avatar_large\":\"http://img.test/a.png\"}"));
        // Cuts javascript:onLogin( and the closing ) off the URL. The argument is a quoted JSON
        // string, so JSONTokener first unquotes it and JSONObject then parses the user inside.
        String arg = (String) new JSONTokener(js.substring("javascript:onLogin(".length(), js.length() - 1)).nextValue();
        JSONObject user = new JSONObject(arg);
        assertEquals("kim", user.getString("nickname"));
        // Gender f becomes 女, and the Weibo fields are renamed: screen_name to nickname,
        // avatar_large to head_imgurl, location to city, with idstr as userid.
        assertEquals("女", user.getString("sex"));
        assertEquals("http://img.test/a.png", user.getString("head_imgurl"));
        assertEquals("Beijing", user.getString("city"));
        assertEquals("tok", user.getString("access_token"));
        assertEquals("42", user.getString("userid"));
    }

    @Test
    public void weiboLoginWithoutUserGivesLoginError() throws Exception {
        // A 404 answer with an error body ends in the login failure toast.
        loginWith(new MockResponse().setResponseCode(404).setBody("{\"error\":\"User does not exists!\"}"));
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboLoginThatCannotReachServerGivesLoginError() throws Exception {
        // The connection drops after the request, so no answer arrives; only that some toast
        // appeared and that the callback did not run are checked.
        String js = loginWith(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertFalse(js.startsWith("javascript:onLogin("));
    }
}
