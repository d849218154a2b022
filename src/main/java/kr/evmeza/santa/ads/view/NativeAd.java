/*
 * Shows a loaded native ad inside a layout the host supplies. show() binds the ad data into a
 * NativeViewHolder built from the NativeViewBinder. It then records the impression once the root
 * layout has a width, and a tap on the root layout goes to the base click(). Base-class events are
 * passed on to the OnAdListener. Video media is driven through onResume, onPause and onDestroy on
 * the holder. isReady needs both adResData and adNativeData, and the timed variant also rejects
 * ads older than the given cache time.
 */
package kr.evmeza.santa.ads.view;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.ads.OnAdListener;
import kr.evmeza.santa.ads.OnClickInterceptor;
import kr.evmeza.santa.controller.NativeImageControllor;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.utils.IntentUtils;
import kr.evmeza.santa.utils.MotivInterface;

public class NativeAd extends BaseNative {
    private OnAdListener onAdListener;

    private NativeViewHolder holder;

    private OnClickInterceptor onClickInterceptor;
    private NativeImageControllor imageController;

    @MotivInterface
    public NativeAd(Context context, String adUnitId, OnAdListener onAdListener) {
        super(context, adUnitId);
        this.onAdListener = onAdListener;
    }

    @MotivInterface
    public void setAdListener(OnAdListener onAdListener) {
        this.onAdListener = onAdListener;
    }

    public void setOnClickInterceptor(OnClickInterceptor onClickInterceptor) {
        this.onClickInterceptor = onClickInterceptor;
    }

    public boolean bindData() {
        // Returns false rather than throwing when nothing is loaded yet. A missing binder, or one
        // with neither root view nor layout id, throws.
        if (!isReady()) return false;
        if (nativeViewBinder == null) {
            throw new NullPointerException("NativeViewBinder is Null");
        }
        View rootView = nativeViewBinder.getRootLayout();
        if (rootView == null) {
            // A root view given directly takes precedence; otherwise the layout id must be
            // positive to be inflated.
            if (nativeViewBinder.getLayoutId() <= 0) {
                throw new NullPointerException("NativeViewBinder RootLayout is Null");
            }
            rootView = View.inflate(context, nativeViewBinder.getLayoutId(), null);
        }
        rootView.setVisibility(View.VISIBLE);
        holder = new NativeViewHolder(rootView, nativeViewBinder);
        // The controller is set before binding, so a controller set after show() does not reach
        // this holder.
        holder.setImageController(imageController);
        bindAdDataFromView(context, holder, adResData);
        return true;
    }

    private void bindAdDataFromView(Context context, final NativeViewHolder holder, AdResData adResData) {
        holder.setTitle(adResData.getNativeAd().getTitle());
        holder.setText(adResData.getNativeAd().getDesc());
        holder.setCta(adResData.getNativeAd().getCtatext());
        holder.setIconImg(adResData.getNativeAd().getIcon());
        holder.setMain(adResData.getNativeAd().getMain());
        // Video and main image are mutually exclusive: a VAST config hides the main image,
        // otherwise the media view is hidden.
        if (adResData.getNativeAd().getVastVideoConfig() != null) {
            holder.setMedia(adResData.getNativeAd().getVastVideoConfig());
            holder.setMainGone();
        } else
            holder.setMediaGone();
        holder.setRating(adResData.getNativeAd().getRating());
        holder.setAdInfoUrl(adResData.getAdInfoUrl(), adResData.getAdInfoImgUrl());
        View layoutView = holder.getRootLayout();
        // The CTA is made non-clickable so it does not consume taps and the root layout's listener
        // handles them.
        if (holder.cta != null) {
            holder.cta.setClickable(false);
        }
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });
    }

    /**
     * 광고 표시
     */
    @Override
    @MotivInterface
    public void show() {
        // Each call binds again and builds a new holder.
        if (!bindData()) return;
        if (adResData == null || holder == null) return;
        // A width above 0 means the layout has been measured. Otherwise the impression waits for
        // the next global layout, and the listener removes itself so the impression fires once.
        if (holder.getRootLayout().getWidth() > 0) {
            impression(adResData);
        } else {
            holder.getRootLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.getRootLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    impression(adResData);
                }
            });
        }
    }

    @Override
    void onLoaded() {
        if (onAdListener != null) onAdListener.onLoad();
    }

    @Override
    void onShow() {
        if (onAdListener != null) onAdListener.onShow();
    }

    @Override
    void onClick() {
        if (onAdListener != null) onAdListener.onClick();
    }

    @Override
    void onFailed(NoAdCode error) {
        if (onAdListener != null) onAdListener.onNoAd(error);
    }

    @Override
    boolean onClickInterceptor(String landingUrl) {
        // Without an interceptor, clicks are never blocked.
        return onClickInterceptor != null && onClickInterceptor.onClickInterceptor(landingUrl);
    }

    @Override
    @MotivInterface
    public void onResume() {
        // Before show() builds a holder, lifecycle calls do nothing.
        if (holder == null) return;
        holder.onMediaResume();
    }

    @Override
    @MotivInterface
    public void onPause() {
        if (holder == null) return;
        holder.onMediaPause();
    }

    @Override
    @MotivInterface
    public void onDestroy() {
        if (holder == null) return;
        holder.onMediaDestroy();
    }


    @MotivInterface
    public void setNativeImageController(NativeImageControllor controller) {
        this.imageController = controller;
    }

    @MotivInterface
    public void startInfo() {
        IntentUtils.clickLink(context, adResData.getAdInfoUrl());
    }

    @Override
    public boolean isReady() {
        return (adResData != null && adNativeData != null);
    }

    @Override
    public boolean isReady(int adCacheTimeSecond) {
        // Seconds are truncated by integer division. With a cache time of 60, an ad loaded 60.9 s
        // ago counts as 60 and stays ready, while one loaded 61 s ago is stale.
        long time = (System.currentTimeMillis() - this.adLoadTime) / 1000;
        if (time > adCacheTimeSecond) return false;
        return isReady();
    }
}
