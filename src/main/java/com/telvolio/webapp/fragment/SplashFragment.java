/*
 * Shows a full-screen splash dialog that the user cannot cancel. It runs a plain countdown, a
 * locally stored image or video ad, or a picture ad from the Threeparty model, and can then show
 * guide pages before dismissing itself. bindViews either waits for an EventBus ad message or calls
 * startAdFlow at once. startAdFlow chooses between guide pages and showAdContent, which chains
 * countdown phases through startCountdown: mode 0 leads into the ad phase, and mode 1 leads to
 * guide pages or dismissal. Fields such as adType, adShown, skipEnabled and the two timers carry
 * state between these steps, and dismissal always goes through finishSplash.
 */
package com.telvolio.webapp.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telvolio.kmtvabc.R;
import com.telvolio.webapp.activity.WebActivity;
import com.telvolio.webapp.b.WindowAnimationResolver;
import com.telvolio.webapp.config.AppSettings;
import com.telvolio.webapp.data.AppState;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.Threeparty;
import com.telvolio.webapp.service.CacheClearService;
import com.telvolio.webapp.service.DownloadAdveService;
import com.telvolio.webapp.service.UpdateFilterIpService;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.ResourceUtils;
import com.telvolio.webapp.utils.SharedPrefUtils;
import com.telvolio.webapp.video.TexureviewVideo;
import com.telvolio.webapp.video.VideoPlayerListener;
import com.telvolio.webapp.views.GuideViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for the skip button, the ad image and the ad video, as the player
 * listener for the ad video, and as the last-page listener of the guide pager.
 */
public class SplashFragment extends DialogFragment implements View.OnClickListener, VideoPlayerListener, GuideViewPager.LastPageListener {

    private View splashLayout;
    private Context context;

    private TextView skipButton;

    private ImageView adImageView;
    private GuideViewPager guideViewPager;
    private List<String> imagePaths;
    /**
     * Holds the resource ids that showGuidePages resolves from imagePaths; its size is the
     * adapter's page count.
     */
    private List<Integer> pageResIds = new ArrayList<>();

    private TexureviewVideo adVideoView;
    /**
     * Set only when showLocalAd plays a video ad. It makes the skip button stop the video instead
     * of cancelling the countdown, and it enables pause and resume handling.
     */
    private boolean isVideoAd = false;
    /**
     * True only after onPause has paused a playing video, so onResume restarts playback in that
     * case alone.
     */
    private boolean videoPaused = false;

    /**
     * Stays 0 until an ad message arrives; with 0, showAdContent falls through to a plain
     * countdown.
     */
    private int adType = 0; //1：本地广告 2：三方广告

    /**
     * The version code saved under "isfirst", or 0 if none was saved. A value that differs from
     * the current version code marks the first launch of this version.
     */
    private int savedFirstFlag;
    /**
     * Copied from the "bslAd" message. A value of 1 together with adType 1 makes finishSplash post
     * "downloadAd".
     */
    private int adFlag = 0;
    private long splashDuration; // 闪屏时长

    /**
     * Taken from the ad data and passed straight to CountDownTimer, so it is treated as
     * milliseconds, the same unit as splashDuration.
     */
    private long adDelayTime; //ad 时长
    /**
     * Stays null until startDismissTimer runs; onProgress relies on that null to avoid scheduling
     * a second dismissal.
     */
    private Timer dismissTimer;

    private AppSettings appSettings;

    /**
     * Holds the most recently started countdown, which the skip button and onDestroy cancel.
     */
    private CountDownTimer skipTimer;

    private AdveMode adveMode;
    private Threeparty threeParty;

    /**
     * Set when a countdown or video has ended while AppState.canDismissSplash is false. From then
     * on a "dismiss" event closes the splash.
     */
    private boolean skipEnabled = false;
    /**
     * The longer of splashDuration and adDelayTime; for example, 3000 and 5000 give 5000.
     */
    private long delayTime;

