/*
 * Loads a full-screen ad through a private AdView subclass and later shows it, either as an
 * activity or as a VAST video player. loadAd lets InterstitialView fetch the response, and its
 * loadInternalAdView sets currentInterstitialState to AD_READY and stamps adLoadTime. For video
 * ads, that happens only after the VAST configuration is prepared and stored in vastVideoConfig.
 * show then registers a broadcast receiver and starts the matching activity. The receiver turns
 * broadcasts carrying this instance's broadcastIdentifier into listener callbacks. Readiness, load
 * time and the video config are fields shared by the inner view and this object, so show returns
 * false until a load has completed.
 */
package kr.evmeza.santa.ads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import kr.evmeza.santa.AdType;
import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.ads.view.AdView;
import kr.evmeza.santa.ads.view.HtmlWebView;
import kr.evmeza.santa.cache.CacheService;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.common.CreativeOrientation;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.resource.Drawables;
import kr.evmeza.santa.utils.Dips;
import kr.evmeza.santa.utils.IntentUtils;
import kr.evmeza.santa.utils.MotivInterface;
import kr.evmeza.santa.utils.Utils;
import kr.evmeza.santa.vast.VastManager;
import kr.evmeza.santa.vast.VideoPlayerActivity;
import kr.evmeza.santa.vast.common.VastManagerFactory;
import kr.evmeza.santa.vast.config.VastVideoConfig;

public class InterstitialAd {
    private final InterstitialView interstitialView;
    /**
     * The receiver drops any broadcast whose EXTRA_BROADCAST_IDENTIFIER differs from this value,
     * so only the activities started by this instance reach its listener.
     */
    private long broadcastIdentifier;
    private final Context context;
    private String adUnitId;
    /**
     * Starts as NOT_READY. Only the inner view's load path switches it to AD_READY, and show and
     * isReady both test it.
     */
    private InterstitialState currentInterstitialState;
    /**
     * Wall-clock milliseconds at the moment the ad became ready. It is the base for the age checks
     * in show(int) and isReady(int).
     */
    private long adLoadTime;
    /**
     * Set only by the video load callback and read by show for video ads.
     */
    private VastVideoConfig vastVideoConfig;
    /**
     * Container supplied through setAdBindLayout. loadView renders into it and does nothing while
     * it is null.
     */
    private ViewGroup bindLayout;
    private ImageView adInfoImg;
    /**
     * Kept on this object as well as on the inner view, because the broadcast receiver calls it
     * directly.
     */
    private OnAdListener onAdListener;

    public InterstitialAd(Context context, String unitId) {
        broadcastIdentifier = -1;
        this.context = context;
        this.adUnitId = unitId;

        interstitialView = new InterstitialView(this.context);
        interstitialView.setAdUnitId(adUnitId);
        interstitialView.setInstl(true);

        currentInterstitialState = InterstitialState.NOT_READY;
        // Until this assignment the identifier is -1, and the receiver ignores every broadcast
        // while it is -1.
        broadcastIdentifier = Utils.generateUniqueId();
    }

