/*
 * Shows a countdown as an image view whose private drawable paints three layers: a dark disc, a
 * white ring that shrinks clockwise from twelve o'clock as time runs out, and the whole seconds
 * left in the middle. The owner calls calibrateAndMakeVisible once with the total, then
 * updateCountdownProgress with the elapsed time. Each call recomputes the drawable's fraction and
 * label and invalidates it, so the next draw shows them.
 */
package kr.evmeza.santa.resource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import kr.evmeza.santa.utils.Dips;

/**
 * The countdown before a full-screen ad can be closed: a ring that empties and the seconds left.
 */
public class RadialCountdownWidget extends ImageView {
    private final RadialCountdownDrawable drawable;

    public RadialCountdownWidget(Context context) {
        super(context);
        drawable = new RadialCountdownDrawable(context);
        setImageDrawable(drawable);
    }

    /**
     * Starts from zero elapsed, so the ring is full and the label shows the total rounded up to
     * whole seconds; for example, 5000 ms shows 5.
     */
    public void calibrateAndMakeVisible(int initialCountdownMillis) {
        drawable.setProgress(initialCountdownMillis, 0);
        setVisibility(View.VISIBLE);
    }

    public void updateCountdownProgress(int initialCountdownMillis, int currentProgressMillis) {
        // Elapsed time is capped at the total, so the time left never goes negative; for example,
        // a total of 5000 with 5300 elapsed gives 0 left, an empty ring and the label 0.
        drawable.setProgress(initialCountdownMillis, Math.min(currentProgressMillis, initialCountdownMillis));
    }

    private static class RadialCountdownDrawable extends BaseWidgetDrawable {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect textRect = new Rect();
        private final RectF arcRect = new RectF();
        /**
         * The ring starts full and the label empty until setProgress is first called.
         */
        private float remainingFraction = 1f;
        private String secondsLeft = "";

        RadialCountdownDrawable(Context context) {
            circlePaint.setColor(DrawableConstants.RadialCountdown.BACKGROUND_COLOR);
            circlePaint.setAlpha(DrawableConstants.RadialCountdown.BACKGROUND_ALPHA);
            progressPaint.setColor(DrawableConstants.RadialCountdown.PROGRESS_COLOR);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(DrawableConstants.RadialCountdown.STROKE_CAP);
            float strokeWidth = Dips.dipsToFloatPixels(DrawableConstants.RadialCountdown.STROKE_WIDTH_DIPS, context);
            progressPaint.setStrokeWidth(strokeWidth);
            textPaint.setColor(DrawableConstants.RadialCountdown.PROGRESS_COLOR);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(Dips.dipsToFloatPixels(DrawableConstants.RadialCountdown.TEXT_SIZE_DIPS, context));
        }

        void setProgress(int initialMillis, int currentMillis) {
            int remainingMillis = initialMillis - currentMillis;
            // A total of zero or less draws an empty ring instead of dividing by zero; for
            // example, a total of 5000 with 1200 elapsed leaves 3800 / 5000 = 0.76 of the ring.
            remainingFraction = initialMillis > 0 ? (float) remainingMillis / initialMillis : 0f;
            // Whole seconds, rounded up: 1 ms left still shows 1.
            secondsLeft = String.valueOf((remainingMillis + 999) / 1000);
            // invalidateSelf asks the host view to redraw, so the widget itself never has to call
            // invalidate.
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The arc rectangle is inset by the stroke width on each side, so the ring's stroke,
            // which is centred on the path, stays inside the bounds.
            float inset = progressPaint.getStrokeWidth();
            arcRect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            // The disc's radius is half the shorter side of the bounds, so it always fits within
            // them.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, circlePaint);
            // Minus 90 degrees is twelve o'clock, and the sweep is the share of 360 still left;
            // for example, 0.76 gives 273.6 degrees. Passing false draws an open arc rather than a
            // pie wedge.
            canvas.drawArc(arcRect, -90f, 360f * remainingFraction, false, progressPaint);
            drawTextWithinBounds(canvas, textPaint, textRect, secondsLeft);
        }
    }
}
