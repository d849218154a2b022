package kr.evmeza.santa.common;

import androidx.annotation.Nullable;

/**
 * The orientation that a full-screen creative asks for in the response's "o" field.
 */
public enum CreativeOrientation {
    PORTRAIT, LANDSCAPE, DEVICE;

    /**
     * "p" is portrait and "l" landscape, in either case; anything else, null included, is DEVICE.
     */
    public static CreativeOrientation fromHeader(@Nullable String orientation) {
        // Calling equalsIgnoreCase on the literal keeps a null header from throwing.
        if ("l".equalsIgnoreCase(orientation)) {
            return LANDSCAPE;
        }
        if ("p".equalsIgnoreCase(orientation)) {
            return PORTRAIT;
        }
        return DEVICE;
    }
}
