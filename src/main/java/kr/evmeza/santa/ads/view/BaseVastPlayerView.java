/*
 * Subclasses supply the actual video view, its position and its duration, while this class keeps
 * the playback state around them. setVastConfig must run before onCreate, which builds the video
 * view. onCreate then either adds the countdown and close widgets, when a controller listener is
 * set, or starts playback at once. While playing, a repeating runnable calls progressDoWork to
 * fire due trackers and advance the countdown. onPrepare and onComplete are the hooks for prepare
 * and completion, and broadcasts go out only when a broadcast identifier other than -1 was given.
 */
package kr.evmeza.santa.ads.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import kr.evmeza.santa.common.BaseBroadcastReceiver;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.common.RepeatingHandlerRunnable;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.service.TrackingService;
import kr.evmeza.santa.resource.CloseButtonWidget;
import kr.evmeza.santa.resource.RadialCountdownWidget;
import kr.evmeza.santa.utils.Dips;
import kr.evmeza.santa.vast.common.VastMacroHelper;
import kr.evmeza.santa.vast.config.VastVideoConfig;
import kr.evmeza.santa.vast.config.tracker.VastTracker;

/**
 * Plays a prepared VAST video, inline in a banner or full screen in VideoPlayerActivity, and
 * reports its progress trackers. Full screen it also shows the countdown to the close button and
 * broadcasts its show, click, fail and dismiss events to the ad that started it.
 */
public abstract class BaseVastPlayerView extends RelativeLayout {
    /**
     * Milliseconds between progress checks, passed to startRepeating.
     */
    private static final long VIDEO_PROGRESS_TIMER_CHECKER_DELAY = 50;

    /**
     * Implemented by the full-screen host; in this class only onFinish is called, from the close
     * button and from fatal errors.
     */
    public interface BaseVideoViewControllerListener {
        void onSetContentView(View view);

        void onSetRequestedOrientation(int requestedOrientation);

        void onFinish();

        void onStartActivityForResult(Class<? extends Activity> clazz, int requestCode, Bundle extras);
    }

    protected VastVideoConfig vastVideoConfig;
    /**
     * Stays -1 unless setVastConfig passes a position; onSaveInstanceState writes it to the
     * bundle.
     */
    protected int seekerPositionOnPause = -1;
    protected boolean isVideoFinishedPlaying;
    protected boolean isClosing;
    // The video had an error during load or playback
    protected boolean videoError;
    /**
     * Consumes every touch and, on ACTION_UP only, passes the click at the current playhead to the
     * config and broadcasts a full-screen click.
     */
    protected final View.OnTouchListener clickThroughListener;

    /**
     * While -1, broadcastAction sends nothing, which is the inline case.
     */
    private long broadcastIdentifier = -1;
    private BaseVideoViewControllerListener baseVideoViewControllerListener;
    private RadialCountdownWidget radialCountdownWidget;
    private CloseButtonWidget closeButtonWidget;
    /**
     * Set when there is no close delay, when the playhead reaches the delay, or in
     * makeVideoInteractable; backButtonEnabled returns it.
     */
    private boolean closeable;
    /**
     * Limits the show broadcast to one per view, even if onPrepare runs again.
     */
    private boolean shown;
    /**
     * Zero until onPrepare, and while zero progressDoWork fires no trackers.
     */
    private int duration;
    private final RepeatingHandlerRunnable progressCheckerRunnable;