    public void loadAd() {
        interstitialView.loadAd();
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @MotivInterface
    public boolean show() {
        // Only AD_READY does anything. The other state falls to default and returns false without
        // registering a receiver.
        switch (currentInterstitialState) {
            case AD_READY:
                AdResData adResData = interstitialView.getAdData();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Constants.ACTION_INTERSTITIAL_SHOW);
                intentFilter.addAction(Constants.ACTION_INTERSTITIAL_DISMISS);
                intentFilter.addAction(Constants.ACTION_INTERSTITIAL_CLICK);
                intentFilter.addAction(Constants.ACTION_INTERSTITIAL_FAIL);
                // The video player sends the fullscreen twins of these actions.
                intentFilter.addAction(Constants.ACTION_FULLSCREEN_SHOW);
                intentFilter.addAction(Constants.ACTION_FULLSCREEN_DISMISS);
                intentFilter.addAction(Constants.ACTION_FULLSCREEN_CLICK);
                intentFilter.addAction(Constants.ACTION_FULLSCREEN_FAIL);

                // Registered on every ready show() call, from Android 13 on as not exported so other
                // apps can't send these actions; it is unregistered on dismiss, on fail or in
                // onDestroy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(interstitialBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(interstitialBroadcastReceiver, intentFilter);
                }

                // Interstitial ads open MotiviActivity with the response, the broadcast identifier
                // used for matching, and the controller's class name as a string extra.
                if(adResData.getAdType() == AdType.ADTYPE_INTERSTITIAL) {
                    Intent intent = new Intent(context, MotiviActivity.class);
                    intent.putExtra(Constants.EXTRA_DATA, adResData);
                    intent.putExtra(Constants.EXTRA_BROADCAST_IDENTIFIER, broadcastIdentifier);
                    intent.putExtra("class", "kr.evmeza.santa.controller.AdInterstitialController");
                    context.startActivity(intent);

                    return true;
                }
                else if(adResData.getAdType() == AdType.ADTYPE_VIDEO) {
                    // The orientation comes from the response header. The video path returns
                    // whatever startVast reports.
                    CreativeOrientation orientation = CreativeOrientation.fromHeader(adResData.getOrientation());
                    // InterstitialView stored the prepared config before the ad became ready.
                    vastVideoConfig.setIsRewardedVideo(adResData.getInstlTimer());
                    return VideoPlayerActivity.startVast(context, vastVideoConfig, broadcastIdentifier, orientation);
                }
                // A ready ad that is neither interstitial nor video unregisters the receiver and
                // falls through to this case, which returns false.
                context.unregisterReceiver(interstitialBroadcastReceiver);
            default:
                return false;
        }
    }

    @MotivInterface
    public boolean show(int adCacheTimeSecond) {
        // Staleness check in whole seconds: loaded 90500 ms ago gives 90, so with adCacheTimeSecond
        // 90 it still shows and with 89 it is refused.
        if((System.currentTimeMillis() - adLoadTime) / 1000 > adCacheTimeSecond) return false;
        return show();
    }

    @MotivInterface
    public boolean isReady() {
        return currentInterstitialState == InterstitialState.AD_READY;
    }

    @MotivInterface
    public boolean isReady(int adCacheTimeSecond) {
        // The same whole-second age check as show(int), followed by the plain state check.
        if((System.currentTimeMillis() - adLoadTime) / 1000 > adCacheTimeSecond) return false;
        return isReady();
    }

    @MotivInterface
    public void setAdListener(OnAdListener onAdListener) {
        // The inner view receives the listener for its own load callbacks, and this field serves
        // the receiver's show, click and fail callbacks.
        this.onAdListener = onAdListener;
        interstitialView.setAdListener(onAdListener);
    }

    @MotivInterface
    public void setLocation(Location location) {
        if (interstitialView != null) {
            interstitialView.setLocation(location);
        }
    }

    @MotivInterface
    public void addKeyword(String key, String value) {
        if (interstitialView != null) {
            interstitialView.addKeyword(key, value);
        }
    }

    @MotivInterface
    public void setTestMode(boolean testMode) {
        if (interstitialView != null) {
            interstitialView.setTestMode(testMode);
        }
    }

    @MotivInterface
    public void setCoppa(boolean coppa) {
        if (interstitialView != null) {
            interstitialView.setCoppa(coppa);
        }
    }

    @MotivInterface
    public void setRewarded(boolean rewarded) {
        if (interstitialView != null) {
            interstitialView.setRewarded(rewarded);
        }
    }

    @MotivInterface
    public void setTimer(int timer) {
        if (interstitialView != null) {
            interstitialView.setTimer(timer);
        }
    }

    @MotivInterface
    public void setAdUnitId(String adUnitId)  {
        // Stored here and forwarded, so the next load uses the new unit id.
        this.adUnitId = adUnitId;

        if (interstitialView != null) {
            interstitialView.setAdUnitId(adUnitId);
        }
    }

    @MotivInterface
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered,
        // for instance before any show or after a dismiss already unregistered it. The catch
        // absorbs that case.
        try {
            if (context != null) {
                context.unregisterReceiver(interstitialBroadcastReceiver);
            }
        } catch (Exception e) {
            MLog.d("Failed to unregister screen state broadcast receiver (never registered).");
        }

        if (interstitialView != null) interstitialView.onDestroy();
    }

    @MotivInterface
    public void onPause() {
        if (interstitialView != null) interstitialView.onPause();
    }

    @MotivInterface
    public void onResume() {
        if (interstitialView != null) interstitialView.onResume();
    }

    @MotivInterface
    public void loadView() {interstitialView.loadView();}

    @MotivInterface
    public void setAdBindLayout(ViewGroup layout) {
        this.bindLayout = layout;
    }

    private final BroadcastReceiver interstitialBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // -1 means no identifier has been assigned yet.
            if (broadcastIdentifier == -1 || intent == null) return;

            // A broadcast without the extra defaults to -1 and is dropped like a foreign one.
            long identifier = intent.getLongExtra(Constants.EXTRA_BROADCAST_IDENTIFIER, -1L);
            if (identifier == -1 || identifier != broadcastIdentifier) return;

            // With no listener set, nothing happens at all, including the unregister on dismiss or
            // fail, so the receiver then stays registered until onDestroy.
            if (onAdListener != null) {
                final String action = intent.getAction();
                // Dismiss only unregisters the receiver. No listener callback is made for it here.
                if (Constants.ACTION_INTERSTITIAL_DISMISS.equals(action) || Constants.ACTION_FULLSCREEN_DISMISS.equals(action)) {
                    InterstitialAd.this.context.unregisterReceiver(interstitialBroadcastReceiver);
                } else if (Constants.ACTION_INTERSTITIAL_SHOW.equals(action) || Constants.ACTION_FULLSCREEN_SHOW.equals(action)) {
                    onAdListener.onShow();
                } else if (Constants.ACTION_INTERSTITIAL_CLICK.equals(action) || Constants.ACTION_FULLSCREEN_CLICK.equals(action)) {
                    onAdListener.onClick();
                } else if (Constants.ACTION_INTERSTITIAL_FAIL.equals(action) || Constants.ACTION_FULLSCREEN_FAIL.equals(action)) {
                    // Every fail broadcast, interstitial or fullscreen, is reported as
                    // FULLSCREEN_SHOW_ERROR.
                    onAdListener.onNoAd(NoAdCode.FULLSCREEN_SHOW_ERROR);
                    InterstitialAd.this.context.unregisterReceiver(interstitialBroadcastReceiver);
                }
            }
        }
    };

    /**
     * AdView that never displays the loaded ad itself. It only records readiness and data, and
     * leaves display to show or loadView.
     */
    private class InterstitialView extends AdView {
        public InterstitialView(@NonNull Context context) { this(context, null); }

        public InterstitialView(@NonNull Context context, @Nullable AttributeSet attrs) {
            // The attrs argument is ignored, because the super constructor always receives null.
            super(context, null);

            // Disables automatic refresh, which only takes effect if adViewController already
            // exists once the super constructor has run.
            setAutoRefreshDisable();
        }

        @Override
        protected void loadInternalAdView(AdResData adResData) {
            // Without a controller the load is ignored and the state stays NOT_READY.
            if(adViewController == null) return;

            // A video ad becomes ready only once its VAST is prepared and its media cached.
            if (adResData.getAdType() == AdType.ADTYPE_VIDEO) {
                if (!CacheService.initializeDiskCache(getContext())) {
                    // A cache failure reports VIDEO_CACHE_ERROR and leaves the state NOT_READY.
                    onNoAd(NoAdCode.VIDEO_CACHE_ERROR);
                    return;
                }
                VastManagerFactory.create(getContext()).prepareVastVideoConfiguration(adResData.getAdm(), new VastManager.VastManagerListener() {
                    @Override
                    public void onVastVideoConfigurationPrepared(@Nullable VastVideoConfig config) {
                        if (config == null) {
                            onNoAd(NoAdCode.VIDEO_DOWNLOAD_ERROR);
                            return;
                        }
                        // The config, the state and the time are set together only on success. A
                        // null config reports VIDEO_DOWNLOAD_ERROR and keeps NOT_READY.
                        vastVideoConfig = config;
                        currentInterstitialState = InterstitialState.AD_READY;
                        adLoadTime = System.currentTimeMillis();
                    }
                }, adResData, getContext());
                // Returns before the non-video path, so readiness waits for the asynchronous
                // callback.
                return;
            }

            currentInterstitialState = InterstitialState.AD_READY;
            // The load time is the base for the adCacheTimeSecond age checks in show(int) and
            // isReady(int).
            adLoadTime = System.currentTimeMillis();
        }

        public void setTimer(int instlTimer) {
            if(adViewController != null) adViewController.setTimer(instlTimer);
        }

        public void setInstl(boolean instl) {
            if(adViewController != null) adViewController.setInstl(instl);
        }

        public void setAutoRefreshDisable() {
            if(adViewController != null) adViewController.autoRefreshDisable();
        }

        /**
         * Lets the outer show read the response that the base view keeps after loading.
         */
        private AdResData getAdData() {
            return adResData;
        }

        public void loadView() {
            // Both a loaded response and a bound layout are required. Otherwise nothing is added.
            if(adResData == null || bindLayout == null) return;

            View view = null;

            // A new web view is created on each call, so calling loadView twice adds a second one
            // to the layout.
            HtmlWebView htmlWebView = new HtmlWebView(context, adResData);
            if(htmlWebView != null) {
                htmlWebView.initialize(this);
                htmlWebView.loadHtmlResponse(adResData.getAdm());
                view = htmlWebView;
                // The layout is resized from dp to pixels only when both dimensions are positive.
                // Otherwise it keeps its own size and the web view fills it.
                if(adResData.getWidth() > 0 && adResData.getHeight() > 0) {
                    bindLayout.getLayoutParams().height = Dips.asIntPixels(adResData.getHeight(), getContext());
                    bindLayout.getLayoutParams().width = Dips.asIntPixels(adResData.getWidth(), getContext());
                }
                bindLayout.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else return;

            // The ad-info icon appears only when the response has an info URL. It uses the
            // packaged privacy icon unless an image URL is given, which Glide loads with full disk
            // caching.
            if (!TextUtils.isEmpty(adResData.getAdInfoUrl())) {
                adInfoImg = new ImageView(getContext());

                if (TextUtils.isEmpty(adResData.getAdInfoImgUrl())) {
                    Drawable drawable = Drawables.PRIVACY_INFORMATION_ICON.createDrawable(getContext());
                    adInfoImg.setImageDrawable(drawable);
                } else {
                    Glide.with(getContext()).load(adResData.getAdInfoImgUrl())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(adInfoImg);
                }

                final String adInfoUrl = adResData.getAdInfoUrl();
                adInfoImg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the icon opens the response's info URL captured above.
                        IntentUtils.clickLink(context, adInfoUrl);
                    }
                });
                adInfoImg.setVisibility(View.VISIBLE);

                // The icon is 20 dp square, for example 20 px at density 1 or 40 px at density 2.
                int adInfoImgSize = Dips.asIntPixels(20f, context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adInfoImgSize, adInfoImgSize, Gravity.CENTER);

                // move the centered icon to the bottom-right corner of the ad area
                int left = 0, top = 0;
                if(adResData.getWidth() > 0 && adResData.getHeight() > 0) {
                    // From center, left margin w/2 - size/2 and top margin h/2 - size/2 push it
                    // to the bottom-right. Example: 320x480 dp ad at density 1 gives left 150 and
                    // top 230 px. Integer division truncates odd sizes.
                    left = Dips.asIntPixels(adResData.getWidth() / 2, context) - (adInfoImgSize / 2);
                    top = Dips.asIntPixels(adResData.getHeight() / 2, context) - (adInfoImgSize / 2);
                }
                // Without positive dimensions both margins stay 0 and the icon remains centered.
                params.setMargins(left, top, 0, 0);

                bindLayout.addView(adInfoImg, params);
            }
        }
    }

    public enum InterstitialState {
        AD_READY, NOT_READY
    }
}
