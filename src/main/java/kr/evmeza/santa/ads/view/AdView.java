/*
 * Hosts an ad slot whose fetching and refresh timing are handed to an AdViewController created in
 * the constructor, while subclasses decide how a loaded AdResData is drawn through
 * loadInternalAdView. A successful load stores the data, tells the OnAdListener and renders at
 * once if the view is visible; otherwise rendering waits for a later setVisibility(VISIBLE).
 * Refresh is paused and resumed from two sources, window visibility changes and screen-off or
 * user-present broadcasts, and both go through setAdVisibility. The public setters forward to the
 * controller and do nothing once it is absent, and onDestroy must be called to unregister the
 * receiver and release the controller.
 */
package kr.evmeza.santa.ads.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.ads.OnAdListener;
import kr.evmeza.santa.ads.OnClickInterceptor;
import kr.evmeza.santa.controller.AdViewController;
import kr.evmeza.santa.controller.BaseAdController;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.api.NetworkUtils;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.utils.MotivInterface;
import kr.evmeza.santa.utils.ViewUtils;

/**
 * Receives page-finish, redirect and click-interception callbacks through OnHtmlWebViewListener
 * and turns them into OnAdListener and OnClickInterceptor calls.
 */
public abstract class AdView extends FrameLayout implements OnHtmlWebViewListener {
    /**
     * Stays null in edit mode, when the WebView database can't be obtained, and after onDestroy,
     * which is why every use checks it first.
     */
    protected AdViewController adViewController;
    /**
     * Set when new ad data arrives, so setVisibility can render data that came in while the view
     * was hidden.
     */
    protected boolean isDataChanged;
    protected AdResData adResData;
    protected OnAdListener onAdListener;

    private OnClickInterceptor onClickInterceptor;
    private BroadcastReceiver screenStateReceiver;
    /**
     * Last window visibility seen; it starts at 0, the value of VISIBLE, so screen broadcasts act
     * even before the first window visibility change.
     */
    private int screenVisibility;

    public AdView(@NonNull Context context) {
        this(context, null);
    }

    public AdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor all setup is skipped, leaving the controller null so the public
        // methods become no-ops.
        if (isInEditMode()) {
            return;
        }

        NetworkUtils.setUserAgent(context);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Without a WebView database a WebView can't be created, so construction stops before the
        // controller and the screen receiver exist; later calls do nothing, and onDestroy's
        // unregister lands in its catch.
        if (WebViewDatabase.getInstance(context) == null) {
            MLog.e("fail if we try to create a WebView. Details of this Android bug found at:https://code.google.com/p/android/issues/detail?id=10789");
            return;
        }

        adViewController = new AdViewController(context, this, new BaseAdController.ControllerCallbackListener() {
            @Override
            public void loadAdSuccess(AdResData adResData) {
                // Data is stored and flagged before anything else, so that if the view is hidden
                // now, a later setVisibility(VISIBLE) can still render it.
                AdView.this.adResData = adResData;
                isDataChanged = true;

                onAdLoad();
                // A hidden or gone view skips rendering here and leaves it to setVisibility.
                if (getVisibility() == VISIBLE) {
                    loadInternalAdView(adResData);
                }
            }

            @Override
            public void noAd(NoAdCode reasonCode) {
                onNoAd(reasonCode);
            }
        });

