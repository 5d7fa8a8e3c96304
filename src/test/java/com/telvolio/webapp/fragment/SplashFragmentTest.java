/*
 * Launches MainActivity with the app's server URL pointed at a local MockWebServer and checks the
 * splash DialogFragment it shows: the skip button's countdown, a cached picture or video advert,
 * the guide pages on a first launch, and when the splash goes away. Every launch queues two
 * answers: the first for the filter call, the second for the advert call. onEvent collects every
 * EventBusMessage and the thread of each checkUp message. The timers are driven by advancing the
 * main looper by hand, except for the ten-second timer, which needs real time.
 */
package com.telvolio.webapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.TestApp;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.activity.WebActivity;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.Threeparty;
import com.telvolio.webapp.utils.JsonUtils;
import com.telvolio.webapp.utils.SharedPrefUtils;
import com.telvolio.webapp.video.TexureviewVideo;
import com.telvolio.webapp.views.GuideViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * The splash as MainActivity shows it, with the test's server as the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {
    /**
     * A body whose code is "0" means no advert here; it also answers the filter call on every
     * launch.
     */
    private static final String NO_AD = "{\"code\":\"0\"}";
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    /**
     * Both lists are filled by onEvent and read by the test thread only after it has waited.
     */
    private final List<EventBusMessage> posted = new ArrayList<>();
    private final List<Thread> checkUpThreads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Set before any launch, so every request the app makes goes to the local server;
        // server.url("/") gives its base address with a trailing slash.
        AppSettings.getInstance(TestApp.app()).serverUrl = server.url("/").toString();
        SharedPrefUtils.put(TestApp.app(), "isfirst", 1); // not the first launch of this version
        // Registering before any launch catches the events that MainActivity's startup posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // controller is still null if a test fails before launching.
        if (controller != null) controller.destroy();
        server.shutdown();
    }

    @Subscribe
    public void onEvent(EventBusMessage message) {
        posted.add(message);
        // With EventBus's default thread mode, onEvent runs on the posting thread, so this records
        // where each checkUp message was posted from.
        if ("checkUp".equals(message.flag1)) checkUpThreads.add(Thread.currentThread());
    }

    /**
     * Builds an advert answer: ad_pic points at /files/<name> on the local server, is_video 1
     * marks a video, and ad_delay_time 5000 is the advert's 5 s display time.
     */
    private String adJson(String name, int isVideo) {
        return "{\"code\":\"200\",\"datas\":{\"ad_type\":1,\"ad_name\":\"" + name + "\",\"ad_pic\":\""
                + server.url("/files/" + name) + "\",\"ad_url\":\"http://ad.test/page\",\"is_video\":" + isVideo
                + ",\"ad_delay_time\":5000}}";
    }

    /** Launches the app with the server's answer to the advert call; the filter call gets none. */
    private MainActivity launch(MockResponse advert) throws Exception {
        TestApp.newProcess();
        // MockWebServer answers in queue order, so the filter call gets the first body and the
        // advert call the second.
        server.enqueue(new MockResponse().setBody(NO_AD));
        server.enqueue(advert);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.runStartedServices();
        return controller.get();
    }

    private void relaunch(MockResponse advert) throws Exception {
        controller.destroy();
        launch(advert);
    }

    private DialogFragment splash() {
        // Gives null once the splash is dismissed; the tests use that as the sign the splash has
        // ended.
        return (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("splash");
    }

    private <T extends View> T view(int id) {
        // Views are looked up in the dialog's window, not the activity's, because the splash is a
        // DialogFragment; this fails once the splash is gone.
        return splash().getDialog().findViewById(id);
    }

    private String skipText() {
        return ((TextView) view(R.id.btnSkip)).getText().toString();
    }

    private void startPageReady() {
        BrowserFragment page = (BrowserFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        // Reports the start page's original URL as loaded, which marks the page ready, so the
        // countdown may then end the splash.
        TestApp.pageLoaded(page.getBrowser(), page.getBrowser().getmOriginalUrl());
    }

    private void cacheAd(String json, String fileName) throws IOException {
        // Caches an advert the way the app keeps one: the serialized model under advObject and the
        // absolute path of a file under advName.
        SharedPrefUtils.put(TestApp.app(), "advObject", JsonUtils.serialize(new Gson().fromJson(json, AdveMode.class)));
        File file = new File(TestApp.app().getExternalCacheDir(), fileName);
        // The file is empty; tests only need it to exist, and the video tests attach media info or
        // an error to its path.
        file.createNewFile();
        SharedPrefUtils.put(TestApp.app(), "advName", file.getAbsolutePath());
    }

    @Test
    public void noAdDeletesCachedAdAndRunsPlainCountdown() throws Exception {
        // An advert is cached before the launch, so the no-advert answer has something to delete.
        cacheAd(adJson("old.png", 0), "old.png");
        launch(new MockResponse().setBody(NO_AD));
        // The plain countdown shows one second more than the splash's 3 s, just as the advert's 5
        // s shows as "6s跳过".
        TestApp.waitUntil(() -> "4s跳过".equals(skipText()));
        // An empty string means advObject was removed.
        assertEquals("", SharedPrefUtils.get(TestApp.app(), "advObject", ""));
        assertEquals(View.GONE, view(R.id.ivAdvertisement).getVisibility());
    }

    @Test
    public void failedRequestGivesAdErrorAndPlainCountdown() throws Exception {
        // A body that isn't JSON gives an adError event, and the splash falls back to the plain
        // countdown.
        launch(new MockResponse().setBody("not json"));
        TestApp.waitUntil(() -> "4s跳过".equals(skipText()));
        assertTrue(posted.stream().anyMatch(m -> "adError".equals(m.flag1)));
    }

    @Test
    public void tenSecondTimerEndsShownSplashOnMainThreadOnly() throws Exception {
        launch(new MockResponse().setBody(NO_AD));
        // The second launch happens while the first splash's ten-second timer is still pending.
        // Between them the two splashes must give exactly one checkUp, and it must be on the main
        // thread.
        for (int i = 0; i < 2; i++) {
            if (i == 1) relaunch(new MockResponse().setBody(NO_AD)); // the first splash's timer pends
            TestApp.waitUntil(() -> skipText().endsWith("s跳过"));
            // Four seconds use up the 3 s countdown. The start page never reports ready, so the
            // number drops from the skip text and the splash stays open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals("跳过", skipText()); // the page isn't ready: the 10 s timer runs
        }
        // Ten seconds of real time pass here rather than looper time, because idleFor does not
        // advance this timer.
        Thread.sleep(10000);
        TestApp.waitUntil(() -> splash() == null);
        // A single entry: two splashes started the timer, yet only one checkUp was posted, and it
        // came from the main thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), checkUpThreads);
    }

    @Test
    public void localAdWithoutMountedStorageRunsPlainCountdown() throws Exception {
        cacheAd(adJson("a2.png", 0), "a2.png");
        launch(new MockResponse().setBody(adJson("a2.png", 0)));
        // Storage is marked unmounted after the launch, so the cached picture isn't shown even
        // though the server still names it.
        ShadowEnvironment.setExternalStorageState(TestApp.app().getExternalCacheDir(), Environment.MEDIA_UNMOUNTED);
        TestApp.waitUntil(() -> "4s跳过".equals(skipText()));
    }

    @Test
    public void newAdIsDownloadedAfterSplashAndShownOnNextLaunch() throws Exception {
        // Nothing is cached for a1.png yet, so this launch shows the plain countdown, and the
        // picture is fetched only after the splash ends.
        launch(new MockResponse().setBody(adJson("a1.png", 0)));
        TestApp.waitUntil(() -> "4s跳过".equals(skipText()));
        startPageReady();
        // With the start page ready, four seconds of looper time use up the countdown and end the
        // splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(splash());
        // Three bytes are queued as the file's body, so a saved length of 3 proves the download
        // wrote the server's answer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{1, 2, 3})));
        TestApp.runStartedServices(); // DownloadAdveService, for the "downloadAd" event
        // advName now holds the path where the download service saved the file.
        String advName = (String) SharedPrefUtils.get(TestApp.app(), "advName", "");
        assertEquals(3, new File(advName).length());

        relaunch(new MockResponse().setBody(adJson("a1.png", 0)));
        TestApp.waitUntil(() -> view(R.id.ivAdvertisement).getVisibility() == View.VISIBLE);
        assertEquals("6s跳过", skipText()); // the ad's 5 s, longer than the splash's 3 s
        view(R.id.ivAdvertisement).performClick();
        // Clicking the advert opens WebActivity with ad_url as its url extra.
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://ad.test/page", opened.getStringExtra("url"));
        // The splash is dismissed only after the work queued by the click runs.
        TestApp.idle();
        assertNull(splash());
    }

    @Test
    public void videoAdShowsSkipOncePreparedAndLeavesAtProgressZero() throws Exception {
        cacheAd(adJson("v1.mp4", 1), "v1.mp4");
        String path = (String) SharedPrefUtils.get(TestApp.app(), "advName", "");
        // Gives the cached file's path 2000 ms of media with no preparation delay, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        launch(new MockResponse().setBody(adJson("v1.mp4", 1)));
        // For a video, the skip button shows no number and becomes visible only once the player is
        // prepared.
        TestApp.waitUntil(() -> "跳过".equals(skipText()) && view(R.id.btnSkip).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.video).getVisibility());
        TexureviewVideo video = view(R.id.video);
        // Pausing the activity pauses the video, and resuming plays it again.
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());
        startPageReady();
        // Unlike the picture case, a ready start page doesn't end the video splash at once; it
        // ends after three more seconds of looper time.
        assertNotNull(splash());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(splash());
    }

    @Test
    public void videoAdThatCannotBePlayedEndsSplash() throws Exception {
        cacheAd(adJson("v2.mp4", 1), "v2.mp4");
        String path = (String) SharedPrefUtils.get(TestApp.app(), "advName", "");
        // An IOException on this path makes the player fail, and the splash then ends instead of
        // waiting.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("bad file"));
        launch(new MockResponse().setBody(adJson("v2.mp4", 1)));
        TestApp.waitUntil(() -> splash() == null);
    }

    @Test
    public void guidePagesOnFirstLaunchEndOnLastPageTouch() throws Exception {
        // Without isfirst, the launch counts as the first one for this version, so guide pages
        // follow the countdown.
        SharedPrefUtils.remove(TestApp.app(), "isfirst");
        launch(new MockResponse().setBody(NO_AD));
        TestApp.waitUntil(() -> "4s跳过".equals(skipText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, view(R.id.page).getVisibility());
        GuideViewPager guide = view(R.id.page);
        // Three guide pages; a touch on any page but the last leaves the splash open.
        assertEquals(3, guide.getAdapter().getCount());
        touch(guide);
        assertNotNull(splash()); // not the last page
        // Moves to index 2, the last page, without animation, so the next touch ends the splash.
        guide.setCurrentItem(2, false);
        touch(guide);
        assertNull(splash());
    }

    private static void touch(View view) {
        // A down and an up at the same point and time make a tap with no movement; the idle
        // afterwards lets the pager react.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        TestApp.idle();
    }

    @Test
    public void thirdPartyAdShowsPictureAndClickOpensItsPage() throws Exception {
        // Unlike launch, the activity is built before newProcess and no server answers are queued;
        // the advert arrives through the threeAd event instead.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.newProcess();
        EventBusMessage message = new EventBusMessage();
        message.flag1 = "threeAd";
        // ad_delay_time is a string here, whereas adJson gives it as a number.
        message.setModel(new Gson().fromJson("{\"ad_pic\":\"" + server.url("/p.png")
                + "\",\"ad_url\":\"http://three.test/\",\"ad_delay_time\":\"2000\"}", Threeparty.class));
        EventBus.getDefault().post(message);
        TestApp.idle();
        assertEquals(View.VISIBLE, view(R.id.ivAdvertisement).getVisibility());
        view(R.id.ivAdvertisement).performClick();
        // The click posts clickAd carrying the very same Threeparty object, compared by identity.
        assertTrue(posted.stream().anyMatch(m -> "clickAd".equals(m.flag1) && m.getModel() == message.getModel()));
        assertEquals("http://three.test/", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("url"));
        TestApp.idle();
        assertNull(splash());
    }
}
