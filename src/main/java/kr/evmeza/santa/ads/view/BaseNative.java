/*
 * Holds the shared load, readiness, impression and click logic for native ads, and leaves
 * rendering and callbacks to subclasses. loadAd clears the previous result, passes the binder's
 * base assets, the required assets and the ad unit id to a NativeController, then starts a
 * request. The controller's callback stores the response and its arrival time; when the ad carries
 * a video, it first sets up the disk cache and prepares a VAST configuration before reporting
 * onLoaded. isReady and show(int) accept a cached ad only up to a caller-given age in seconds, and
 * impression and click fire tracking URLs together with the onShow and onClick hooks.
 */
package kr.evmeza.santa.ads.view;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.cache.CacheService;
import kr.evmeza.santa.controller.AdClick;
import kr.evmeza.santa.controller.BaseAdController;
import kr.evmeza.santa.controller.NativeController;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.api.NetworkUtils;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.network.service.TrackingService;
import kr.evmeza.santa.utils.MotivInterface;
import kr.evmeza.santa.vast.VastManager;
import kr.evmeza.santa.vast.common.VastManagerFactory;
import kr.evmeza.santa.vast.config.VastVideoConfig;

abstract class BaseNative {
    protected Context context;
    protected String adUnitId;

    protected NativeController nativeController;

    protected AdResData adResData;
    /**
     * Native part taken from adResData on each successful load; loadAd doesn't clear it, so
     * isReady relies on adResData being null during a request.
     */
    protected AdResData.NativeAd adNativeData;

    protected NativeViewBinder nativeViewBinder;

    private NativeAsset[] requiredAsset;

    protected Object vastVideoConfig;

    /**
     * Wall-clock milliseconds of the last successful response; it is 0 before any load, so the age
     * checks in show(int) and isReady(int) fail until an ad arrives.
     */
    protected long adLoadTime;

    BaseNative(Context activity, String adUnitId) {
        this.context = activity;
        this.adUnitId = adUnitId;

        NetworkUtils.setUserAgent(activity);

        nativeController = new NativeController(this.context, new BaseAdController.ControllerCallbackListener() {
            @Override
            public void loadAdSuccess(AdResData adResData) {
                BaseNative.this.adResData = adResData;
                adNativeData = BaseNative.this.adResData.getNativeAd();

                // Stamped when the response arrives, before any video preparation, so the time
                // spent preparing a video counts toward the ad's age.
                adLoadTime = System.currentTimeMillis();

                if (adNativeData.hasVideoAsset()) {
                    // If the disk cache can't be set up, the load ends with VIDEO_CACHE_ERROR and
                    // onLoaded is never called.
                    if (!CacheService.initializeDiskCache(context)) {
                        MLog.e(NoAdCode.VIDEO_CACHE_ERROR.getErrorMessage());
                        onFailed(NoAdCode.VIDEO_CACHE_ERROR);
                        return;
                    }

                    final VastManager vastManager = VastManagerFactory.create(context);
                    vastManager.prepareVastVideoConfiguration(
                            adNativeData.getVideo(),
                            new VastManager.VastManagerListener() {
                                @Override
                                public void onVastVideoConfigurationPrepared(
                                        @Nullable VastVideoConfig vastVideoConfig) {
                                    // loadAd clears adResData and a newer answer replaces it, so
                                    // another value here means a newer request started while the
                                    // video was being prepared, and this result is reported as a
                                    // download error.
                                    if (vastVideoConfig == null || BaseNative.this.adResData != adResData) {
                                        onFailed(NoAdCode.VIDEO_DOWNLOAD_ERROR);
                                        return;
                                    }

                                    // The prepared configuration is attached to the native data,
                                    // where subclasses read it after onLoaded.
                                    adNativeData.setVastVideoConfig(vastVideoConfig);

                                    onLoaded();
                                }
                            },
                            adResData,
                            context);
                } else {
                    // Ads without a video are reported as loaded at once.
                    onLoaded();
                }
            }

            @Override
            public void noAd(NoAdCode reasonCode) {
                onFailed(reasonCode);
            }
        });
    }

    abstract void onLoaded();

    abstract void onFailed(final NoAdCode reasonCode);

    abstract void onShow();

    abstract void onClick();

    abstract boolean onClickInterceptor(final String curUrl);