    /**
     * Set on the first launch of a version when a third-party ad or an ad error occurs. It makes a
     * finishing mode-1 countdown move on to guide pages when guides are enabled.
     */
    private boolean adShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        context = getActivity();
        // Back presses cannot close the dialog; only the dismiss call in finishSplash does.
        setCancelable(false);
        appSettings = AppSettings.getInstance(getActivity());

        // "FirstInstall" goes from empty to "1" on the first run, from "1" to "0" on the next run,
        // and then stays "0".
        if (TextUtils.isEmpty((String) SharedPrefUtils.get(getActivity(), "FirstInstall", ""))) {
            SharedPrefUtils.put(getActivity(), "FirstInstall", "1");
        } else {
            String firstInstall = (String) SharedPrefUtils.get(getActivity(), "FirstInstall", "");
            if ("1".equals(firstInstall)) {
                SharedPrefUtils.put(getActivity(), "FirstInstall", "0");
            }
        }

        // Starts the filter service only if it is not already running, passing the stored
        // "filter_vno" value (default "0") as "vno".
        if (!AppUtils.isServiceRunning(getActivity(), UpdateFilterIpService.class)) {
            String filterVno = (String) SharedPrefUtils.get(getActivity(), "filter_vno", "0");
            Intent updateIps = new Intent(getActivity(), UpdateFilterIpService.class);
            updateIps.putExtra("vno", filterVno);
            getActivity().startService(updateIps);
        }

        // Cache clearing needs both the settings flag and the service not already running.
        if (!AppUtils.isServiceRunning(getActivity(), CacheClearService.class) && appSettings.cacheClearEnabled) {
            Intent cacheClear = new Intent(getActivity(), CacheClearService.class);
            getActivity().startService(cacheClear);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A type of 0 keeps the default dialog animation; any other value is mapped by
        // WindowAnimationResolver into the window attributes.
        if (appSettings.windowAnimationType != 0) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            WindowAnimationResolver windowAnimationResolver = new WindowAnimationResolver();
            wlp.windowAnimations = windowAnimationResolver.resolve(appSettings.windowAnimationType);
        }

