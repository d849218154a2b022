package kr.evmeza.santa.vast.config.tracker;

import java.io.Serializable;

/**
 * A progress tracker of a VAST ad: a url to request once the playhead reaches its share of the
 * video (start at 0, the quartiles at 0.25, 0.5 and 0.75).
 */
public class VastTracker implements Serializable {
    public enum MessageType {
        TRACKING_URL, QUARTILE_EVENT
    }

    private final MessageType messageType;
    private final String content;
    private final float progressFraction;
    /**
     * Starts false and setTracked only ever sets it, so once a tracker is marked it stays marked;
     * nothing in this class clears it.
     */
    private boolean tracked;

    public VastTracker(MessageType messageType, String content, float progressFraction) {
        this.messageType = messageType;
        this.content = content;
        this.progressFraction = progressFraction;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public float getProgressFraction() {
        return progressFraction;
    }

    public boolean isTracked() {
        return tracked;
    }

    public void setTracked() {
        tracked = true;
    }
}
