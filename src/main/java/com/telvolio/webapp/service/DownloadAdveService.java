/*
 * Fetches the current ad description from the server and downloads its file, as two actions of an
 * IntentService. launchDownload picks a cache path, external cache first and internal cache as
 * fallback, requires mounted external storage and starts the request action. onHandleIntent loads
 * any ad stored earlier under advObject into adveMode, then requestAdvert calls getAdvert
 * asynchronously. The callback compares the new ad name with the stored one and posts an
 * EventBusMessage with flag1 "bslAd" and flage2 0 when the stored file can be reused or 1 when a
 * new ad was stored; failures post "adError". downloadAd starts the second action, whose
 * downloadAdFile writes the file and records its path.
 */
package com.telvolio.webapp.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.telvolio.webapp.MainApplication;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.utils.AdDialog;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.JsonUtils;
import com.telvolio.webapp.utils.LogUtils;
import com.telvolio.webapp.utils.SharedPrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;

public class DownloadAdveService extends IntentService {


    private static final String ACTION_DOWNLOAD_AD = "com.telvolio.webapp.downloadAd";
    /**
     * Ad stored before this request; it stays null when none is stored or deserialization fails,
     * so the callback then treats the response as a new ad.
     */
    private AdveMode adveMode;
    private Context context;
    /**
     * Kept from launchDownload so the callback can open an AdDialog for type 2 ads.
     */
    private static Activity activity;

    public static void launchDownload(Activity activity) {
        DownloadAdveService.activity = activity;
        // cachePath is static and set here before the service starts; downloadAdFile returns early
        // while it is null.
        cachePath = activity.getExternalCacheDir() == null ?
                null : activity.getExternalCacheDir().getAbsolutePath();
        if (cachePath == null) {
            cachePath = activity.getCacheDir().getAbsolutePath();
            if (TextUtils.isEmpty(cachePath)) {
                return;
            }
        }
        // This check runs after the path choice, so even when the internal cache was picked,
        // unmounted external storage stops the launch.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }
        Intent intent = new Intent(activity, DownloadAdveService.class);
        // onHandleIntent matches this action string to run the request branch.
        intent.setAction("com.telvolio.democollections.service");
        activity.startService(intent);
    }

    /**
     * The "downloadAd" receiver: downloads the announced ad's file.
     */
    public static void downloadAd(Context context) {
        Intent intent = new Intent(context, DownloadAdveService.class);
        intent.setAction(ACTION_DOWNLOAD_AD);
        context.startService(intent);
    }

