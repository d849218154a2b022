/*
 * Every message passes through the two-argument methods, which check BuildConfig.DEBUG, so release
 * builds log nothing; the one-argument forms use the fixed tag.
 */
package kr.evmeza.santa.log;

import android.util.Log;

import kr.evmeza.santa.ads.BuildConfig;

/**
 * The SDK's log, written to logcat only in debug builds.
 */
public class MLog {
    private static final String TAG = "SantaAds";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.d(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.e(tag, msg);
    }
}
