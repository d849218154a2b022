/*
 * Treats only VISIBLE as on screen, so INVISIBLE and GONE count the same.
 */
package kr.evmeza.santa.utils;

import android.view.View;

public class ViewUtils {
    public static boolean isScreenVisible(int visibility) {
        return visibility == View.VISIBLE;
    }

    public static boolean hasScreenVisibilityChanged(int oldVisibility, int newVisibility) {
        // True only when a change crosses between visible and not visible; for example, INVISIBLE
        // to GONE returns false.
        return isScreenVisible(oldVisibility) != isScreenVisible(newVisibility);
    }
}
