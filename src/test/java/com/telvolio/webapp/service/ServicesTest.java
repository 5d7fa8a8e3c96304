/*
 * Starts each of the app's services with the intent the app uses and checks the result. The cache
 * service deletes the cache once it is too big. The audio service plays, follows EventBus commands
 * and reacts to audio focus. The download service saves files, posts js_download events and opens
 * or installs what it saved. setUp makes every MediaPlayer report 500 ms of media and records each
 * new player in players, so a test can reach the one the service created last. Downloads are
 * answered by a local MockWebServer in the order their responses are queued.
 */
package com.telvolio.webapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.telvolio.webapp.TestApp;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.modes.AudioEventMode;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The services, each started with the intent that the app starts it with.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * onEvent runs on whichever thread posts, while the test thread polls the size, so the list is
     * synchronized.
     */
    private final List<EventBusMessage> downloads = Collections.synchronizedList(new ArrayList<>());
    private final List<MediaPlayer> players = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        app = TestApp.app();
        server.start();
        EventBus.getDefault().register(this);
        // Every source, raw sound or ringtone, reports 500 ms with no preparation delay, so a
        // track completes after 500 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Players are kept in creation order, and playing() takes the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    @Subscribe
    public void onEvent(EventBusMessage message) {
        if ("js_download".equals(message.flag1)) downloads.add(message);
    }

    private void write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the given number of zero bytes.
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void cacheIsClearedOnlyOnceItReachesMaxSize() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        settings.cacheClearInterval = 1;
        // With 60 bytes in the cache nothing is deleted; once the cache holds 120 bytes, above the
        // 100 limit, everything goes. The checks come about once a second.
        settings.cacheMaxSize = 100;
        File small = new File(app.getCacheDir(), "small");
        write(small, 60);
        app.startService(new Intent(app, CacheClearService.class));
        CacheClearService service = (CacheClearService) TestApp.runStartedServices();
        service.onStartCommand(new Intent(app, CacheClearService.class), 0, 2); // started again
        // One and a half intervals with 60 bytes, under the limit, leave the file in place.
        Thread.sleep(1500);
        assertTrue(small.exists());

        File sub = new File(app.getCacheDir(), "pages");
        sub.mkdir();
        // The file in the subdirectory brings the total to 120, so sizes are summed across
        // subdirectories, and the next check removes the file, the subdirectory and the small
        // file.
        write(new File(sub, "big"), 60);
        Thread.sleep(1200);
        assertFalse(small.exists());
        assertFalse(sub.exists());
        service.onDestroy();
    }

    private AudioPlayService startAudio(boolean system, boolean looping) throws Exception {
        // rawName names the first sound, musicNames the playlist that looping walks through, and
        // isSystem selects the system ringtone used in the focus test.
        Intent intent = new Intent(app, AudioPlayService.class)
                .putExtra("rawName", "beep")
                .putExtra("musicNames", new ArrayList<>(Arrays.asList("beep", "beep2")))
                .putExtra("isLooping", looping)
                .putExtra("isSystem", system);
        app.startService(intent);
        // runStartedServices returns the service it ran, cast here to AudioPlayService.
        return (AudioPlayService) TestApp.runStartedServices();
    }

    private MediaPlayer playing() {
        return players.get(players.size() - 1);
    }

    @Test
    public void rawSoundPlaysAndObeysPauseResumeStop() throws Exception {
        AudioPlayService service = startAudio(false, false);
        assertTrue(playing().isPlaying());
        // The player's source is the raw resource that rawName names, looked up by name.
        assertEquals(ResourceUtils.getRawId(app, "beep"), shadowOf(playing()).getSourceResId());
        // The codes as this test uses them: "2" pauses, "1" resumes, and "3" stops the player and
        // makes the service stop itself.
        EventBus.getDefault().post(new AudioEventMode("2"));
        assertFalse(playing().isPlaying());
        EventBus.getDefault().post(new AudioEventMode("1"));
        assertTrue(playing().isPlaying());
        EventBus.getDefault().post(new AudioEventMode("3"));
        assertFalse(playing().isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
    }

    @Test
    public void loopingPlaylistGoesOnAndWrapsAround() throws Exception {
        AudioPlayService service = startAudio(false, true);
        // 600 ms is past the 500 ms every source reports, so beep finishes and beep2 starts on a
        // new player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ResourceUtils.getRawId(app, "beep2"), shadowOf(playing()).getSourceResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After beep2 the playlist wraps around to beep.
        assertEquals(ResourceUtils.getRawId(app, "beep"), shadowOf(playing()).getSourceResId());
        assertTrue(playing().isPlaying());
        // Every player except the newest has reached END, so each finished track's player was
        // released.
        for (MediaPlayer done : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(done).getState());
        }
        service.onDestroy();
    }

    @Test
    public void systemRingtonePausesOnFocusLossAndResumesOnGain() throws Exception {
        AudioPlayService service = startAudio(true, true);
        assertTrue(playing().isPlaying());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last audio focus request the service made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing().isPlaying());
        MediaPlayer first = playing();
        // Starting again while the ringtone plays releases the first player and plays on a new
        // one.
        service.onStartCommand(new Intent(app, AudioPlayService.class).putExtra("isSystem", true), 0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(playing().isPlaying());
        service.onDestroy();
    }

    /**
     * Starts the download service with a type, the named files' URLs on the local server and an
     * optional path, then waits for one js_download event per file.
     */
    private void download(int type, String path, String... names) throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        for (String name : names) urls.add(server.url("/files/" + name).toString());
        app.startService(new Intent(app, DownloadFileExcutorService.class)
                .putExtra("type", type).putStringArrayListExtra("urls", urls).putExtra("path", path));
        TestApp.runStartedServices();
        TestApp.waitUntil(() -> downloads.size() == names.length);
        // The short sleep and idle let main-thread work queued after the last event, such as
        // opening a file, finish before the checks.
        Thread.sleep(100);
        TestApp.idle();
    }

    @Test
    public void typeOneSavesMediaToDownloadsAndOpensThem() throws Exception {
        // Bodies are served in queue order, so clip.mp4 gets "video" (5 bytes) and notes.txt gets
        // "text" (4 bytes).
        server.enqueue(new MockResponse().setBody("video"));
        server.enqueue(new MockResponse().setBody("text"));
        download(1, null, "clip.mp4", "notes.txt");
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.mp4");
        // With type 1, the video goes to the public Downloads folder, but the text file goes under
        // a folder named after the package in external storage.
        File notes = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/notes.txt");
        assertEquals(5, clip.length());
        assertEquals(4, notes.length());
        // flage2 of 1 marks a successful download.
        assertEquals(1, downloads.get(0).flage2);
        // The first activity started opens the video by a FileProvider content URI with
        // ACTION_VIEW.
        Intent opened = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("content://com.telvolio.kmtvabc.fileprovider/"));
        assertTrue(opened.getDataString().endsWith("clip.mp4"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The download completes with this notification text.
        assertEquals("下载完成", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void typeTwoSavesUnderStoragePathAndApkStartsInstall() throws Exception {
        server.enqueue(new MockResponse().setBody("apk"));
        server.enqueue(new MockResponse().setBody("notes"));
        // Type 2 saves under the given path in external storage, whatever the file's kind; a name
        // without an extension is downloaded too.
        download(2, "apps/v2", "new.apk", "release-notes-of-this-version-with-no-extension");
        File apk = new File(Environment.getExternalStorageDirectory(), "apps/v2/new.apk");
        assertEquals(3, apk.length());
        // The event's object is the saved file's path.
        assertTrue(((String) downloads.get(0).getObject()).endsWith("apps/v2/new.apk"));
        assertEquals(1, downloads.get(1).flage2);
        // The .apk starts an install with the package-archive MIME type.
        Intent install = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void pathOutsideStorageIsRefusedAndFailurePostsZero() throws Exception {
        app.startService(new Intent(app, DownloadFileExcutorService.class).putExtra("type", 2)
                .putStringArrayListExtra("urls", new ArrayList<>(Collections.singletonList(server.url("/x").toString())))
                .putExtra("path", "../../etc"));
        Service service = TestApp.runStartedServices();
        // A path with .. that leads outside external storage is refused before any request is
        // made, so the server's count stays 0.
        assertEquals(0, server.getRequestCount());
        // The null intent must be handled without throwing.
        service.onStartCommand(null, 0, 2); // restarted by the system

        // The server drops the connection after reading the request, so the download fails and its
        // event carries flage2 0.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        download(1, null, "broken.txt");
        assertEquals(0, downloads.get(0).flage2);
    }
}
