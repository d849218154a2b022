/*
 * Plays a VAST video ad from its file on disk through an ExoPlayer instance shown in a PlayerView
 * that fills this layout. The base class asks createVideoView for the view. That method builds the
 * player on first use, loads the disk file, starts playback and sends ready, ended and error
 * events to the base hooks onPrepare, onComplete and videoError. onPause and onResume use the
 * shared seekerPositionOnPause to restore the position and report pause, resume or impression
 * tracking. getDuration and getCurrentPosition read the player, so they need a player that
 * createVideoView has built and onDestroy has not yet released.
 */
package kr.evmeza.santa.ads.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import kr.evmeza.santa.network.api.NetworkUtils;
import kr.evmeza.santa.utils.Utils;
import kr.evmeza.santa.vast.common.VastErrorCode;

public class ExoVastPlayerView extends BaseVastPlayerView {

    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private Player.EventListener playerListener;
    /**
     * Field initializers run after the superclass constructor, so getContext() is already set when
     * this PlayerView is built.
     */
    private PlayerView playerView = new PlayerView(getContext());

    public ExoVastPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public ExoVastPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoVastPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        playerView.setId((int) Utils.generateUniqueId());
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        final RelativeLayout.LayoutParams adViewLayout =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        adViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 places the video beneath any other child of this layout, so overlays draw on top
        // of it.
        addView(playerView, 0, adViewLayout);
        playerView.requestFocus();
    }

    @Override
    View createVideoView(@NonNull final Context context, final int initialVisibility) {
        // Only a local copy of the media is played; a config without a disk path is rejected
        // before any player is built.
        if (vastVideoConfig.getDiskMediaFileUrl() == null) {
            throw new IllegalStateException("VastVideoConfig does not have a video disk path");
        }
        // The player is built once and reused by later calls, which swap in a new media source.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            playerView.setPlayer(player);
        }

        String userAgent = NetworkUtils.getUserAgent(getContext());
        Uri uri = Uri.parse(vastVideoConfig.getDiskMediaFileUrl());
        mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getContext(), userAgent))
                .createMediaSource(MediaItem.fromUri(uri));
        if (mediaSource == null) return null;

        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
        // The previous call's listener is removed, so a reused player reports each event once.
        if (playerListener != null) player.removeListener(playerListener);
        player.addListener(playerListener = new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                Player.EventListener.super.onPlaybackStateChanged(state);

                if (state == Player.STATE_READY) {
                    // The duration is passed in milliseconds, cast to int. STATE_READY can be
                    // reached again after buffering or seeking, so onPrepare may run more than
                    // once.
                    onPrepare((int) player.getDuration());
                } else if (state == Player.STATE_ENDED) {
                    onComplete();
                }
            }

            public void onPlayerError(ExoPlaybackException error) {
                // On an error the progress runnables stop, the view is made interactive, the error
                // flag is set and a general linear error is reported with the position at failure.
                stopRunnables();
                makeVideoInteractable();

                videoError(false);
                videoError = true;
                vastVideoConfig.handleError(getContext(), VastErrorCode.GENERAL_LINEAR_AD_ERROR, getCurrentPosition());
            }
        });

        playerView.setOnTouchListener(clickThroughListener);
        playerView.setVisibility(initialVisibility);

        return playerView;
    }

    @Override
    @NonNull
    View getPlayerView() {
        return playerView;
    }

    @Override
    public void onResume() {
        startRunnables();
        // The saved position is -1 until the first pause, so the first resume reports the
        // impression at 0 and later resumes report a resume. For example, pausing at 4200 ms leads
        // to seekTo(4200) and handleResume(4200). A saved 0 skips the seek but still reports a
        // resume.
        if (seekerPositionOnPause > 0) {
            this.player.seekTo(seekerPositionOnPause);
        }
        if (!isVideoFinishedPlaying) {
            playerView.onResume();
        }

        if (seekerPositionOnPause == -1) {
            vastVideoConfig.handleImpression(getContext(), 0);
        } else {
            vastVideoConfig.handleResume(getContext(), seekerPositionOnPause);
        }
    }

    @Override
    public void onPause() {
        stopRunnables();
        // The position is read before playerView.onPause() so the value saved is the one playback
        // stopped at.
        seekerPositionOnPause = getCurrentPosition();
        playerView.onPause();
        // No pause is reported once the video has finished or while the ad is closing.
        if (!isVideoFinishedPlaying && !isClosing) {
            vastVideoConfig.handlePause(getContext(), seekerPositionOnPause);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is detached from the player first. The early return covers a player that was
        // never built or was already released.
        playerView.setPlayer(null);
        if (player == null) return;

        player.release();

        player = null;
        mediaSource = null;
    }

    @Override
    public int getDuration() {
        return (int) player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

}
