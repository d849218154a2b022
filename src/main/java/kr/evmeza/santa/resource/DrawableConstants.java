/*
 * Holds the fixed paint settings for the SDK's drawn widgets, grouped per widget.
 * RadialCountdownDrawable reads its colours, alpha, stroke cap and dip sizes from RadialCountdown,
 * and CtaButton holds fill, outline, text alignment and typeface choices.
 */
package kr.evmeza.santa.resource;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class DrawableConstants {
    public static class RadialCountdown {
        public static final Paint.Cap STROKE_CAP = Paint.Cap.ROUND;
        public static final int BACKGROUND_COLOR = Color.BLACK;
        /**
         * Paint alpha runs from 0 to 255, so 192 leaves the dark disc about three quarters opaque,
         * with the content behind it faintly visible.
         */
        public static final int BACKGROUND_ALPHA = 192;
        public static final int PROGRESS_COLOR = Color.WHITE;
        /**
         * These sizes are in dips and are turned into pixels by Dips when the paints are set up.
         */
        public static final float STROKE_WIDTH_DIPS = 3f;
        public static final float TEXT_SIZE_DIPS = 16f;
    }

    public static class CtaButton {
        public static final Paint.Style BACKGROUND_STYLE = Paint.Style.FILL;
        public static final Paint.Style OUTLINE_STYLE = Paint.Style.STROKE;
        public static final Paint.Align TEXT_ALIGN = Paint.Align.CENTER;
        public static final Typeface TEXT_TYPEFACE = Typeface.create("Helvetica", Typeface.BOLD);
    }
}
