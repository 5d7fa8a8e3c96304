/*
 * Drives the app's component classes from a fully set-up MainActivity and checks what reaches the
 * push, share and step-counting libraries, through the log lines those libraries write and the
 * sensor events they receive. setUp builds a new activity for every test and tearDown destroys it.
 * Robolectric also clears its logs between tests, so each test compares only its own log lines.
 */
package com.telvolio.webapp.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.TestApp;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.today.step.lib.TodayStepService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The components as MainActivity's pages call them, with the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        // setup() takes the activity through create, start and resume, so its views, including
        // fragment_container, exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Only the activity is destroyed here; the step test builds its service by hand and so
        // calls the service's onDestroy itself.
        controller.destroy();
    }

    /**
     * Keeps only each entry's message text, in the order it was logged, so a test can compare a
     * whole sequence with List.of.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void pushCallsReachThePushLibrary() throws Exception {
        PushComponent.hwInit(activity);
        PushComponent.hwGetToken();
        PushComponent.registMiPush(activity, true, 1, 0);
        PushComponent.miSubscribeTag(activity, "news");
        PushComponent.jpushInt(activity, true, 1, 0);
        PushComponent.jpushSetTag(activity, Collections.singleton("vip"), "alias1");
        PushComponent.stopJpush(activity);
        // The check waits for stopPush, the last of the three JPush calls, before comparing either
        // list, so calls that land after the component's methods return still count.
        TestApp.waitUntil(() -> logs("JPush").contains("stopPush"));
        // registMiPush's id and key come from the mi_app_id and mi_app_key string resources, not
        // from the caller; the trailing true 1 0 are the caller's three flags, passed through in
        // order.
        assertEquals(List.of("hwInit com.telvolio.kmtvabc", "hwGetToken",
                "registMiPush " + activity.getString(R.string.mi_app_id) + " " + activity.getString(R.string.mi_app_key) + " true 1 0",
                "miSubscribeTag news"), logs("PushUtils"));
        // jpushInt's flags arrive as "init true 1 0", and the tag set and alias reach setTags
        // unchanged.
        assertEquals(List.of("init true 1 0", "setTags [vip] alias1", "stopPush"), logs("JPush"));
    }

    @Test
    public void tagResultRunsCallbackInTheContainersBrowser() {
        ViewGroup container = activity.findViewById(R.id.fragment_container);
        // The component finds the browser as the container's first child and runs the named
        // JavaScript callback with the result as a quoted string argument: onTags with "0" becomes
        // javascript:onTags("0").
        PushComponent.setJPushTagResult(activity, container, "onTags", "0");
        X5Browser browser = (X5Browser) container.getChildAt(0);
        // The URL is read from the WebView that the X5Browser's getView returns.
        assertEquals("javascript:onTags(\"0\")", shadowOf((WebView) browser.getView()).getLastLoadedUrl());
    }

    @Test
    public void shareSinaHandsTheShareToWeibo() {
        // Of the eight arguments, only title, content and the share URL appear in the log, in that
        // order; the rest are not checked here.
        WeiboComponent.shareSina(activity, "app1", "content", "title", "http://s.test/", "http://r.test/", 1, 0);
        WeiboComponent.handleWeiboResponse(activity, new Intent("weibo"));
        // The Intent is passed on as it came, so its toString appears in the log.
        assertEquals(List.of("shareSina title content http://s.test/", "handleWeiboResponse Intent { act=weibo }"),
                logs("WeiboShare"));
    }

    @Test
    public void stepServiceCountsSensorStepsWhileBound() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensorShadow = shadowOf(sensors);
        // The counter must exist before the service is created, because the service's onCreate
        // registers its listener only when getDefaultSensor finds one.
        sensorShadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        Intent intent = new Intent(activity, TodayStepService.class);
        TodayStepService service = Robolectric.buildService(TodayStepService.class, intent).create().get();
        // Robolectric doesn't start a service on bindService; this mapping makes a bind with this
        // intent connect to the service built above and hand over its binder.
        shadowOf(TestApp.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(activity, TodayStepService.class), service.onBind(intent));

        SportStepCommponent steps = SportStepCommponent.getStepInstance();
        // The component gives -1 both before openStep and after unbinding, so -1 marks that no
        // service is connected.
        assertEquals(-1, steps.getCurrentTimeSportStep());
        steps.openStep(activity);
        // Robolectric posts onServiceConnected to the main looper instead of calling it inside
        // bindService, so idling delivers the connection.
        TestApp.idle();
        Sensor counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The counter reports a running total, and the service takes its first value, 5000, as the
        // base: 5012 then gives 5012 − 5000 = 12 steps.
        sensorShadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{5000}).build());
        sensorShadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{5012}).build());
        assertEquals(12, steps.getCurrentTimeSportStep());

        steps.stopStep(activity);
        // stopStep sends a broadcast whose flag extra is "2"; it is the first broadcast the app
        // sends in this test.
        assertEquals("2", shadowOf(TestApp.app()).getBroadcastIntents().get(0).getStringExtra("flag"));
        assertFalse(steps.isOpenStport());
        // Unbinding is awaited rather than checked at once; only once it has happened does the
        // component give -1 again.
        TestApp.waitUntil(() -> !shadowOf(TestApp.app()).getUnboundServiceConnections().isEmpty());
        assertEquals(-1, steps.getCurrentTimeSportStep());
        // The service was built by hand, so onDestroy is called here to unregister its sensor
        // listener.
        service.onDestroy();
    }
}