    public DownloadAdveService() {
        super("DownloadAdveService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.log("onHandlerIntent(Intent intent" + Thread.currentThread().getId());
        // IntentService calls this on its worker thread, one intent at a time.
        if (intent != null && "com.telvolio.democollections.service".equals(intent.getAction())) {
            // 如果之前缓存有广告对象，保存到adveMode
            String advObject = (String) SharedPrefUtils.get(context, "advObject", "");
            if (!TextUtils.isEmpty(advObject)) {
                try {
                    adveMode = (AdveMode) JsonUtils.deserialize(advObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // enqueue returns at once; the response is handled later in the Retrofit callback.
            requestAdvert();
        } else if (intent != null && ACTION_DOWNLOAD_AD.equals(intent.getAction())) {
            downloadAdFile();
        }
    }

    /**
     * Downloads the cached ad's picture or video into cachePath, keeps its path as advName and
     * deletes the file of the ad that it replaces.
     */
    private void downloadAdFile() {
        // Relies on advObject having been stored by requestAdvert's callback, which also set
        // old_name.
        String advObject = (String) SharedPrefUtils.get(context, "advObject", "");
        if (TextUtils.isEmpty(advObject) || cachePath == null) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            AdveMode.Datas datas = ((AdveMode) JsonUtils.deserialize(advObject)).getDatas();
            File file = new File(cachePath, datas.getAd_name());
            connection = (HttpURLConnection) new URL(datas.getAd_pic()).openConnection();
            // try-with-resources closes both streams even when the copy fails; the data is copied
            // in 8 KB blocks.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            // advName is written only after the copy completes, so a failed download leaves the
            // previous path in place.
            SharedPrefUtils.put(context, "advName", file.getAbsolutePath());
            // old_name holds the name of the ad this one replaces; it is deleted only when
            // different, so downloading an ad under the same name never deletes the file just
            // written.
            if (!TextUtils.isEmpty(datas.getOld_name()) && !datas.getOld_name().equals(datas.getAd_name())) {
                new File(cachePath, datas.getOld_name()).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * 请求广告
     */
    private void requestAdvert() {
        int netState = AppUtils.getNetworkType(context);
        // When getNetworkType returns 0 nothing is requested and no event is posted.
        if (netState != 0) {

            MainApplication.getServerAPI().getAdvert(AppSettings.getInstance(context).appId)
                    .enqueue(new Callback<AdveMode>() {
                        @Override
                        public void onResponse(Call<AdveMode> call, Response<AdveMode> response) {
                            AdveMode adveMode = response.body();
                            // An empty body is reported as an ad error.
                            if (adveMode == null) {
                                notifyError();
                                stopSelf();
                                return;

                            }
                            // Code "200" with ad_type 1 and a picture URL goes to the
                            // reuse-or-store logic, ad_type 2 opens a dialog and any other type is
                            // an error.
                            if ("200".equals(adveMode.getCode())) {
                                if (adveMode.getDatas().getAd_type() == 1) {
                                    if (!TextUtils.isEmpty(adveMode.getDatas().getAd_pic())) {
                                        EventBusMessage eventMessage = new EventBusMessage();
                                        String oldAdv_name = "";
                                        eventMessage.flag1 = "bslAd";
                                        // The stored file is reused only when a stored ad exists,
                                        // its name equals the new one and an advName path has been
                                        // saved; then flage2 0 is posted with the stored model.
                                        if (DownloadAdveService.this.adveMode != null) { // 本地有缓存的广告对象
                                            eventMessage.setModel(DownloadAdveService.this.adveMode);
                                            String new_ad_name = adveMode.getDatas().getAd_name();
                                            oldAdv_name = DownloadAdveService.this.adveMode.getDatas().getAd_name();
                                            // 判断广告是否更新
                                            if (new_ad_name.equals(oldAdv_name)) {
                                                String picpath = (String) SharedPrefUtils.get(DownloadAdveService.this.context, "advName", "");
                                                if (!TextUtils.isEmpty(picpath)) {
                                                    eventMessage.flage2 = 0;
                                                    EventBus.getDefault().post(eventMessage);
                                                    stopSelf();
                                                    return;
                                                }
                                            }
                                        }

                                        try {
                                            // old_name records the stored ad's name, or an empty
                                            // string when none was stored, so downloadAdFile can
                                            // delete its file.
                                            adveMode.getDatas().setOld_name(oldAdv_name);
                                            String text = JsonUtils.serialize(adveMode);
                                            SharedPrefUtils.put(context, "advObject", text);
                                            // flage2 1 tells subscribers a new ad was stored and
                                            // its file should be downloaded; the message carries a
                                            // model only when one was stored before.
                                            eventMessage.flage2 = 1;
                                            EventBus.getDefault().post(eventMessage);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        notifyError();
                                    }
                                } else if (adveMode.getDatas().getAd_type() == 2) {
                                    // 弹窗广告
                                    new AdDialog(DownloadAdveService.activity);
                                } else {
                                    notifyError();
                                }
                            } else if ("0".equals(adveMode.getCode())) {
                                // 删除广告
                                SharedPrefUtils.remove(context, "advObject");
                                notifyError();
                                stopSelf();
                            } else {
                                notifyError();
                            }
                        }

                        @Override
                        public void onFailure(Call<AdveMode> call, Throwable t) {
                            // 请求失败
                            stopSelf();
                            notifyError();
                        }
                    });
        }
    }

    /**
     * Posts a message with only flag1 "adError"; it carries no model or flage2 value.
     */
    private void notifyError() {
        EventBusMessage eventMessage = new EventBusMessage();
        eventMessage.flag1 = "adError";
        EventBus.getDefault().post(eventMessage);
    }

    private static String cachePath;

}
