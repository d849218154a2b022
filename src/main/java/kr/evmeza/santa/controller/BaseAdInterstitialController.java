/*
 * Drives the chrome of a fullscreen interstitial activity. It reads the ad data and broadcast
 * identifier from the launching intent, builds a black root FrameLayout, and stacks a countdown
 * ring and a close button in its top-end corner. When the ad has a close timer, the close button
 * starts hidden. A CountdownRunnable on the main looper, started by onResume and stopped by
 * onPause, advances elapsedTimeMillis in 250 ms steps through updateCountdown, and
 * makeVideoInteractable then swaps the ring for the close button. onCreate must run before
 * setCloseButton, since both widgets are added to rootLayout, and dismissal is broadcast on
 * destroy.
 */
package kr.evmeza.santa.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.common.CreativeOrientation;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.resource.CloseButtonWidget;
import kr.evmeza.santa.resource.CountdownRunnable;
import kr.evmeza.santa.resource.RadialCountdownWidget;
import kr.evmeza.santa.utils.Dips;
import kr.evmeza.santa.utils.DeviceUtils;

/**
 * Base details:
 * - Show close button and countdown progress circle
 */

public class BaseAdInterstitialController {
    /**
     * Used both as the repeat period handed to the countdown runnable and as the amount added to
     * elapsedTimeMillis per tick, so elapsed time follows real time only while the two stay equal.
     */
    private static final long REWARDED_COUNTDOWN_UPDATE_INTERVAL = 250L;
    protected Activity activity;

    protected FrameLayout rootLayout;
    @NonNull
    protected RadialCountdownWidget radialCountdownWidget;
    @NonNull
    private CloseButtonWidget closeButtonWidget;

    /**
     * Compared directly with elapsedTimeMillis, so it must be in the same millisecond unit; it
     * stays 0 when the ad has no timer.
     */
    protected int showCloseButtonDelay;
    /**
     * Becomes true once the close button is visible; it enables the back button and stops
     * shouldBeInteractable from reporting true again.
     */
    protected boolean showCloseButtonEventFired;

    /**
     * Starts at zero and is not reset here, so a countdown paused and resumed through onPause and
     * onResume continues from where it stopped.
     */
    private int elapsedTimeMillis;
    protected AdResData adResData;

    @NonNull private CountdownRunnable countdownRunnable;

    /**
     * -1 marks that the intent carried no identifier, in which case broadcastAction only logs an
     * error.
     */
    protected long broadcastIdentifier = -1;

    public BaseAdInterstitialController(Activity activity) {
        this.activity = activity;
        showCloseButtonDelay = 0;
    }

