/*
 * Keeps the running application reachable from static helpers, indexes the bundled local assets at
 * start-up, and builds the server API client from the settings. getServerAPI reads the settings
 * through the instance stored in onCreate, so onCreate must run before it.
 */
package com.telvolio.webapp;

import android.app.Application;

import com.telvolio.webapp.api.ServerApi;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.data.AppState;

import java.io.IOException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {
    /** The assets folder of the resources that the browser answers locally. */
    private static final String LOCAL_RESOURCES = "local";
    /**
     * Null until onCreate runs; getServerAPI passes it to AppSettings.getInstance.
     */
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // Each asset under local/ is keyed by its lower-cased file name, e.g. App.css gives
            // key app.css and path local/App.css; a later name that differs only in case replaces
            // the earlier entry.
            for (String name : getAssets().list(LOCAL_RESOURCES)) {
                AppState.localResources.put(name.toLowerCase(), LOCAL_RESOURCES + "/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The app server's API, at the serverUrl of the settings. */
    public static ServerApi getServerAPI() {
        // A new Retrofit client and proxy are built on every call; Retrofit rejects a baseUrl that
        // does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(AppSettings.getInstance(instance).serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ServerApi.class);
    }
}
