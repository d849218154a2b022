/*
 * Lists the native ad asset kinds, each paired with a lowercase key that toString returns.
 */
package kr.evmeza.santa.ads.view;

public enum  NativeAsset {
    TITLE("title"),
    ICON("icon"),
    MAINIMAGE("main"),
    VIDEO("video"),
    DESC("desc"),
    CTATEXT("ctatext"),
    RATING("rating");

    private final String text;

    NativeAsset(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
