package kr.evmeza.santa.utils;

import android.view.View;

public class Utils {
    /**
     * Unique for the life of the process, and usable as a view id.
     */
    public static long generateUniqueId() {
        // Ids come from the same counter View.generateViewId uses for views, so they never collide
        // with generated view ids.
        return View.generateViewId();
    }
}
