package kr.evmeza.santa.utils;

import android.content.Context;

public class VideoUtils {
    private static final String PREFERENCES = "kr.evmeza.santa.video";
    private static final String KEY_SOUND = "sound";

    /**
     * True when the app was built with ExoPlayer, which plays the SDK's videos.
     */
    public static boolean isExoPlayerEnable() {
        try {
            // Only a class lookup: no player is created here.
            Class.forName("com.google.android.exoplayer2.SimpleExoPlayer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The user's last sound choice is kept, so the next video starts with it.
     */
    public static void setVideoSound(Context context, boolean sound) {
        // apply writes in the background, so this call does not wait on disk.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_SOUND, sound).apply();
    }

    public static boolean isVideoSound(Context context) {
        // Without a stored choice this returns false.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_SOUND, false);
    }
}