    @SuppressLint("ClickableViewAccessibility")
    public BaseVastPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);

        clickThroughListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    vastVideoConfig.handleClick(getContext(), getCurrentPosition());
                    broadcastAction(Constants.ACTION_FULLSCREEN_CLICK);
                }
                return true;
            }
        };
        // The handler is on the main looper, so doWork, and the widgets it touches, always run on
        // the UI thread.
        progressCheckerRunnable = new RepeatingHandlerRunnable(new Handler(Looper.getMainLooper())) {
            @Override
            public void doWork() {
                progressDoWork();
            }
        };
    }

    /**
     * May throw IllegalStateException, which onCreate treats as a fatal video error.
     */
    abstract View createVideoView(@NonNull Context context, int initialVisibility);

    @NonNull
    abstract View getPlayerView();

    public abstract void onResume();

    public abstract void onPause();

    public abstract int getDuration();

    public abstract int getCurrentPosition();

    public void setBaseVideoViewControllerListener(BaseVideoViewControllerListener listener) {
        baseVideoViewControllerListener = listener;
    }

    public void setVastConfig(VastVideoConfig config, int seekerPositionOnPause, long broadcastIdentifier) {
        this.vastVideoConfig = config;
        this.seekerPositionOnPause = seekerPositionOnPause;
        this.broadcastIdentifier = broadcastIdentifier;
    }

    /**
     * Without a config it only logs; for the full-screen path the listener must also be set before
     * this call, since it decides whether close widgets are added.
     */
    public void onCreate() {
        if (vastVideoConfig == null) {
            MLog.e("There is no video to play.");
            return;
        }
        try {
            createVideoView(getContext(), View.VISIBLE);
        } catch (IllegalStateException e) {
            MLog.e(e.toString());
            videoError(true);
            return;
        }

        if (baseVideoViewControllerListener != null) {
            addCloseWidgets();
        } else {
            // An inline player gets no activity lifecycle, so it starts itself.
            onResume();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addCloseWidgets() {
        // Widget size and margin are given in dp and converted to pixels for this screen.
        int sideLength = Dips.dipsToIntPixels(45, getContext());
        int margin = Dips.dipsToIntPixels(8, getContext());
        radialCountdownWidget = new RadialCountdownWidget(getContext());
        closeButtonWidget = new CloseButtonWidget(getContext());
        closeButtonWidget.setOnTouchListenerToContent(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isClosing = true;
                    baseVideoViewControllerListener.onFinish();
                }
                return true;
            }
        });
        // Both widgets get identical top-right params, so they sit on top of each other and only
        // one is visible at a time.
        for (View widget : new View[]{radialCountdownWidget, closeButtonWidget}) {
            LayoutParams params = new LayoutParams(sideLength, sideLength);
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.setMargins(0, margin, margin, 0);
            addView(widget, params);
        }

        // A positive close delay hides the close button and starts the countdown; zero or less
        // makes the player closeable at once.
        if (vastVideoConfig.getCloseDelayMillis() > 0) {
            closeButtonWidget.setVisibility(View.GONE);
            radialCountdownWidget.calibrateAndMakeVisible(vastVideoConfig.getCloseDelayMillis());
        } else {
            radialCountdownWidget.setVisibility(View.GONE);
            closeable = true;
        }
    }

    void onPrepare(int durationMillis) {
        // The duration is recorded on every prepare, and progress trackers can't fire until it is
        // positive.
        duration = durationMillis;
        if (!shown) {
            shown = true;
            broadcastAction(Constants.ACTION_FULLSCREEN_SHOW);
        }
    }

    void onComplete() {
        // The runnable is stopped first so no later tick runs after completion.
        stopRunnables();
        isVideoFinishedPlaying = true;
        // The playhead is at the end now, so every progress point still due is reported first.
        progressDoWork();
        // Completion is reported only without an error and when no progress tracker is left
        // untriggered after that last pass.
        if (!videoError && vastVideoConfig.getRemainingProgressTrackerCount() == 0) {
            vastVideoConfig.handleComplete(getContext(), getCurrentPosition());
        }
        makeVideoInteractable();
    }

    /**
     * Runs every 50 ms while playing: requests each progress tracker whose point the playhead has
     * passed, and counts down to the close button.
     */
    void progressDoWork() {
        int currentPosition = getCurrentPosition();
        // Trackers are skipped until the duration is known, and the countdown below still runs.
        if (duration > 0) {
            List<String> uris = new ArrayList<>();
            // The URIs are gathered into one list and each tracker marked tracked before a single
            // TrackingService call sends them.
            for (VastTracker tracker : vastVideoConfig.getUntriggeredTrackersBefore(currentPosition, duration)) {
                uris.add(tracker.getContent());
                tracker.setTracked();
            }
            // Macros in the URIs are filled with the media file URL and the current playhead
            // before they are sent.
            TrackingService.execute(getContext(), new VastMacroHelper(uris)
                    .withAssetUri(vastVideoConfig.getNetworkMediaFileUrl())
                    .withContentPlayHead(currentPosition)
                    .getUris());
        }

        // The countdown widget exists only in full screen, and it is updated only until the player
        // becomes closeable.
        if (!closeable && radialCountdownWidget != null) {
            radialCountdownWidget.updateCountdownProgress(vastVideoConfig.getCloseDelayMillis(), currentPosition);
            // With a close delay of 5000 ms, the first tick with the playhead at 5000 or later
            // swaps the countdown for the close button.
            if (currentPosition >= vastVideoConfig.getCloseDelayMillis()) {
                makeVideoInteractable();
            }
        }
    }

    void startRunnables() {
        progressCheckerRunnable.startRepeating(VIDEO_PROGRESS_TIMER_CHECKER_DELAY);
    }

    void stopRunnables() {
        progressCheckerRunnable.stop();
    }

    void makeVideoInteractable() {
        closeable = true;
        // Both widgets are created together in addCloseWidgets, so checking one covers both;
        // inline players have neither and just become closeable.
        if (closeButtonWidget != null) {
            radialCountdownWidget.setVisibility(View.GONE);
            closeButtonWidget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An error that ends the video is reported as a failure and closes the player.
     */
    void videoError(boolean shouldFinish) {
        MLog.e(videoError ? "The video failed again." : "The video failed.");
        // With shouldFinish false only the log line runs and playback state is left as it is.
        if (shouldFinish) {
            broadcastAction(Constants.ACTION_FULLSCREEN_FAIL);
            isClosing = true;
            // An inline player has no listener, so for it only the broadcast and the isClosing
            // flag take effect.
            if (baseVideoViewControllerListener != null) baseVideoViewControllerListener.onFinish();
        }
    }

    public void onDestroy() {
        // Stopping first ensures no tick runs on a destroyed view; the dismiss broadcast follows
        // and goes out only when an ad id was set.
        stopRunnables();
        broadcastAction(Constants.ACTION_FULLSCREEN_DISMISS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An inline player follows no activity, so leaving its window ends it.
        if (baseVideoViewControllerListener == null) onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only the config and seekerPositionOnPause are saved, not getCurrentPosition(), so a
        // restore starts from the last stored pause position.
        outState.putSerializable("resumed_vast_config", vastVideoConfig);
        outState.putInt("current_position", seekerPositionOnPause);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean backButtonEnabled() {
        return closeable;
    }

    public void onBackPressed() {
        // Only marks the player as closing; it finishes nothing itself.
        isClosing = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MLog.d("Activity result " + resultCode + " for request " + requestCode);
    }

    private void broadcastAction(String action) {
        // An inline player belongs to no full-screen ad, so it has nobody to tell.
        if (broadcastIdentifier != -1) {
            BaseBroadcastReceiver.broadcastAction(getContext(), broadcastIdentifier, action);
        }
    }
}
