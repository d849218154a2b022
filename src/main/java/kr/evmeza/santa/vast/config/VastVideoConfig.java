/*
 * Carries everything the player needs for one VAST video and fires its trackers. VastManager fills
 * it through addTracker and the setters. The handle methods then fill macros through
 * VastMacroHelper and pass the urls to TrackingService, and impression and complete go out at most
 * once per instance. Progress trackers are kept as VastTracker objects holding a fraction of the
 * video, which getUntriggeredTrackersBefore compares against the playhead. The whole instance is
 * serialized, so its once-only flags travel with it.
 */
package kr.evmeza.santa.vast.config;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kr.evmeza.santa.controller.AdClick;
import kr.evmeza.santa.network.service.TrackingService;
import kr.evmeza.santa.vast.common.VastErrorCode;
import kr.evmeza.santa.vast.common.VastMacroHelper;
import kr.evmeza.santa.vast.config.tracker.VastTracker;

/**
 * One prepared VAST video: its media, click-through and trackers, and the delay before it may be
 * closed. It travels whole in an Intent and in saved state.
 */
public class VastVideoConfig implements Serializable {
    /**
     * This is the remote url of the chosen mp4, and it also fills [ASSETURI] in every tracker this
     * config sends.
     */
    private String networkMediaFileUrl;
    /**
     * Holds a file url for the cached copy, which VastManager sets before the config is delivered.
     */
    private String diskMediaFileUrl;
    private String clickThroughUrl;
    /**
     * Stays 0 until it is set, which lets the ad be closed at once.
     */
    private int closeDelayMillis;

    private final ArrayList<String> impressionTrackers = new ArrayList<>();
    private final ArrayList<String> errorTrackers = new ArrayList<>();
    private final ArrayList<String> clickTrackers = new ArrayList<>();
    private final ArrayList<String> pauseTrackers = new ArrayList<>();
    private final ArrayList<String> resumeTrackers = new ArrayList<>();
    private final ArrayList<String> completeTrackers = new ArrayList<>();
    /**
     * Holds start and the quartile events with the fraction of the video at which each is due;
     * completion is tracked separately.
     */
    private final ArrayList<VastTracker> progressTrackers = new ArrayList<>();

    /**
     * These flags make impression and complete fire at most once per instance, and since they are
     * ordinary fields, they are serialized with it.
     */
    private boolean impressionTracked;
    private boolean completeTracked;

    /**
     * Files the url under its VAST event name; unknown events are dropped.
     */
    public void addTracker(String event, String url) {
        // A string switch throws a NullPointerException on a null event. creativeView is filed
        // with impressions, so both fire together in handleImpression.
        switch (event) {
            case "impression":
            case "creativeView":
                impressionTrackers.add(url);
                break;
            case "error":
                errorTrackers.add(url);
                break;
            case "click":
                clickTrackers.add(url);
                break;
            case "pause":
                pauseTrackers.add(url);
                break;
            case "resume":
                resumeTrackers.add(url);
                break;
            case "complete":
                completeTrackers.add(url);
                break;
            case "start":
                // start sits at fraction 0, so it is due at any position of zero or more.
                progressTrackers.add(new VastTracker(VastTracker.MessageType.TRACKING_URL, url, 0f));
                break;
            case "firstQuartile":
                progressTrackers.add(new VastTracker(VastTracker.MessageType.TRACKING_URL, url, 0.25f));
                break;
            case "midpoint":
                progressTrackers.add(new VastTracker(VastTracker.MessageType.TRACKING_URL, url, 0.5f));
                break;
            case "thirdQuartile":
                progressTrackers.add(new VastTracker(VastTracker.MessageType.TRACKING_URL, url, 0.75f));
                break;
            default:
                break;
        }
    }

    public String getNetworkMediaFileUrl() {
        return networkMediaFileUrl;
    }

    public void setNetworkMediaFileUrl(String networkMediaFileUrl) {
        this.networkMediaFileUrl = networkMediaFileUrl;
    }

    public String getDiskMediaFileUrl() {
        return diskMediaFileUrl;
    }

    public void setDiskMediaFileUrl(String diskMediaFileUrl) {
        this.diskMediaFileUrl = diskMediaFileUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    /**
     * The interstitial's close delay in ms; 0 lets the ad be closed at once.
     */
    public void setIsRewardedVideo(int closeDelayMillis) {
        this.closeDelayMillis = closeDelayMillis;
    }

    public int getCloseDelayMillis() {
        return closeDelayMillis;
    }

    public void handleImpression(Context context, int contentPlayHead) {
        // The flag is set before sending, so a second call, even with another playhead, sends
        // nothing.
        if (!impressionTracked) {
            impressionTracked = true;
            track(context, impressionTrackers, contentPlayHead, null);
        }
    }

    public void handlePause(Context context, int contentPlayHead) {
        // Pause and resume have no guard and send again on every call.
        track(context, pauseTrackers, contentPlayHead, null);
    }

    public void handleResume(Context context, int contentPlayHead) {
        track(context, resumeTrackers, contentPlayHead, null);
    }

    public void handleComplete(Context context, int contentPlayHead) {
        if (!completeTracked) {
            completeTracked = true;
            track(context, completeTrackers, contentPlayHead, null);
        }
    }

    public void handleError(Context context, VastErrorCode errorCode, int contentPlayHead) {
        // The error code fills [ERRORCODE]; with a null code, that macro stays in the urls.
        track(context, errorTrackers, contentPlayHead, errorCode);
    }

    /**
     * Opens the ClickThrough; the click trackers go out only when it was opened.
     */
    public void handleClick(Context context, int contentPlayHead) {
        // The click trackers' macros are filled now with the click's playhead and no error code,
        // before AdClick decides whether to send them.
        new AdClick(clickThroughUrl, macros(clickTrackers, contentPlayHead, null)).processClick(context);
    }

    /**
     * The progress trackers not yet tracked whose point the playhead has reached.
     */
    public List<VastTracker> getUntriggeredTrackersBefore(int currentPositionMillis, int videoLengthMillis) {
        List<VastTracker> due = new ArrayList<>();
        for (VastTracker tracker : progressTrackers) {
            // For example, with a video of 20000 ms at position 10000, start, firstQuartile (due
            // at 5000) and midpoint (due at 10000) are returned if still untracked. Nothing here
            // marks them tracked, so they come back on every call until they are.
            if (!tracker.isTracked() && currentPositionMillis >= tracker.getProgressFraction() * videoLengthMillis) {
                due.add(tracker);
            }
        }
        return due;
    }

    /**
     * Counts the progress trackers not yet tracked; the count reaches 0 once all have fired.
     */
    public int getRemainingProgressTrackerCount() {
        int remaining = 0;
        for (VastTracker tracker : progressTrackers) {
            if (!tracker.isTracked()) remaining++;
        }
        return remaining;
    }

    private void track(Context context, List<String> urls, int contentPlayHead, VastErrorCode errorCode) {
        // All urls for one event go to TrackingService in a single call.
        TrackingService.execute(context, macros(urls, contentPlayHead, errorCode));
    }

    private List<String> macros(List<String> urls, int contentPlayHead, VastErrorCode errorCode) {
        // Each call builds a fresh helper, so macro values from one event never carry over into
        // another.
        return new VastMacroHelper(urls)
                .withAssetUri(networkMediaFileUrl)
                .withContentPlayHead(contentPlayHead)
                .withErrorCode(errorCode)
                .getUris();
    }
}
