/*
 * Converts dips to pixels by multiplying by the display density of the given context.
 */
package kr.evmeza.santa.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to screen pixels.
 */
public class Dips {
    public static float dipsToFloatPixels(float dips, Context context) {
        // For example, 3 dips at density 2.75 gives 8.25 px.
        return dips * context.getResources().getDisplayMetrics().density;
    }

    public static int dipsToIntPixels(float dips, Context context) {
        // Rounds to the nearest pixel, so 8.25 gives 8 and 8.5 gives 9.
        return Math.round(dipsToFloatPixels(dips, context));
    }

    /**
     * Returns the same result as dipsToIntPixels.
     */
    public static int asIntPixels(float dips, Context context) {
        return dipsToIntPixels(dips, context);
    }
}