    private void internalLoadAd() {
        // Base assets are sent only when the binder lists at least one; otherwise nothing is
        // passed to the controller for them.
        if (nativeViewBinder != null) {
            ArrayList<String> base_list = nativeViewBinder.getBaseAssets();
            if (base_list.size() > 0) {
                nativeController.setBaseAssets(base_list);
            }
        }

        // Each NativeAsset is sent to the controller in its toString form.
        if (requiredAsset != null && requiredAsset.length > 0) {
            ArrayList<String> required_assets = new ArrayList<>();
            for (NativeAsset asset : requiredAsset) {
                required_assets.add(asset.toString());
            }
            nativeController.setRequiredAssets(required_assets);
        }

        // The unit id is pushed on every load, so setAdUnitId takes effect only at the next
        // loadAd.
        nativeController.setAdUnitId(adUnitId);
        nativeController.load();
    }

    @MotivInterface
    public void setNativeViewBinder(NativeViewBinder nativeViewBinder) {
        this.nativeViewBinder = nativeViewBinder;
    }

    @MotivInterface
    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @MotivInterface
    public void setRequiredAsset(final NativeAsset[] requiredAsset) {
        this.requiredAsset = requiredAsset;
    }

    @MotivInterface
    public void setLocation(final Location location) {
        nativeController.setLocation(location);
    }

    @MotivInterface
    public void setTestMode(final boolean isTest) {
        nativeController.setTestMode(isTest);
    }

    @MotivInterface
    public void setCoppa(final boolean isCoppa) {
        nativeController.setCoppa(isCoppa);
    }

    @MotivInterface
    public void setRewarded(final boolean rewarded) {
        nativeController.setRewarded(rewarded);
    }

    @MotivInterface
    public void setTimer(final int time) {
        nativeController.setTimer(time);
    }

    @MotivInterface
    public void addKeyword(final String key, final String keywords) {
        nativeController.addKeyword(key, keywords);
    }

    /**
     * Ad 를 요청합니다.
     */
    @MotivInterface
    public void loadAd() {
        // Clearing the result makes isReady false while the request runs and lets the video
        // callback tell that its response has been replaced.
        adResData = null;
        internalLoadAd();
    }

    @MotivInterface
    abstract void onResume();

    @MotivInterface
    abstract void onPause();

    @MotivInterface
    abstract void onDestroy();

    @MotivInterface
    abstract void show();

    @MotivInterface
    public boolean show(int adCacheTimeSecond) {
        // Age is whole seconds, truncated; e.g. a load 120,900 ms ago gives 120, which is not
        // above 120, so show(120) shows; at 121,000 ms it gives 121 and returns false without
        // showing.
        if ((System.currentTimeMillis() - adLoadTime) / 1000 > adCacheTimeSecond) {
            return false;
        }

        show();
        return true;
    }

    @MotivInterface
    public boolean isReady() {
        // Both parts are needed; after loadAd adResData stays null until the next success.
        return adResData != null && adNativeData != null;
    }

    @MotivInterface
    public boolean isReady(int adCacheTimeSecond) {
        if ((System.currentTimeMillis() - adLoadTime) / 1000 > adCacheTimeSecond) {
            return false;
        }

        return isReady();
    }

    protected void impression(AdResData adData) {
        if (context == null || adData == null) {
            return;
        }

        if (adData.isNativeAd() && adData.getNativeAd().isImptracker()) {
            // The flag lives on the AdResData itself, so each response counts one impression
            // however often this is called, and a new response starts with its own flag.
            if (!adData.getIsImpressionRequest()) {
                adData.setIsImpressionRequest(true);    // 중복 콜을 막기 위하여

                // onShow runs before any tracking URL is fired.
                onShow();

                TrackingService.execute(context, adData.getImpUrl());
                MLog.e("노출되었습니다. == " + adData.getImpUrl());

                // 노출 로깅 우선순위에 따라 하나씩 호출한다.
                // 1. 자체 노출 로깅
                // 2. 서버에서 내려준 노출 로깅
                if (null != adNativeData && null != adNativeData.getImptracker()) {
                    // The native payload's own impression tracker, when present, is fired after
                    // the response's impression URL.
                    TrackingService.execute(context, adNativeData.getImptracker());
                }
            }
        }
    }

    protected void click() {
        // With nothing loaded, a click is ignored entirely.
        if (adResData == null || adNativeData == null) {
            return;
        }

        // 인터셉터가 클릭을 가로챈 경우 클릭 트래커만 호출한다.
        if (onClickInterceptor(adResData.getClickUrl())){
            List<String> clickTrackers = adResData.getNativeAd().getClktracker();
            if(clickTrackers != null && clickTrackers.size() >0 ){
                TrackingService.execute(context,clickTrackers);
            }
            return;
        }

        // AdClick receives the click URL and the native click trackers and processes them with the
        // context, and onClick follows.
        AdClick adClick = new AdClick(adResData.getClickUrl(),
                adResData.getNativeAd().getClktracker());

        adClick.processClick(context);

        onClick();
    }
}
