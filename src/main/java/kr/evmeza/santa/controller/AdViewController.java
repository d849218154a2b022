package kr.evmeza.santa.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.evmeza.santa.ads.view.AdView;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.api.NetworkUtils;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.utils.Dips;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A banner controller that reloads on a timer, with the delay growing exponentially and capped at
 * ten minutes.
 */
public class AdViewController extends BaseAdController {
    private static final int MAX_REFRESH_TIME_MILLISECONDS = 10 * 60 * 1000;

    /**
     * The factor by which the refresh delay grows when automatically retrying ad requests.
     */
    private static final double BACKOFF_FACTOR = 1.5;

    /**
     * Holds a pointer to the container for the ad.
     */
    private final AdView adView;

    /**
     * Whether load() has been called with network connectivity at least once.
     */
    private boolean adWasLoaded;

    /**
     * Determines whether or not the automatic refresh is enabled.
     */
    private boolean autoRefreshEnabled = true;

    /**
     * Used to hold autoRefreshEnabled while refresh is paused.
     */
    private boolean previousAutoRefreshSetting = true;

    /**
     * Used to determine when the next automatic refresh occurs after an ad request.
     */
    private int backoffPower = 1;

    /**
     * Handler used to queue up the next automatic refresh.
     */
    protected final Handler handler;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Runnables
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final Runnable refreshRunnable;

    public AdViewController(@NonNull Context context, @Nullable AdView adView,
                            @NonNull ControllerCallbackListener callbackListener) {
        super(context, callbackListener);
        this.adView = adView;
        this.handler = new Handler(Looper.getMainLooper());
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                load();
            }
        };
    }

    @Override
    public void onResponse(@NonNull Call<AdResData> call, Response<AdResData> response) {
        super.onResponse(call, response);

        // The server gives the refresh time in seconds. It is converted to milliseconds and
        // written back, for example 30 becomes 30000. A missing or zero value leaves the previous
        // interval in place.
        if (adResData != null && adResData.getRefreshTime() > 0 && adResData.getResultCode() == Constants.RESULT_OK) {
            int refreshTime = adResData.getRefreshTime();
            refreshTimeMillis =
                    (refreshTime > 0 ? refreshTime
                            * 1000
                            : 0);
            adResData.setRefreshTime(refreshTimeMillis);
        }

        // The ad request was not successful; increase the backoff power. A successful one resets
        // it.
        if (autoRefreshEnabled && refreshTimeMillis > 0 && response.code() != Constants.RESULT_OK) {
            this.backoffPower++;
        } else if (response.code() == Constants.RESULT_OK) {
            this.backoffPower = 1;
        }

        // The refresh is rescheduled after every response, success or not.
        startRefreshRunnable();
    }

    @Override
    public void load() {
        // With no network the load is skipped, but a refresh is still scheduled, so loading is
        // retried later.
        if (!NetworkUtils.isConnected(context)) {
            MLog.d("Can't load an ad because there is no network connectivity.");
            startRefreshRunnable();
            return;
        }
        // Set the adWasLoaded flag to true. This flag is used to determine whether or not
        // the automatic refreshing logic should be triggered when its value is changed or a new
        // ad is loaded.
        this.adWasLoaded = true;

        super.load();
    }

    public void release() {
        setAutoRefreshEnabled(false);
        cancelRefresh();
    }

    private void cancelRefresh() {
        this.handler.removeCallbacks(refreshRunnable);
    }

    private void startRefreshRunnable() {
        cancelRefresh();

        // If autoRefreshEnabled has been set to false or the refresh interval is not
        // set to a valid time period then we should not restart the refresh Runnable with
        // delayed execution, canceling it is sufficient in these cases.
        if (!autoRefreshEnabled || this.refreshTimeMillis <= 0) {
            return;
        }

        // The cast truncates the power before multiplying. With backoffPower 1 the factor is 1.5,
        // which becomes 1. At power 2 it is 2.25, which becomes 2. For example, 30000ms at power 3
        // becomes 30000 × 3 = 90000ms. The result is then capped at 600000ms.
        long delay = this.refreshTimeMillis * (long) Math.pow(BACKOFF_FACTOR, this.backoffPower);
        delay = Math.min(MAX_REFRESH_TIME_MILLISECONDS, delay);

        this.handler.postDelayed(this.refreshRunnable, Math.min(MAX_REFRESH_TIME_MILLISECONDS, delay));
    }

    /**
     * Pauses auto-refresh, keeping the current setting for resumeRefresh().
     */
    public void pauseRefresh() {
        // The current setting is saved so resumeRefresh can restore it. Calling pause twice saves
        // false and loses the earlier value.
        previousAutoRefreshSetting = autoRefreshEnabled;
        setAutoRefreshEnabled(false);
    }

    public void resumeRefresh() {
        setAutoRefreshEnabled(previousAutoRefreshSetting);
    }

    /**
     * To set status of auto-refresh
     *
     * @param enabled set auto refresh true|false
     */
    private void setAutoRefreshEnabled(boolean enabled) {
        // A change is only logged after a load has happened.
        boolean autoRefreshSettingChanged = adWasLoaded && (autoRefreshEnabled != enabled);
        if (autoRefreshSettingChanged) {
            String message = (enabled ? "enabled" : "disabled");
            MLog.d("Refresh " + message + " for ad unit (" + adUnitId + ").");
        }

        autoRefreshEnabled = enabled;

        // autoRefreshEnabled flag is true, and the adWasLoaded flag is true then we should set a
        // refresh runnable.
        if (adWasLoaded && autoRefreshEnabled) {
            startRefreshRunnable();
        } else if (!autoRefreshEnabled) {
            // otherwise, if the autoRefreshEnabled flag is false, the adWasLoaded flag could be true
            // or false. If it's true, we cancel the refresh runnable to ensure no ad is loaded, in
            // the case that an ad is currently queued to load. If it's false, we don't need to do
            // anything.
            cancelRefresh();
        }
    }

    /**
     * Disables auto-refresh, also for later resumeRefresh() calls.
     */
    public void autoRefreshDisable() {
        // The saved value is cleared too, so a later resumeRefresh keeps refresh off.
        previousAutoRefreshSetting = false;
        setAutoRefreshEnabled(false);
    }

    public void setAdContentView(final View view, final AdResData adResData) {
        // The view swap is posted to the main looper, so this method can be called from any
        // thread.
        handler.post(
                () -> {
                    if (adView == null) {
                        return;
                    }
                    adView.removeAllViews();
                    adView.addView(view, getAdLayoutParams(adResData.getWidth(), adResData.getHeight()));
                });
    }

    private FrameLayout.LayoutParams getAdLayoutParams(int width, int height) {
        // Sizes from the server are in dips. A width or height of zero or less falls back to
        // wrap_content.
        if (width > 0 && height > 0) {
            // Convert the width and height that the server gives us from dips to pixels.
            int scaledWidthInPixels = Dips.asIntPixels(width, context);
            int scaledHeightInPixels = Dips.asIntPixels(height, context);
            return new FrameLayout.LayoutParams(scaledWidthInPixels, scaledHeightInPixels, Gravity.CENTER);
        }
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }
}
