package kr.evmeza.santa.resource;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;

public class CloseButtonDrawable extends BaseWidgetDrawable {
    private final Paint closeButtonPaint;

    @NonNull
    private final Paint circlePaint = new Paint();

    public CloseButtonDrawable() {
        // The default stroke width is 8 pixels.
        this(8.0F);
    }

    public CloseButtonDrawable(float strokeWidth) {
        circlePaint.setColor(Color.BLACK);
        // 192 of 255 gives a mostly opaque dark backing circle.
        circlePaint.setAlpha(192);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        closeButtonPaint = new Paint();
        closeButtonPaint.setColor(Color.WHITE);
        closeButtonPaint.setStrokeWidth(strokeWidth);
        closeButtonPaint.setStrokeCap(DrawableConstants.RadialCountdown.STROKE_CAP);
    }

    public void draw(Canvas canvas) {
        // We want our x button to have some padding inside of this view. This is specified as a
        // proportion that can be adjusted in the lines below.
        // ex. padding 1/6 would mean that the x is 2/3 the length of this view
        final int w = getBounds().width();
        final int h = getBounds().height();
        final int padding = w * 3 / 4;

        final int cX = getBounds().centerX();
        final int cY = getBounds().centerY();

        // The centre coordinates are used as the radius. They equal half the size only when the
        // bounds start at 0,0; bounds 0,0-100,80 give a radius of 40.
        final int radius = Math.min(cX, cY);
        canvas.drawCircle(cX, cY, radius, circlePaint);

        // Draw the X itself
        canvas.drawLine(0 + padding, h - padding, w - padding, 0 + padding,
                closeButtonPaint);
        // The second stroke runs the other diagonal, completing the X.
        canvas.drawLine(0 + padding, 0 + padding, w - padding, h - padding,
                closeButtonPaint);
    }
}
