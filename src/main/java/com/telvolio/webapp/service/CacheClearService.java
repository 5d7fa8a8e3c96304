/*
 * Checks the app cache directory size against AppSettings.cacheMaxSize on a java.util.Timer and
 * clears the cache once that size is reached. onCreate builds the Timer and its single task,
 * onStartCommand schedules the task once using cacheClearInterval seconds, and the task stops the
 * service after its first run, after which onDestroy cancels the timer.
 */
package com.telvolio.webapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.utils.AppUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CacheClearService extends Service {
    private long intervalMillis;
    private Timer timer;
    private TimerTask clearTask;
    /**
     * A TimerTask can be scheduled only once; a second schedule call would throw
     * IllegalStateException, so repeated start commands check this flag.
     */
    private boolean scheduled;
    File cacheDir;
    public CacheClearService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cacheDir = getCacheDir();
        timer = new Timer();
        clearTask = new TimerTask() {
            @Override
            public void run() {
                if(AppUtils.getFolderSize(cacheDir) >= AppSettings.getInstance(CacheClearService.this).cacheMaxSize){
                    AppUtils.clearCache(CacheClearService.this,0);
                }
                CacheClearService.this.stopSelf();
            }
        };

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The setting is in seconds: 600 gives 600000 ms. Zero or a negative value means the task
        // is never scheduled.
        intervalMillis = AppSettings.getInstance(this).cacheClearInterval*1000L;
        if(timer != null && clearTask != null && intervalMillis > 0 && !scheduled) {
            timer.schedule(clearTask, intervalMillis, intervalMillis);
            scheduled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer != null && clearTask != null) {
            timer.cancel();
        }
    }
}