        View root = inflater.inflate(R.layout.activity_splash, container, false);
        bindViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // Must come before super.onActivityCreated, which sets the dialog's content view;
        // requesting a window feature after content has been added throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        window.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), android.R.color.transparent));
        int screenHeight = AppUtils.getScreenHeight(getActivity());
        // If AppUtils reports a screen height of 0, the window falls back to MATCH_PARENT height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, screenHeight == 0 ? WindowManager.LayoutParams.MATCH_PARENT : screenHeight);
    }

    private void bindViews(View view) {
        // Registers before the flow starts so that ad messages which arrive later reach
        // onSplashEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        splashLayout = view.findViewById(R.id.splashView);
        skipButton = view.findViewById(R.id.btnSkip);
        skipButton.getBackground().setAlpha(100); // 0~255透明度值
        skipButton.setOnClickListener(this);

        adImageView = view.findViewById(R.id.ivAdvertisement);
        adImageView.setOnClickListener(this);


        guideViewPager = view.findViewById(R.id.page);

        adVideoView = view.findViewById(R.id.video);
        adVideoView.setOnClickListener(this);

        // A non-numeric splashSeconds throws NumberFormatException here; "3" gives 3000 ms.
        splashDuration = Integer.parseInt(appSettings.splashSeconds) * 1000;

        savedFirstFlag = (int) SharedPrefUtils.get(context, "isfirst", 0);
        // When download is enabled and checkDownloadAd launches the service, startAdFlow runs only
        // later, from onSplashEvent, once a "bslAd" or "threeAd" message arrives.
        if (appSettings.downloadAdEnabled) { // 打开下载广告
            checkDownloadAd();
        } else {  //不下载广告
            startAdFlow();
        }
    }

    /**
     * 广告事件回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSplashEvent(EventBusMessage msg) {
        // flag1 selects the branch: "bslAd" stores the local ad model and adFlag, "threeAd" stores
        // the Threeparty model, and each then starts the flow.
        if (!TextUtils.isEmpty(msg.flag1) && msg.flag1.equals("bslAd")) {
            adType = 1;
            adFlag = msg.flage2;
            adveMode = (AdveMode) msg.getModel();
            startAdFlow(); // 本地广告
        }
        if (!TextUtils.isEmpty(msg.flag1) && msg.flag1.equals("threeAd")) {
            adType = 2;
            threeParty = (Threeparty) msg.getModel();
            startAdFlow(); // 三方广告
        }
        if (!TextUtils.isEmpty(msg.flag1) && msg.flag1.equals("adError")) {

            // On the first launch of a version, records that version and sets adShown, so guide
            // pages can follow the plain countdown.
            if (AppUtils.getVersionCode(context) != savedFirstFlag) {  // 安装第一次启动
                adShown = true;
                SharedPrefUtils.put(context, "isfirst", AppUtils.getVersionCode(context));
            }

            startCountdown(1, splashDuration);
        }

        // A "dismiss" message that arrives before skipEnabled is set is ignored.
        if (!TextUtils.isEmpty(msg.flag1) && msg.flag1.equals("dismiss")) {
            if (skipEnabled) finishSplash(); // 用户可手动点击跳过
        }
    }

    /**
     * 具体开展启动的流程
     */
    private void startAdFlow() {
        if (AppUtils.getVersionCode(context) != savedFirstFlag) {  // 安装第一次启动
            // Saves the current version code so that the next launch takes the else branch and
            // goes straight to the ad.
            SharedPrefUtils.put(context, "isfirst", AppUtils.getVersionCode(context));

            // On a first launch, a third-party ad is still shown, and adShown sends the flow on to
            // guide pages after it ends.
            if (adType == 2) {
                adShown = true;
                showAdContent();
            } else {
                if (appSettings.guideEnabled) {  //引导页开启
                    if (appSettings.guidePages != null) {
                        imagePaths = appSettings.guidePages.getItem();
                    }

                    // Without guide images the ad is shown. With them, the guide pages take the
                    // place of any non-third-party ad on a first launch.
                    if (imagePaths == null || (imagePaths != null && imagePaths.isEmpty())) { // 没有引导页
                        showAdContent();
                    } else { // 有引导页
                        if (appSettings.adShowMode.equals("1")) hideBackground(); // 隐藏背景
                        showGuidePages();
                    }
                } else {
                    showAdContent();
                }
            }
        } else {
            showAdContent();
        }
    }

    /**
     * 展示广告内容
     */
    private void showAdContent() {
        // In show mode "0" the ad appears at once for delayTime. In other modes a mode-0 countdown
        // of splashDuration runs first, and its onFinish shows the ad for adDelayTime.
        if (adType == 1 && adveMode != null) { // 本地广告
            adDelayTime = adveMode.getDatas().getAd_delay_time();
            if (appSettings.adShowMode.equals("0")) { // 直接显示广告
                delayTime = splashDuration >= adDelayTime ? splashDuration : adDelayTime;
                showLocalAd(delayTime);
            } else { // 先显示闪屏再显示广告
                startCountdown(0, splashDuration);
            }
        } else if (adType == 2 && threeParty != null) { // 三方广告
            // The delay arrives as a string; parseInt throws if it is not numeric.
            adDelayTime = Integer.parseInt(threeParty.getAd_delay_time());
            if (appSettings.adShowMode.equals("0")) {
                adImageView.setVisibility(View.VISIBLE);
                Glide.with(context).load(threeParty.getAd_pic()).apply(new RequestOptions().centerCrop()).into(adImageView);

                delayTime = splashDuration >= adDelayTime ? splashDuration : adDelayTime;
                startCountdown(1, delayTime);
            } else {
                startCountdown(0, splashDuration);
            }
        } else {
            // With no ad data, either adType 0 or a null model, a plain countdown with the skip
            // button runs for splashDuration.
            startCountdown(1, splashDuration);
        }
    }

    /**
     * 播放本地的广告
     *
     * @param time:给定的adveDelayTime
     */
    private void showLocalAd(long time) {
        // The stored ad file path comes from "advName". If download is disabled or no local ad
        // model is set, the splash finishes immediately.
        if (appSettings.downloadAdEnabled && adveMode != null) {
            if (!TextUtils.isEmpty((String) SharedPrefUtils.get(context, "advName", ""))) {
                String advPath = (String) SharedPrefUtils.get(context, "advName", "");
                String state = EnvironmentCompat.getStorageState(context.getExternalCacheDir());
                // Unless the external cache storage state is "mounted", the stored file is not
                // used and a plain countdown runs instead.
                if (!"mounted".equals(state)) {
                    startCountdown(1, splashDuration);
                    return;
                }

                // A video ad starts no countdown; from here the player callbacks onPrepared,
                // onProgress and initError drive skipping and ending.
                if (adveMode.getDatas().getIs_video() == 1) {
                    isVideoAd = true;
                    adVideoView.setVisibility(View.VISIBLE);

                    adVideoView.setUrl(advPath);
                    adVideoView.setListener(this);
                } else { //图片广告
                    adImageView.setVisibility(View.VISIBLE);
                    try {
                        File file = new File(advPath);
                        // If the image file is missing, a plain countdown replaces the ad.
                        if (!file.exists()) {
                            startCountdown(1, splashDuration);
                            return;
                        }
                        Glide.with(this).load(file).apply(new RequestOptions().centerCrop()).into(adImageView);
                        startCountdown(1, time);
                        if (appSettings.adShowMode.equals("1")) hideBackground(); //隐藏背景
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With no stored ad name, the image view is made visible without loading any
                // image, and the countdown still runs.
                adImageView.setVisibility(View.VISIBLE);
                startCountdown(1, time);
            }
        } else {
            finishSplash();
        }
    }

    /**
     * 显示引导页
     */
    private void showGuidePages() {
        // Reloads the list because this method is also reached from countdowns, the skip button
        // and video callbacks, not only from startAdFlow.
        if (appSettings.guidePages != null) {
            imagePaths = appSettings.guidePages.getItem();
        }

        if (imagePaths == null || (imagePaths != null && imagePaths.isEmpty())) {
            finishSplash();
            return;
        }

        // Hides the ad views and the skip button so that only the pager is visible.
        if (adVideoView != null && adVideoView.getVisibility() == View.VISIBLE)
            adVideoView.setVisibility(View.GONE);
        if (adImageView.getVisibility() == View.VISIBLE)
            adImageView.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);

        guideViewPager.setVisibility(View.VISIBLE);
        for (String imagePath : imagePaths) {
            // ResourceUtils maps each entry to a resource id; the ids are added to pageResIds in
            // list order.
            int id = ResourceUtils.getResourceId(context, imagePath);
            pageResIds.add(id);
        }
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter();
        guideViewPager.setAdapter(pagerAdapter);
        guideViewPager.setLastPagerListener(this);
        // Setting the offscreen limit to the page count keeps every created page alive, not just
        // its neighbours.
        guideViewPager.setOffscreenPageLimit(pageResIds.size());
    }

    /**
     * Each page is a new ImageView showing the resource id stored at its position in pageResIds.
     */
    class ImagePagerAdapter extends PagerAdapter {


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }


        @Override
        public int getCount() {
            return pageResIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so an identity check
            // is enough.
            return view == object;
        }


        public View createPageView(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The PagerAdapter contract requires the page to be added to the container before
            // instantiateItem returns.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Glide.with(context).load((Object) pageResIds.get(position)).apply(new RequestOptions().centerCrop()).into(imageView);
            return imageView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 检查是否需要下载广告
     */
    private void checkDownloadAd() {
        // The download is launched only when AppUtils reports a network type other than 0;
        // otherwise the flow continues without waiting for a message.
        if (AppUtils.getNetworkType(context) != 0 && appSettings.downloadAdEnabled) {
            DownloadAdveService.launchDownload(getActivity());
        } else {
            startAdFlow();
        }
    }

    /**
     * 统一启动闪屏倒计时的方法
     */
    private void startCountdown(final int mode, long timeInFuture) {
        // The timer runs 500 ms longer than requested and ticks every second. Each tick shows the
        // remaining time rounded to the nearest second, so 2400 ms left shows "2s跳过".
        skipTimer = new CountDownTimer(timeInFuture + 500, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Mode 1 is an ad or plain splash that the user may skip; mode 0 is the splash
                // shown before a delayed ad, and it has no skip button.
                if (mode == 1) {
                    if (adType == 2 && appSettings.adShowMode.equals("1"))
                        hideBackground(); // 三方广告隐藏背景

                    skipButton.setVisibility(View.VISIBLE);
                } else {
                    skipButton.setVisibility(View.GONE); // 隐藏“跳过”按钮
                }
                skipButton.setText(Math.round(millisUntilFinished / 1000.0) + "s跳过");
            }

            @Override
            public void onFinish() {
                // Ends the pre-ad splash. A local ad goes through showLocalAd, and a third-party
                // picture is shown with its own mode-1 countdown of adDelayTime.
                if (mode == 0) { // 准备好显示广告了
                    if (adType == 1) {
                        showLocalAd(adDelayTime);
                    } else if (adType == 2) {
                        adImageView.setVisibility(View.VISIBLE);
                        Glide.with(context).load(threeParty.getAd_pic()).apply(new RequestOptions().centerCrop()).into(adImageView);
                        startCountdown(1, adDelayTime);
                    }
                } else {
                    if (appSettings.guideEnabled && (appSettings.guideAlwaysShown || adShown)) { //若设置每次都显示引导页或是安装第一次使用显示，进入下一步引导页
                        showGuidePages();
                    } else {
                        // If the splash may not close yet, the button becomes a plain skip, and a
                        // 10 s timer forces the dismissal.
                        if (AppState.canDismissSplash) {
                            finishSplash();
                        } else {
                            skipEnabled = true;
                            skipButton.setText("跳过");
                            startDismissTimer();
                        }
                    }
                }
            }
        };
        skipTimer.start();
    }


    /**
     * 开启闪屏消失的延迟计时
     */
    private void startDismissTimer() {
        TimerTask dismissTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finishSplash();
                    }
                });
            }
        };
        // The Timer task runs on the Timer's own thread and posts finishSplash to the main thread.
        dismissTimer = new Timer();
        dismissTimer.schedule(dismissTask, 10000); // 10秒后自动关闭，期间用户可点击跳过
    }

    private void hideBackground() {
        // Uses a Handler on the calling thread's looper; the background is cleared 800 ms after
        // the call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashLayout.setBackgroundResource(android.R.color.transparent);
            }
        }, 800);
    }

    /**
     * 闪屏页消失
     */
    private void finishSplash() {
        // Cancels the pending 10 s dismissal so that it cannot call finishSplash a second time.
        if (dismissTimer != null) dismissTimer.cancel();

        // Set before the messages are posted; onTouchLast checks it to avoid finishing twice.
        AppState.splashDismissed = true;
        // "downloadAd" is posted only for a local ad whose message carried adFlag 1; "checkUp" is
        // posted on every finish.
        if (adType == 1 && adFlag == 1) {
            EventBusMessage message = new EventBusMessage();
            message.flag1 = "downloadAd";
            EventBus.getDefault().post(message);
        }

        EventBusMessage message = new EventBusMessage();
        message.flag1 = "checkUp"; // 判断是否升级
        EventBus.getDefault().post(message);

        // Closes the dialog; onDestroy then cancels the timers and unregisters from EventBus.
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSkip:
                // A video ad is stopped. For an image ad the countdown is cancelled so that its
                // onFinish cannot start another phase, and the ad is hidden.
                if (isVideoAd) {
                    adVideoView.stop();
                } else {
                    if (skipTimer != null) skipTimer.cancel();
                    adImageView.setVisibility(View.GONE);
                    skipButton.setVisibility(View.GONE);
                }

                // Skipping leads to guide pages only when they are enabled and set to always show;
                // adShown is not checked here.
                if (appSettings.guideAlwaysShown && appSettings.guideEnabled) {
                    showGuidePages();
                } else {
                    finishSplash();
                }

                break;
            case R.id.video:
            case R.id.ivAdvertisement:
                // A tap on a local ad with an empty URL does nothing. Otherwise the URL opens in
                // WebActivity and the splash finishes.
                if (adType == 1 && adveMode != null) {
                    String url = adveMode.getDatas().getAd_url();
                    if (TextUtils.isEmpty(url)) return;

                    Intent webActivity = new Intent(context, WebActivity.class);
                    Bundle b = new Bundle();
                    b.putString("url", url);
                    webActivity.putExtras(b);
                    startActivity(webActivity);

                    finishSplash();
                } else if (adType == 2 && threeParty != null) {
                    // A third-party ad click is first announced as "clickAd" with the model
                    // attached, then its URL opens in WebActivity.
                    EventBusMessage message = new EventBusMessage();
                    message.flag1 = "clickAd";
                    message.setModel(threeParty);
                    EventBus.getDefault().post(message);

                    Intent webActivity = new Intent(context, WebActivity.class);
                    Bundle b = new Bundle();
                    b.putString("url", threeParty.getAd_url());
                    webActivity.putExtras(b);
                    startActivity(webActivity);

                    finishSplash();
                }

                break;
        }
    }

    @Override
    public void onTouchLast() {
        // Acts only while the last page is shown; the splashDismissed check keeps a repeated swipe
        // from finishing again.
        if (guideViewPager.getCurrentItem() + 1 == guideViewPager.getAdapter().getCount()) {
            if (!AppState.splashDismissed) {
                finishSplash();
            }
        }
    }

    /****************************VideoPlayerListener***************************************************/

    @Override
    public void onPrepared(MediaPlayer mp) {
        // For video, the skip button shows a fixed label instead of a countdown, and playback
        // starts once the player is ready.
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setText("跳过");
        adVideoView.start();

        if (appSettings.adShowMode.equals("1")) hideBackground();
    }

    @Override
    public void onProgress(int progress) {
        // Only a reported progress of 0 moves the flow on: to guide pages, to finishing, or to an
        // enabled skip with a single dismiss timer.
        if (progress == 0) {
            if (appSettings.guideAlwaysShown && appSettings.guideEnabled) {
                adVideoView.stop();
                showGuidePages();
            } else {
                if (AppState.canDismissSplash) {
                    finishSplash();
                } else {
                    skipEnabled = true;
                    if (dismissTimer == null) startDismissTimer();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {

    }

    @Override
    public void initError() {
        // If the player fails to initialise, the flow falls back to guide pages or closes the
        // splash.
        if (appSettings.guideAlwaysShown && appSettings.guideEnabled) {
            showGuidePages();
        } else {
            finishSplash();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only a video ad that is playing, and records that for onResume.
        if (isVideoAd && adVideoView.isPlaying()) {
            adVideoView.pause();
            videoPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPaused) {
            videoPaused = false;
            adVideoView.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending onFinish or 10 s dismiss from touching views or starting
        // another phase after the dialog is destroyed.
        if (skipTimer != null) skipTimer.cancel();
        if (dismissTimer != null) dismissTimer.cancel();
        EventBus.getDefault().unregister(this);
    }
}
