/*
 * Drives one full cold start and prints a trace instead of asserting, so its output is read by
 * eye. Each pass of the loop moves the main looper on by one simulated second, walks the guide if
 * it is shown, and on the second pass reports the start page as loaded. The loop ends when the
 * splash fragment is gone or after 30 passes, and the final screen is then printed.
 */
package com.telvolio.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.fragment.BrowserFragment;
import com.telvolio.webapp.views.GuideViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as Android does, under Robolectric (README: "Start the app"). It plays the web
 * engine's part, reporting the start page's load to the browser's client, and the user's on the
 * guide pages; it prints what the screen shows while the splash runs and after it has gone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestApp.newProcess();
        Intent launch = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        System.out.println("launch: " + launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume to a visible window, as for a
        // real launch intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Services the activity started during setup run only when asked, so they are run here
        // before the loop waits on the splash.
        TestApp.runStartedServices();
        BrowserFragment page = (BrowserFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        boolean pageReported = false;
        // At most 30 passes, each one simulated second on the looper plus 200 ms of real time.
        for (int second = 0; second < 30 && splash(activity) != null; second++) {
            Thread.sleep(200); // answers from the server arrive on other threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Checked again because idling may have dismissed the splash, and its dialog would
            // then be gone.
            if (splash(activity) == null) break;
            View splashView = splash(activity).getDialog().getWindow().getDecorView();
            System.out.println("splash: " + texts(splashView, new StringBuilder()));
            GuideViewPager guide = splashView.findViewById(R.id.page);
            if (guide.isShown()) {
                System.out.println("guide page " + (guide.getCurrentItem() + 1) + " of " + guide.getAdapter().getCount());
                if (guide.getCurrentItem() + 1 < guide.getAdapter().getCount()) {
                    // Moves one page per pass without animation, so a guide of n pages takes n - 1
                    // passes before the last page is tapped.
                    guide.setCurrentItem(guide.getCurrentItem() + 1, false);
                } else {
                    long now = SystemClock.uptimeMillis();
                    // A DOWN and an UP at the same time and point make a tap; GuideViewPager
                    // reacts to the UP while the last page is current.
                    guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                    guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
                }
            }
            // Reported once, on the second pass, so the splash is first seen for a while with the
            // page still loading.
            if (!pageReported && second >= 1) {
                TestApp.pageLoaded(page.getBrowser(), page.getBrowser().getmOriginalUrl());
                System.out.println("page loaded: " + page.getBrowser().getmOriginalUrl());
                pageReported = true;
            }
        }
        // Runs whatever the last load or tap queued, before the final state is printed.
        TestApp.idle();
        System.out.println("splash: " + (splash(activity) == null ? "gone" : "still shown"));
        System.out.println("screen: " + activity.getTitle() + " " + texts(activity.getWindow().getDecorView(), new StringBuilder()));
        System.out.println("browser: " + page.getBrowser().getmOriginalUrl());
        controller.destroy();
    }

    private static DialogFragment splash(Activity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("splash");
    }

    /** The texts of the visible views. */
    private static StringBuilder texts(View view, StringBuilder out) {
        // Stops at any view that is not VISIBLE, so the children of a hidden group are skipped
        // even when they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Non-empty texts are appended in brackets, depth first in tree order; a title A followed
        // by a button B gives [A][B].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
