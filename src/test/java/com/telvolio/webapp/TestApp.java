/*
 * Helpers that the Robolectric tests call in a fixed order. newProcess must come first, before any
 * activity is built, because it resets storage, web engine settings and static state that a
 * previous test may have left. After setup, runStartedServices runs what the app started; then
 * pageLoaded, idle or waitUntil move the app forward on the main looper.
 */
package com.telvolio.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.data.AppState;
import com.tencent.smtt.sdk.QbSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part that Robolectric leaves to the test: runs the services that the app
 * started, and reports a page's load to the browser's client as the web engine would.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The state of a new process, on a device with its storage mounted. */
    public static void newProcess() throws ReflectiveOperationException {
        // Sets both the general storage state and the state for the app's external cache
        // directory, so either kind of check sees MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app().getExternalCacheDir(), Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        QbSdk.forceSysWebView(); // Robolectric has no X5 core to fetch, and no network to report to
        QbSdk.initTbsSettings(new HashMap<>(Collections.singletonMap(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, (Object) "false")));
        Field providerPaths = FileProvider.class.getDeclaredField("sCache"); // of the last test's storage
        providerPaths.setAccessible(true);
        ((Map<?, ?>) providerPaths.get(null)).clear();
        androidRetrofit();
        // Static flags outlive a test in the same class loader, so each test starts with the
        // splash neither dismissable nor dismissed.
        AppState.canDismissSplash = false;
        AppState.splashDismissed = false;
    }

    /**
     * Retrofit tells Android by the VM's name, which Robolectric doesn't give: it would call back
     * on OkHttp's threads rather than on the main thread as on Android.
     */
    private static void androidRetrofit() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        // The name is changed only while retrofit2.Platform initializes. Class.forName with true
        // runs the static initializer only the first time the class is loaded, so only the first
        // call in a class loader has any effect.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestApp.class.getClassLoader());
        } finally {
            // Restored in finally, so later code sees the real VM name even if loading the class
            // fails.
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Creates and starts each service that was started, as Android does; returns the last. */
    public static Service runStartedServices() throws Exception {
        Service service = null;
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends on an empty
        // queue. Services started while another one runs here are picked up too, in start order.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create().get();
            // IntentService's onStartCommand would hand the intent to its worker thread; calling
            // onHandleIntent directly does the work on this thread before the method returns.
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags 0 and start id 1, as for a first start; the returned restart mode is
                // ignored.
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Null when nothing had been started.
        return service;
    }

    /** The engine's calls for a page that loaded. */
    public static void pageLoaded(X5Browser browser, String url) {
        // The browser's view is a plain android.webkit WebView here because newProcess forced the
        // system web view, so the cast holds and the shadow knows its client.
        WebView view = (WebView) browser.getView();
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // Started and then finished, in the engine's order, with no favicon; idle then runs
        // whatever the client posted.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is real time, not looper time, because the answers being waited for come from
        // MockWebServer on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep gives other threads time to deliver results before the looper is
            // drained again.
            Thread.sleep(10);
            idle();
        }
    }
}