    // Lifecycle related
    public void onCreate() {
        // The null check must precede requestWindowFeature, which in turn has to run before the
        // activity sets its content view.
        if (activity == null) {
            return;
        }
        
        // Hide the title bar and show the ad fullscreen
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        adResData = (AdResData) activity.getIntent().getSerializableExtra(Constants.EXTRA_DATA);
        broadcastIdentifier = activity.getIntent().getLongExtra(Constants.EXTRA_BROADCAST_IDENTIFIER, -1);
        // Without ad data the activity closes before the orientation lock and before rootLayout is
        // created, so rootLayout stays null.
        if (adResData == null){
            activity.finish();
            return;
        }
        // Locks the screen to the orientation named in the ad response, converted through
        // CreativeOrientation.fromHeader.
        DeviceUtils.lockOrientation(activity, CreativeOrientation.fromHeader(adResData.getOrientation()));
        rootLayout = new FrameLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);
    }

    // Lifecycle related
    public void onDestroy() {
        // Stops the countdown, then announces the dismissal as ACTION_INTERSTITIAL_DISMISS.
        stopRunnables();
        broadcastAction(Constants.ACTION_INTERSTITIAL_DISMISS);
    }

    // Lifecycle related
    public void onResume() {
        startRunnables();
    }

    // Lifecycle related
    public void onPause() {
        stopRunnables();
    }

    /**
     * A positive instlTimer selects the countdown path. The delay itself is read from adResData,
     * and the ring is shown and calibrated to that delay. A CountdownRunnable is built on the main
     * looper but not started; startRunnables does that. The close button is then added hidden.
     * Otherwise the close button shows at once and the back button is enabled. Example: instlTimer
     * 0 takes the else branch and leaves countdownRunnable null, so starting and stopping do
     * nothing.
     */
    protected void setCloseButton(int instlTimer){
        if(instlTimer > 0){
            showCloseButtonDelay = adResData.getInstlTimer();
            addRadialCountdownWidget(activity, View.VISIBLE);
            int delayCloseTime = adResData.getInstlTimer();
            radialCountdownWidget.calibrateAndMakeVisible(delayCloseTime);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            countdownRunnable = new CountdownRunnable(this, mainHandler);
            addCloseButtonWidget(activity, View.GONE);
        }
        else{
            addCloseButtonWidget(activity, View.VISIBLE);
            showCloseButtonEventFired = true;
        }
    }

    /**
     * The ring is a 45 dp square at the top-end corner with 8 dp top and end margins, the same
     * spot the close button takes.
     */
    private void addRadialCountdownWidget(@NonNull final Context context,
                                                        final int initialVisibility) {
        radialCountdownWidget = new RadialCountdownWidget(context);
        int sideLength = Dips.dipsToIntPixels(45, context);
        int countdownWidgetMargin = Dips.dipsToIntPixels(8, context);
        int countdownWidgetRightMargin = Dips.dipsToIntPixels(8, context);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(sideLength, sideLength);
        layout.gravity = Gravity.END;

        layout.setMargins(0, countdownWidgetMargin, countdownWidgetRightMargin, 0);
        radialCountdownWidget.setLayoutParams(layout);
        radialCountdownWidget.setVisibility(initialVisibility);

        rootLayout.addView(radialCountdownWidget);
    }

    protected void addCloseButtonWidget(@NonNull final Context context,
                                        final int initialVisibility) {
        closeButtonWidget = new CloseButtonWidget(context);
        int sideLength = Dips.dipsToIntPixels(45, context);
        int closeButtonMargin = Dips.dipsToIntPixels(8, context);
        int closeButtonRightMargin = Dips.dipsToIntPixels(8, context);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(sideLength, sideLength);
        layout.gravity = Gravity.END;

        layout.setMargins(0, closeButtonMargin, closeButtonRightMargin, 0);
        closeButtonWidget.setLayoutParams(layout);
        closeButtonWidget.setVisibility(initialVisibility);

        // Added after the ring, so within the FrameLayout it draws above the ring when both are
        // visible.
        rootLayout.addView(closeButtonWidget);

        closeButtonWidget.setOnTouchListenerToContent(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed, including ACTION_DOWN, which keeps the rest of the
                // gesture coming to this listener; only the release finishes the activity.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                activity.finish();
                return true;
            }
        });
    }

    private boolean shouldAllowClickThrough() {
        return showCloseButtonEventFired;
    }

    /**
     * Does nothing until setCloseButton has created a runnable, which happens only when the ad has
     * a timer.
     */
    public void startRunnables() {
        if (countdownRunnable != null) countdownRunnable.startRepeating(REWARDED_COUNTDOWN_UPDATE_INTERVAL);
    }

    protected void stopRunnables() {
        if (countdownRunnable != null) countdownRunnable.stop();
    }

    /**
     * Draws progress with the elapsed value from before this tick, then adds one interval; it
     * needs the ring, which only the timer path of setCloseButton creates.
     */
    public void updateCountdown() {
        radialCountdownWidget.updateCountdownProgress(showCloseButtonDelay, elapsedTimeMillis);
        elapsedTimeMillis += REWARDED_COUNTDOWN_UPDATE_INTERVAL;
    }

    /**
     * Needs both widgets, so it applies only after the timer path of setCloseButton has run.
     */
    public void makeVideoInteractable() {
        showCloseButtonEventFired = true;

        radialCountdownWidget.setVisibility(View.GONE);
        closeButtonWidget.setVisibility(View.VISIBLE);
    }

    /**
     * True once the delay has elapsed and the button is not yet shown. Example: with a delay of
     * 1000, the result turns true after the fourth updateCountdown call (250, 500, 750, 1000).
     */
    public boolean shouldBeInteractable() {
        return !showCloseButtonEventFired
                && elapsedTimeMillis >= showCloseButtonDelay;
    }

    public boolean backButtonEnabled() {
        return showCloseButtonEventFired;
    }

    /**
     * Sends through the application context with the launch identifier as an extra; with the -1
     * sentinel nothing is sent.
     */
    protected void broadcastAction(final String action) {
        if (activity == null) {
            return;
        }

        if (broadcastIdentifier != -1) {
            Intent intent = new Intent(action);
            intent.putExtra(Constants.EXTRA_BROADCAST_IDENTIFIER, broadcastIdentifier);
            activity.getApplicationContext().sendBroadcast(intent);
        } else {
            MLog.e("Tried to broadcast a video event without a broadcast identifier to send to.");
        }
    }
}
