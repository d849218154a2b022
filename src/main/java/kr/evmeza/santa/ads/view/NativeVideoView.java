/*
 * Plays a VAST video ad from its on-disk file with ExoPlayer inside a black RelativeLayout, with a
 * sound toggle widget drawn above the video. setVastConfig resets the per-ad state, builds or
 * reuses the player and starts playback once at least 70% of the player view is on screen. A
 * scroll listener pauses and resumes on visibility changes. While playing, a 50 ms main-looper
 * runnable polls the position and fires due VAST trackers. The player listener and the lifecycle
 * methods report impression, pause, resume, completion and error to the VastVideoConfig. start,
 * onResume and onPause dereference the player and config, so they need setVastConfig first.
 */
package kr.evmeza.santa.ads.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

import kr.evmeza.santa.common.RepeatingHandlerRunnable;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.api.NetworkUtils;
import kr.evmeza.santa.network.service.TrackingService;
import kr.evmeza.santa.utils.Utils;
import kr.evmeza.santa.utils.VideoUtils;
import kr.evmeza.santa.vast.common.VastErrorCode;
import kr.evmeza.santa.vast.common.VastMacroHelper;
import kr.evmeza.santa.vast.config.VastVideoConfig;
import kr.evmeza.santa.vast.config.tracker.VastTracker;
import kr.evmeza.santa.vast.resource.VastVideoSoundWidget;


/**
 * This view handles the UI for playing back a video in our SDK.
 */
public class NativeVideoView extends RelativeLayout {

    private String TAG = NativeVideoView.class.getSimpleName();

    /**
     * Repeat interval in milliseconds passed to startRepeating, so progressDoWork polls the
     * playhead about 20 times a second.
     */
    private static final long VIDEO_PROGRESS_TIMER_CHECKER_DELAY = 50;
    private static final long VIDEO_COUNTDOWN_UPDATE_INTERVAL = 250;

    /**
     * Sentinel for seekerPositionOnPause meaning no pause has happened yet for this ad; start uses
     * it to send an impression instead of a resume.
     */
    protected static final int SEEKER_POSITION_NOT_INITIALIZED = -1;

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private Player.EventListener playerListener;

    protected VastVideoConfig vastVideoConfig;
    protected boolean isVideoFinishedPlaying;
    /**
     * Playhead in milliseconds saved by onPause. start seeks back to it only when it is above 0.
     */
    protected int seekerPositionOnPause;
    /**
     * Video length in milliseconds, set in onPrepare on STATE_READY. progressDoWork does nothing
     * while it is 0 or less.
     */
    protected int duration;

    // The video had an error during load or playback
    protected boolean videoError;

    @NonNull
    private RepeatingHandlerRunnable progressCheckerRunnable;

    @NonNull
    protected VastVideoSoundWidget vastVideoSoundWidget;

    /**
     * Last playback state seen by the listener, used to ignore repeated callbacks with the same
     * state. It is reset to 0 for each new ad.
     */
    private int prePlaybackState;

    /**
     * Delegates to the three-argument constructor, so it also throws ClassNotFoundException when
     * ExoPlayer is not available.
     */
    public NativeVideoView(Context context) throws ClassNotFoundException {
        this(context, null);
    }

    public NativeVideoView(Context context, AttributeSet attrs) throws ClassNotFoundException {
        this(context, attrs, 0);
    }

