/*
 * Holds the app's configuration, parsed by Gson from the bundled settings.json into public fields
 * named like its keys. getInstance keeps one parsed copy for the application context it was loaded
 * with, and parses again only when called with a different application context. A missing file
 * makes getInstance throw. GuidePages maps the nested object whose item list names the guide
 * pages.
 */
package com.telvolio.webapp.config;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The app's settings, read once from assets/settings.json.
 */
public class AppSettings {
    private static final String SETTINGS_FILE = "settings.json";
    private static AppSettings instance;
    /**
     * The application context the cached instance was read for, compared by identity.
     */
    private static Context loadedFor;

    public String startUrl;
    public String serverUrl;
    public String weiboApiUrl;
    public String appId;
    public boolean cacheClearEnabled;
    public long cacheMaxSize; // bytes
    public int cacheClearInterval; // seconds
    public int windowAnimationType;
    public String splashSeconds;
    public boolean downloadAdEnabled;
    public boolean guideEnabled;
    public boolean guideAlwaysShown;
    public GuidePages guidePages;
    public String adShowMode; // "0"：直接显示广告 "1"：先显示闪屏再显示广告
    public boolean openThirdPartyApp;
    public boolean localResourceEnabled;

    /**
     * One instance for the application that the context belongs to.
     */
    public static synchronized AppSettings getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Any context of the same application yields the same application context, so activities
        // and the application share one parse.
        if (instance == null || loadedFor != application) {
            try (Reader reader = new InputStreamReader(application.getAssets().open(SETTINGS_FILE), "UTF-8")) {
                instance = new Gson().fromJson(reader, AppSettings.class);
                loadedFor = application;
            } catch (IOException e) {
                // A missing or unreadable file becomes an unchecked exception, so callers need no
                // try block, but the app stops wherever the settings are first needed.
                throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
            }
        }
        return instance;
    }

    /**
     * Gson fills item from the "item" array of guidePages and leaves it null when that key is
     * absent.
     */
    public static class GuidePages {
        private List<String> item;

        public List<String> getItem() {
            return item;
        }
    }
}
