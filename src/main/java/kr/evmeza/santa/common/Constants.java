/*
 * Shared keys, broadcast actions and result codes for the ad library.
 */
package kr.evmeza.santa.common;

public class Constants {
    /**
     * Intent extra and broadcast keys used to pass ad data between components.
     */
    public static final String BROADCAST_IDENTIFIER_KEY = "broadcastIdentifier";
    public static final String EXTRA_BROADCAST_IDENTIFIER = "Identifier";

    public static final String EXTRA_DATA = "data";

    public static final String EXTRA_NATIVE_DATA = "ndata";
    public static final String EXTRA_NATIVE_BINDER = "nbinder";

    /**
     * Action strings for interstitial and fullscreen events. AdInterstitialController broadcasts
     * the show action when its page finishes loading and the click action on a redirect.
     */
    public static final String ACTION_INTERSTITIAL_SHOW = "kr.evmeza.snata.interstitial.show";
    public static final String ACTION_INTERSTITIAL_DISMISS = "kr.evmeza.snata.interstitial.dismiss";
    public static final String ACTION_INTERSTITIAL_CLICK = "kr.evmeza.snata.interstitial.click";
    public static final String ACTION_INTERSTITIAL_FAIL = "kr.evmeza.snata.interstitial.fail";
    public static final String ACTION_VIDEO_COMPLETE = "kr.evmeza.snata.video.complete";
    public static final String ACTION_FULLSCREEN_FAIL = "kr.evmeza.snata.fullscreen.fail";
    public static final String ACTION_FULLSCREEN_SHOW = "kr.evmeza.snata.fullscreen.show";
    public static final String ACTION_FULLSCREEN_DISMISS = "kr.evmeza.snata.fullscreen.dismiss";
    public static final String ACTION_FULLSCREEN_CLICK = "kr.evmeza.snata.fullscreen.click";

    public static final String CREATIVE_ORIENTATION_KEY = "kr_evmeza_santa_orientation";

    /**
     * These are compared against HTTP response codes. A 200 is a normal answer, and
     * BaseAdController reports a 204 as no fill before it reads the body.
     */
    public static final int RESULT_OK = 200;
    public static final int RESULT_NO_ADS = 204;
}
