/*
 * Downloads lists of URLs sent in start intents, one file at a time on a single-thread executor,
 * and shows progress in a notification. Extra "type" 1 saves under a package-named folder on
 * external storage, or in the download folder for media URLs; type 2 saves under a path relative
 * to the external storage root and is refused if that path resolves outside the root. Each
 * DownloadTask streams to disk and sends handler messages whose arg1 picks the start notification
 * (0), progress (1) or completion (2), then posts a "js_download" EventBusMessage with flage2 1 on
 * success and 0 on failure. pendingCount counts queued tasks; at zero the executor is shut down,
 * and submitTask creates a new one for later requests.
 */
package com.telvolio.webapp.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.DownloadPathUtils;
import com.telvolio.webapp.utils.FileOpener;
import com.telvolio.webapp.utils.NotificationHelper;
import com.telvolio.webapp.utils.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class DownloadFileExcutorService extends Service {

    /**
     * Uses the drawable named jpush_notification_icon when the app has one, otherwise the launcher
     * icon.
     */
    int iconRes;
    /**
     * Incremented for each submitted task and handed to its DownloadTask; it is still 0 when
     * passed to NotificationHelper in onCreate.
     */
    private int taskId;
    private ExecutorService executor;
    /**
     * Taken once from uptime when the service is constructed, so every tap intent of this instance
     * shares it and FLAG_UPDATE_CURRENT replaces the earlier one's extras.
     */
    private int requestCode = (int) SystemClock.uptimeMillis();

    public DownloadFileExcutorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        int resId = ResourceUtils.getDrawableId(this, "jpush_notification_icon");
        if (resId > 0) {
            iconRes = resId;
        } else {
            iconRes = R.mipmap.ic_launcher;
        }
        notifier = new NotificationHelper(this, taskId);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        Bundle bundle = intent.getExtras();
        int type = bundle.getInt("type");
        switch (type) {
            case 1: // 应用默认目录下载
                ArrayList<String> urls = bundle.getStringArrayList("urls");
                for (String url : urls) {
                    downloadUrl(url);
                    // Each queued URL adds one here; DownloadTask subtracts one in its finally
                    // block.
                    pendingCount.addAndGet(1);
                }
                break;
            case 2: // SD卡指定路径
                ArrayList<String> list = bundle.getStringArrayList("urls");
                String path = bundle.getString("path");
                String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Example: path "Download/x" gives root/Download/x; a path such as "../data"
                // resolves outside the root, so isWithin fails and the whole request is ignored.
                String filePath = storageRoot + File.separator + path;
                if (!isWithin(new File(storageRoot), new File(filePath))) {
                    break;
                }
                for (String url : list) {
                    submitDownload(url, filePath);
                    pendingCount.addAndGet(1);
                }
                break;
        }

        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running download and drops queued ones.
        executor.shutdownNow();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that a base of /sdcard/a does not accept /sdcard/ab; the base itself counts as inside,
     * and an IOException counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void submitTask(String url, String savePath, String fileName) {
        taskId++;
        DownloadTask task = new DownloadTask(url, savePath, fileName, taskId);
        // The last finished task shuts the executor down, so a new request after that needs a new
        // one.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        } 
        executor.execute(task);
    }

    private void submitDownload(String url, String savePath) {
        String fileName = url.substring(url.lastIndexOf("/"));
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }

        submitTask(url, savePath, fileName);
    }

    private void downloadUrl(String url) {
        String fileName = url.substring(url.lastIndexOf("/"));
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }

        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Default target: a folder named after the package at the external storage root.
        String savePath = absolutePath + File.separator + getPackageName();
        // Media URLs are saved in the download folder under the name from getFileNameFromUrl plus
        // the URL's extension.
        if (AppUtils.isMediaUrl(url)) {
            File folder = DownloadPathUtils.getDownloadDir();
            String typeName = DownloadPathUtils.getFileExtension(url);
            fileName = AppUtils.getFileNameFromUrl(url) + typeName;
            savePath = folder.getAbsolutePath();
        }

        submitTask(url, savePath, fileName);
    }

    class DownloadTask implements Runnable {
        String url;
        String saveDir;
        String fileName;
        int taskId;

        public DownloadTask(String url, String dir, String filename, int taskId) {
            this.url = url;
            saveDir = dir;
            fileName = filename;
            this.taskId = taskId;
        }

        @Override
        public void run() {

            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            String filePath = null;

            try {
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // A connect delay over 10 s or a read stall over 5 s throws an IOException and
                // takes the failure path.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(5000);
                // A non-200 response writes nothing and posts no event, but the finally block
                // still lowers pendingCount.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    is = connection.getInputStream();
                    int length = connection.getContentLength();
                    File file = new File(saveDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File out = new File(file,  fileName);
                    // Names such as "/../x" are rejected here, before any file is opened, through
                    // the IOException failure path.
                    if (!isWithin(file, out)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    fos = new FileOutputStream(out);
                    Message message = DownloadFileExcutorService.this.handler.obtainMessage();
                    message.arg1 = 0;
                    // The handler splits this text on the comma: the first part becomes the
                    // notification text and the second, the directory, becomes the data of the tap
                    // intent.
                    message.obj = "正在下载-" + fileName + "," + file;
                    DownloadFileExcutorService.this.handler.sendMessage(message);

                    byte[] buff = new byte[1024*10];
                    int len;
                    int rate = 0;
                    int total = 0;
                    int percent;
                    while ((len = is.read(buff)) != -1) {
                        fos.write(buff, 0, len);
                        total += len;
                        // Example: length 200000 and total 50000 give 25; since a message is sent
                        // only when the value rises, there are at most about 101 progress messages
                        // per file.
                        percent = (int) ((total / (float) length) * 100);
                        // only report when the percentage grows, and always report completion
                        if (percent > rate || percent == 100) {
                            // obtainMessage(0, 1, percent) sets arg1 to 1, which selects the
                            // progress case, and arg2 to the percent.
                            Message progressMessage = DownloadFileExcutorService.this.handler.obtainMessage(0, 1, percent);
                            DownloadFileExcutorService.this.handler.sendMessage(progressMessage);
                            rate = percent;
                        }
                    }
                    fos.flush();
                    filePath = out.getAbsolutePath();

                    Message completedMessage = DownloadFileExcutorService.this.handler.obtainMessage();
                    completedMessage.arg1 = 2;
                    completedMessage.obj = this.url;
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // APK files are handed to AppUtils.installApk before the completion message is
                    // sent.
                    if (out.getAbsoluteFile().getAbsolutePath().endsWith(".apk")) {
                        AppUtils.installApk(DownloadFileExcutorService.this, out);
                    }
                    DownloadFileExcutorService.this.handler.sendMessage(completedMessage);

                    postDownloadEvent(1, filePath);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                postDownloadEvent(0, filePath);
            } catch (IOException e) {
                e.printStackTrace();
                // Drops the messages still queued with what 0, which includes the progress
                // updates, so stale progress is not shown after the failure.
                DownloadFileExcutorService.this.handler.removeMessages(0);
                Message msg = DownloadFileExcutorService.this.handler.obtainMessage();
                msg.arg2 = 2;
                DownloadFileExcutorService.this.handler.sendMessage(msg);
                // filePath is set only after a full copy, so a failed download posts an empty
                // path.
                postDownloadEvent(0, filePath);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // shutdown lets queued tasks still finish; submitTask replaces the executor once
                // it is shut down.
                DownloadFileExcutorService.this.pendingCount.addAndGet(-1);
                if (DownloadFileExcutorService.this.pendingCount.get() <= 0) {
                    executor.shutdown();
                }
            }

        }
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread creating the service, so
     * notification work runs there and not on the download thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.arg1) {
                case 0:
                    int taskId = message.arg2;
                    String msg = (String) message.obj;
                    if (!TextUtils.isEmpty(msg)) {
                        String[] msgs = msg.split(",");
                        msg = msgs[0];
                        // Long texts are shortened to their first 30 characters, "....." and the
                        // tail from the last dot, keeping the extension such as ".mp4"; without a
                        // dot the tail is empty.
                        if (msg.length() > 40) {
                            int last = msg.lastIndexOf(".");
                            if (last < 0) last = msg.length();
                            msg = msg.substring(0, 30) + "....." + msg.substring(last);
                        }
                        // Tapping the notification opens a content picker on the download
                        // directory for any file type.
                        Intent install = new Intent(Intent.ACTION_GET_CONTENT);
                        install.setDataAndType(Uri.parse(msgs[1]), "*/*");
                        install.addCategory(Intent.CATEGORY_OPENABLE);
                        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), DownloadFileExcutorService.this.requestCode,
                                install, PendingIntent.FLAG_UPDATE_CURRENT);
                        notifier.showNotification(intent, iconRes,
                                "您有一条新通知", msg, "正在下载中", false,
                                false, false, taskId);
                    }
                    break;
                case 1:
                    int percent = message.arg2;
                    notifier.updateProgress(100, percent, false);
                    break;
                case 2:
                    notifier.showCompleted("下载完成");
                    // obj holds the download URL; media URLs are opened with FileOpener once the
                    // download completes.
                    if (AppUtils.isMediaUrl((String) message.obj)) {
                        FileOpener.open(DownloadFileExcutorService.this, (String) message.obj);
                    }
                    break;
            }
        }
    };
    private NotificationHelper notifier;
    /**
     * Shared between onStartCommand and the download thread, hence atomic.
     */
    AtomicInteger pendingCount = new AtomicInteger();

    private void postDownloadEvent(int finished, String filePath) {
        EventBusMessage eventMessage = new EventBusMessage();
        eventMessage.flag1 = "js_download";
        eventMessage.flage2 = finished;
        String text = "";
        if (!TextUtils.isEmpty(filePath)) {
            // Strips the primary external storage prefix: "/storage/emulated/0/Download/a.pdf"
            // becomes "Download/a.pdf", other paths are kept whole and an empty path gives "".
            String[] parts = filePath.split("/storage/emulated/0/");
            text = parts.length > 1 ? parts[1] : filePath;
        }
        eventMessage.setObject(text);
        EventBus.getDefault().post(eventMessage);
    }
}
