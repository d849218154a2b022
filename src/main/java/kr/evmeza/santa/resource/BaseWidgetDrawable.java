package kr.evmeza.santa.resource;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Base of the SDK's widget drawables, which paint themselves with their own paints.
 */
public abstract class BaseWidgetDrawable extends Drawable {
    private int alpha = 255;
    private ColorFilter colorFilter;

    /**
     * Draws text centred in the drawable's bounds; textRect receives the text's measured bounds.
     */
    protected void drawTextWithinBounds(Canvas canvas, Paint textPaint, Rect textRect, String text) {
        // Only fills textRect for the caller; the drawing below is placed by the paint's metrics,
        // not by these bounds.
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        // The baseline sits half the ascent-to-descent height below centre, minus the descent, so
        // the glyphs straddle centerY. For ascent -12 and descent 4 the offset is 8 - 4 = 4 px.
        float baselineOffset = (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent();
        canvas.drawText(text, getBounds().centerX(), getBounds().centerY() + baselineOffset, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    /**
     * Always reported as translucent, whatever alpha has been set.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
