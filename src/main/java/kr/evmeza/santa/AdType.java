/*
 * Ad formats, each tied to an integer code, with a lookup that maps a code back to its constant.
 */
package kr.evmeza.santa;

public enum AdType {
    ADTYPE_UNKNOWN(0),
    ADTYPE_BANNER(1),
    ADTYPE_INTERSTITIAL(2),
    ADTYPE_NATIVE(3),
    ADTYPE_VIDEO(4)
    ;
    private final int code;

    AdType(int code) {
        this.code = code;
    }

    public AdType getAdType() {
        return this;
    }

    /**
     * Linear search over values(); an unmatched code such as 7 yields ADTYPE_UNKNOWN, never null.
     */
    public static AdType get(int code) {
        for (final AdType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return ADTYPE_UNKNOWN;
    }
}
