package kr.evmeza.santa.vast.common;

/**
 * VAST error codes, sent in the [ERRORCODE] macro of the Error trackers.
 */
public enum VastErrorCode {
    /**
     * Sent as text in place of [ERRORCODE].
     */
    GENERAL_LINEAR_AD_ERROR("400");

    private final String errorCode;

    VastErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
