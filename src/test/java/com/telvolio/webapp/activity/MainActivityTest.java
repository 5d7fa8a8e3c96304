package com.telvolio.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.widget.TextView;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.TestApp;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.fragment.BrowserFragment;
import com.telvolio.webapp.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        server.start();
        AppSettings.getInstance(TestApp.app()).serverUrl = server.url("/").toString();
        SharedPrefUtils.put(TestApp.app(), "isfirst", 1); // not the first launch of this version
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.destroy();
        server.shutdown();
    }

    @Test
    public void launchShowsSplashOverStartPageUntilCountdownAndPageAreDone() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestApp.runStartedServices();
        DialogFragment splash = (DialogFragment) activity.getFragmentManager().findFragmentByTag("splash");
        assertNotNull(splash);
        TextView skip = splash.getDialog().findViewById(R.id.btnSkip);
        TestApp.waitUntil(() -> skip.getText().toString().endsWith("s跳过"));
        assertEquals("4s跳过", skip.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("跳过", skip.getText().toString());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("splash"));

        BrowserFragment page = (BrowserFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        String startUrl = AppSettings.getInstance(activity).startUrl;
        TestApp.pageLoaded(page.getBrowser(), startUrl);
        assertNull(activity.getFragmentManager().findFragmentByTag("splash"));
        assertEquals(startUrl, page.getBrowser().getmOriginalUrl());
    }
}
