/*
 * Reasons reported when an ad can't be loaded or shown, each pairing a numeric code with a
 * message. Callers read them through the two getters, and views pass the constants to onNoAd.
 */
package kr.evmeza.santa;

public enum NoAdCode {
    /**
     * NONE carries code 0 and an empty message, while the failure constants use codes from 9010
     * upward.
     */
    NONE(0, ""),
    CANCEL(9010, "네트워크 요청 취소"),
    NETWORK_EXCEPTION(9020, "네트워크 요청에 실패하였습니다."),
    NETWORK_DISCONNECTED(9030, "연결된 네트워크가 없습니다."),
    /**
     * NETWORK_RESPONSE and WARMING_UP share code 9040, so getErrorCode alone can't tell them
     * apart. Only the constant itself does.
     */
    NETWORK_RESPONSE(9040, ""),
    WARMING_UP(9040, "현재 광고가 준비중에 있습니다."),
    NO_FILL(9050, "광고가 없습니다."),
    BAD_HEADER_DATA(9060, "네이티브 데이터가 올바르지 않습니다."),
    BAD_BODY(9070, "Error response body is invalid."),
    INLINE_LOAD_ERROR(9080, "Error loading INLINE ad."),
    FULLSCREEN_LOAD_ERROR(9090, "Error loading FULLSCREEN ad."),
    INLINE_SHOW_ERROR(9110, "Error showing INLINE ad."),
    FULLSCREEN_SHOW_ERROR(9120, "Error showing FULLSCREEN ad."),
    VIDEO_CACHE_ERROR(9130, "Error creating a cache to store downloaded videos."),
    VIDEO_DOWNLOAD_ERROR(9140, "Error downloading video."),
    VIDEO_EXO_IMPORT_ERROR(9150, "Error video - ExoPlayer Class not found."),
    VIDEO_ACTIVITY_ERROR(9160, "Error video - VideoPlayerActivity Class not found."),
    VIDEO_MANAGER_ERROR(9170, "Error video - VastManager Class not found."),
    VIDEO_CACHE_SERVICE_ERROR(9180, "Error video - CacheService Class not found."),
    NATIVE_VIDEO_VIEW_ERROR(9190, "Error video - NativeVideoView Class not found."),
    ;

    private String message;
    private int code;

    NoAdCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() { return this.code; }

    public String getErrorMessage() { return this.message; }
}