    public NativeVideoView(Context context, AttributeSet attrs, int defStyle) throws ClassNotFoundException {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() throws ClassNotFoundException {

        // Fails construction early when VideoUtils reports ExoPlayer missing, before any player or
        // view is built.
        if (!VideoUtils.isExoPlayerEnable()) {
            throw new ClassNotFoundException("Setting Error(Not Found ExoPlayer)");
        }

        setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(getContext());
        playerView.setId((int) Utils.generateUniqueId());
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        adViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 places the player under the sound widget, which is added later and so draws on
        // top.
        addView(playerView, 0, adViewLayout);

        vastVideoSoundWidget = new VastVideoSoundWidget(getContext());
        // Toggles the widget and stores the new setting through VideoUtils, so onPrepare applies
        // it to the next ad as well.
        vastVideoSoundWidget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vastVideoSoundWidget.toggleSound();

                // Before setVastConfig there is no player yet; onPrepare applies the setting.
                if (player != null) player.setVolume(vastVideoSoundWidget.isSound() ? 1.0f : 0.0f);
                VideoUtils.setVideoSound(getContext(), vastVideoSoundWidget.isSound());
            }
        });
        addView(vastVideoSoundWidget);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Runs progressDoWork on the main looper at each interval until stopRunnables is called.
        progressCheckerRunnable = new RepeatingHandlerRunnable(mainHandler) {
            @Override
            public void doWork() {
                progressDoWork();
            }
        };

        // Pause when the view scrolls out of sight and resume when it becomes visible again
        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            // Last visibility this listener acted on, so only changes trigger a resume or pause.
            // It starts false, so the first visible scroll can resume.
            boolean isVisibleRect = false;

            @Override
            public void onScrollChanged() {
                if (player == null) return;

                if (isVisibleRect()) {
                    if (!isVisibleRect) {
                        isVisibleRect = true;

                        // Resumes when playback is paused or already finished. onResume rewinds a
                        // finished video to 0 first.
                        if (!player.getPlayWhenReady() || isVideoFinishedPlaying) {
                            onResume();
                        }
                    }
                } else {
                    if (isVisibleRect) {
                        isVisibleRect = false;

                        if (player.getPlayWhenReady()) {
                            onPause();
                        }
                    }
                }
            }
        };
        getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    Rect clipRect = new Rect();
    /**
     * Percentage of the player view's area that must be on screen for isVisibleRect to return
     * true.
     */
    final int minPercentageViewed = 70;

    /**
     * Returns false if the player view is not VISIBLE or the view tree is not attached. Otherwise
     * it compares the clipped on-screen rectangle with the full view size. Example: a 1000x500
     * view with 1000x360 showing gives 100*360000 = 36,000,000 against 500000*70 = 35,000,000, so
     * the result is true.
     */
    public boolean isVisibleRect() {
        if (playerView.getVisibility() != VISIBLE || getRootView().getParent() == null) return false;

        // 투시영역체크
        if (!playerView.getGlobalVisibleRect(clipRect)) {
            MLog.e("playerView.getGlobalVisibleRect is null");
            return false;
        }

        // Widening to long keeps the area products, and the multiplication by 100 below, from
        // overflowing int on large views.
        long visibleViewArea = (long) clipRect.height() * (long) clipRect.width();
        long totalViewArea = (long) playerView.getHeight() * (long) playerView.getWidth();

        // A view not yet laid out has zero area. It is reported as not visible, which also avoids
        // comparing against an empty total.
        if (totalViewArea <= 0) {
            MLog.e("totalViewArea <= 0");
            return false;
        }

        boolean result = (100 * visibleViewArea) >= (totalViewArea * minPercentageViewed);

        MLog.e("isVisibleRect result " + result);

        return result;
    }

    /**
     * A null config is ignored, and a config without a disk path throws IllegalStateException. If
     * the view is not visible yet, one global-layout callback calls onResume, which checks
     * visibility again. The callback then removes itself, so only one such attempt is made.
     */
    public void setVastConfig(VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) return;

        MLog.e(TAG, "setVastConfig");

        if (vastVideoConfig.getDiskMediaFileUrl() == null) {
            throw new IllegalStateException("VastVideoConfig does not have a video disk path");
        }

        this.vastVideoConfig = vastVideoConfig;

        initPlayer();

        if (isVisibleRect()) {
            start();
        } else {
            playerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            onResume();
                            playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    /**
     * Clears the polling and the per-ad flags, creates the player only once, and loads the disk
     * file as a progressive source. It then prepares the player without playing and swaps in a
     * fresh listener bound to this ad.
     */
    private void initPlayer() {
        // Reset state variables across ads
        stopRunnables();
        prePlaybackState = 0;
        seekerPositionOnPause = SEEKER_POSITION_NOT_INITIALIZED;
        isVideoFinishedPlaying = false;
        videoError = false;

        if (player == null) {
            player = new SimpleExoPlayer.Builder(getContext()).build();
            playerView.setPlayer(player);
        }

        String userAgent = NetworkUtils.getUserAgent(getContext());
        Uri uri = Uri.parse(vastVideoConfig.getDiskMediaFileUrl());

        mediaSource = new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(getContext(), userAgent))
                .createMediaSource(MediaItem.fromUri(uri));
        if (mediaSource == null) return;

        player.setMediaSource(mediaSource);
        player.prepare();
        // The player buffers but waits; playback begins only when start sets playWhenReady to
        // true.
        player.setPlayWhenReady(false);

        // The player is reused, so the previous ad's listener is removed before a new one is added.
        if (playerListener != null) player.removeListener(playerListener);
        player.addListener(playerListener = new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.EventListener.super.onPlaybackStateChanged(playbackState);

                if (prePlaybackState == playbackState) return;

                prePlaybackState = playbackState;

                MLog.e(TAG, "onPlayerStateChanged => playbackState : " + playbackState);

                if (playbackState == Player.STATE_READY) {
                    // The duration comes from the player in milliseconds and is truncated to int.
                    onPrepare((int) player.getDuration());
                } else if (playbackState == Player.STATE_ENDED) {
                    onComplete();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                MLog.e(TAG, " onPlayerError : " + e.toString());

                // Polling stops and videoError is set, so a later STATE_ENDED will not report
                // completion.
                stopRunnables();
                videoError = true;

                vastVideoConfig.handleError(getContext(), VastErrorCode.GENERAL_LINEAR_AD_ERROR, getCurrentPosition());
            }
        });
    }

    /**
     * Records the length for progress tracking and applies the saved sound preference, full volume
     * or muted.
     */
    private void onPrepare(int length) {
        MLog.e(TAG, "onPrepare");

        duration = length;
        player.setVolume(VideoUtils.isVideoSound(getContext()) ? 1.0f : 0.0f);
    }

    /**
     * On the first call the position is -1: there is no seek, playback begins and an impression at
     * 0 is sent. After a pause at 4200 ms, the player seeks to 4200 and a resume at 4200 is sent.
     * For a finished video the player is not restarted, but the resume event is still sent.
     */
    public void start() {
        MLog.e(TAG, "start");

        startRunnables();

        if (seekerPositionOnPause > 0) {
            player.seekTo(seekerPositionOnPause);
        }

        if (!isVideoFinishedPlaying) {
            playerView.onResume();
            playerView.requestFocus();
            player.setPlayWhenReady(true);
        }

        if (seekerPositionOnPause == SEEKER_POSITION_NOT_INITIALIZED) {
            vastVideoConfig.handleImpression(getContext(), 0);
        } else {
            vastVideoConfig.handleResume(getContext(), seekerPositionOnPause);
        }
    }

    /**
     * Does nothing unless at least 70% of the view is visible. A finished video is rewound to 0
     * and unflagged first, so start replays it and reports a resume at 0.
     */
    public void onResume() {
        MLog.e(TAG, "onResume");

        if (!isVisibleRect()) return;

        if (isVideoFinishedPlaying) {
            seekerPositionOnPause = 0;
            player.seekTo(0);
            isVideoFinishedPlaying = false;
        }

        start();
    }

    /**
     * Saves the playhead for the next start. The pause event is skipped once the video has
     * finished, so only a mid-play pause is reported.
     */
    public void onPause() {
        MLog.e(TAG, "onPause");

        stopRunnables();

        seekerPositionOnPause = getCurrentPosition();
        playerView.onPause();
        player.setPlayWhenReady(false);

        if (!isVideoFinishedPlaying) {
            vastVideoConfig.handlePause(getContext(), seekerPositionOnPause);
        }
    }

    /**
     * Releases the player and nulls it. Afterwards start, onPause and onResume would have no
     * player; only a new setVastConfig builds another.
     */
    public void onDestroy() {
        MLog.e(TAG, "onDestroy");

        stopRunnables();
        playerView.setPlayer(null);
        player.release();
        player = null;
        mediaSource = null;
        getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    /**
     * Marks the video finished so later resumes replay it from 0. Completion is reported only when
     * there was no error and the config reports zero remaining progress trackers.
     */
    private void onComplete() {
        MLog.e(TAG, "onComplete");

        stopRunnables();

        isVideoFinishedPlaying = true;

        if (!videoError && vastVideoConfig.getRemainingProgressTrackerCount() == 0) {
            vastVideoConfig.handleComplete(getContext(), getCurrentPosition());
        }
    }

    private int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    public void startRunnables() {
        progressCheckerRunnable.startRepeating(VIDEO_PROGRESS_TIMER_CHECKER_DELAY);
    }

    protected void stopRunnables() {
        progressCheckerRunnable.stop();
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        final int orientation = getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Fetches the trackers the config reports as untriggered up to the current playhead. It
     * collects the URLs of TRACKING_URL trackers and marks each returned tracker tracked. It then
     * sends those URLs through TrackingService after filling macros with the network asset URL and
     * the playhead.
     */
    void progressDoWork() {
        int videoLength = duration;
        int currentTime = getCurrentPosition();

        if (videoLength > 0) {
            List<VastTracker> trackersToTrack =
                    vastVideoConfig.getUntriggeredTrackersBefore(currentTime, videoLength);

            if (!trackersToTrack.isEmpty()) {
                List<String> uris = new ArrayList<>();

                for (VastTracker tracker : trackersToTrack) {
                    if (tracker.getMessageType() == VastTracker.MessageType.TRACKING_URL) {
                        uris.add(tracker.getContent());
                    } else if (tracker.getMessageType() == VastTracker.MessageType.QUARTILE_EVENT) {
                    }

                    tracker.setTracked();
                }

                TrackingService.execute(getContext(),
                        new VastMacroHelper(uris)
                                .withAssetUri(vastVideoConfig.getNetworkMediaFileUrl())
                                .withContentPlayHead(currentTime)
                                .getUris());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