        registerScreenStateBroadcastReceiver();
    }

    /**
     * AdView 의 이벤트 리스너를 설정합니다.
     *
     * @param adListener AdView 의 이벤트 리스너
     */
    @MotivInterface
    public void setAdListener(final OnAdListener adListener) {
        onAdListener = adListener;
    }

    /**
     * AdView 의 클릭 인터셉터를 설정합니다.
     *
     * @param interceptor AdView 의 클릭 인터셉터
     */
    public void setOnClickInterceptor(final OnClickInterceptor interceptor) {
        onClickInterceptor = interceptor;
    }

    private void registerScreenStateBroadcastReceiver() {
        screenStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while the window itself isn't visible, so unlocking the
                // screen doesn't resume refresh for an ad that is off screen.
                if (!ViewUtils.isScreenVisible(screenVisibility) || null == intent) {
                    return;
                }

                final String action = intent.getAction();
                // Unlocking resumes refresh and screen-off pauses it; plain screen-on isn't in the
                // filter, so refresh stays paused until the user unlocks.
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    setAdVisibility(VISIBLE);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    setAdVisibility(GONE);
                }
            }
        };

        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // Registered on the view's own context and must be balanced by onDestroy.
        getContext().registerReceiver(screenStateReceiver, filter);
    }

    /*
     * This method should be called in the View's onDestroy.
     */
    private void unregisterScreenStateBroadcastReceiver() {
        // Unregistering throws if the receiver was never registered, as after the early return in
        // the constructor, or was already removed by an earlier onDestroy.
        try {
            getContext().unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
            MLog.d("Failed to unregister screen state broadcast receiver (never registered).");
        }
    }

    protected void onWindowVisibilityChanged(int visibility) {
        // The stored value is updated and refresh toggled only when ViewUtils reports a real
        // change, so repeated callbacks with the same state don't pause or resume again.
        if (ViewUtils.hasScreenVisibilityChanged(screenVisibility, visibility)) {
            screenVisibility = visibility;
            setAdVisibility(screenVisibility);
        }
    }

    // Set the controller's refresh based on the visibility of the ad view
    private void setAdVisibility(int visibility) {
        // After onDestroy or a failed construction there is no refresh to pause or resume.
        if (adViewController == null) {
            return;
        }

        if (ViewUtils.isScreenVisible(visibility)) {
            adViewController.resumeRefresh();
        } else {
            adViewController.pauseRefresh();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // For example, an ad arrives while the view is GONE, so isDataChanged is true; a later
        // setVisibility(VISIBLE) then calls loadInternalAdView with the stored data.
        if (visibility == VISIBLE && isDataChanged) {
            loadInternalAdView(adResData);
        }
    }

    protected abstract void loadInternalAdView(final AdResData adData);

    /**
     * 광고를 정상적으로 받았을 경우 Callback 함수가 실행됩니다.
     */
    protected void onAdLoad() {
        if (onAdListener != null) {
            onAdListener.onLoad();
        }
    }

    /**
     * Ad 가 없을 경우 Callback 함수가 실행됩니다.
     *
     * @param reasonCode 광고가 없는 경우 Error Code를 반환합니다.
     */
    protected void onNoAd(NoAdCode reasonCode) {
        if (onAdListener != null) {
            onAdListener.onNoAd(reasonCode);
        }
    }

    @Override
    public void onPageFinished(View v) {

    }

    /**
     * A page redirect inside the ad is reported to the listener as a click.
     */
    @Override
    public void onPageRedirect(View v, String url) {
        if (onAdListener != null) {
            onAdListener.onClick();
        }
    }

    @MotivInterface
    public void onResume() {

    }

    @MotivInterface
    public void onPause() {

    }

    /**
     * Destroys this AdView.
     * <p/>
     * Developers <b>must</b> call this method when they are done using the AdView to avoid leaking
     * resources.
     */
    @MotivInterface
    public void onDestroy() {
        // Unregisters the receiver, drops the child views, then releases and nulls the controller
        // so later loadAd and setter calls are no-ops.
        unregisterScreenStateBroadcastReceiver();
        removeAllViews();

        if (adViewController != null) {
            adViewController.release();
            adViewController = null;
        }
    }

    /**
     * Ad 를 요청합니다.
     */
    @MotivInterface
    public void loadAd() {
        if (adViewController != null) {
            adViewController.load();
        }
    }

    @MotivInterface
    public void setAdUnitId(final String adUnitId) {
        if (adViewController != null) {
            adViewController.setAdUnitId(adUnitId);
        }
    }

    @MotivInterface
    public void setLocation(final Location location) {
        if (adViewController != null) {
            adViewController.setLocation(location);
        }
    }

    @MotivInterface
    public void addKeyword(final String key, final String keywords) {
        if (adViewController != null) {
            adViewController.addKeyword(key, keywords);
        }
    }

    @MotivInterface
    public void setTestMode(final boolean isTest) {
        if (adViewController != null) {
            adViewController.setTestMode(isTest);
        }
    }

    @MotivInterface
    public void setCoppa(final boolean isCoppa) {
        if (adViewController != null) {
            adViewController.setCoppa(isCoppa);
        }
    }

    @MotivInterface
    public void setRewarded(final boolean rewarded) {
        if (adViewController != null) {
            adViewController.setRewarded(rewarded);
        }
    }

    @Override
    public boolean onClickInterceptor(View v, String curUrl) {
        if (onClickInterceptor != null) {
            return onClickInterceptor.onClickInterceptor(curUrl);
        }
        return false;
    }
}
