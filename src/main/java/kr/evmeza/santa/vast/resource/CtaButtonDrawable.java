/*
 * Draws a rounded call-to-action button with a faint black fill, a faint white 2dp outline and a
 * white 15dp label. The label starts as "Learn More". The paints are built once in the
 * constructor. On each draw the current bounds are copied into a reused RectF, the fill and
 * outline are painted, and the text is handed to the inherited drawTextWithinBounds helper.
 * setCtaText swaps the label and calls invalidateSelf so the drawable is redrawn.
 */
package kr.evmeza.santa.vast.resource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import kr.evmeza.santa.resource.BaseWidgetDrawable;
import kr.evmeza.santa.resource.DrawableConstants;
import kr.evmeza.santa.utils.Dips;

public class CtaButtonDrawable extends BaseWidgetDrawable {
    private final int buttonCornerRadius;
    @NonNull
    private final Paint backgroundPaint;
    @NonNull
    private final Paint outlinePaint;
    @NonNull
    private final Paint textPaint;
    @NonNull
    private final Rect textRect;
    @NonNull
    private final RectF buttonRect;
    @NonNull
    private String ctaText;

    public CtaButtonDrawable(@NonNull Context context) {
        int buttonStrokeWidth = Dips.dipsToIntPixels(2, context);
        float textSizePx = Dips.dipsToFloatPixels(15, context);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        // An alpha of 51 out of 255 gives about 20% opacity. It must come after setColor, because
        // setColor replaces the alpha along with the RGB.
        backgroundPaint.setAlpha(51);
        backgroundPaint.setStyle(DrawableConstants.CtaButton.BACKGROUND_STYLE);
        backgroundPaint.setAntiAlias(true);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAlpha(51);
        outlinePaint.setStyle(DrawableConstants.CtaButton.OUTLINE_STYLE);
        outlinePaint.setStrokeWidth(buttonStrokeWidth);
        outlinePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(DrawableConstants.CtaButton.TEXT_ALIGN);
        textPaint.setTypeface(DrawableConstants.CtaButton.TEXT_TYPEFACE);
        textPaint.setTextSize(textSizePx);
        textPaint.setAntiAlias(true);

        textRect = new Rect();
        ctaText = "Learn More";
        buttonRect = new RectF();
        buttonCornerRadius = Dips.dipsToIntPixels(6, context);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are re-read on every draw because they can change between draws. The same RectF
        // is reused so drawing allocates nothing.
        buttonRect.set(getBounds());
        canvas.drawRoundRect(buttonRect, buttonCornerRadius, buttonCornerRadius, backgroundPaint);
        // The outline is painted after the fill so the stroke lies on top of the background edge.
        canvas.drawRoundRect(buttonRect, buttonCornerRadius, buttonCornerRadius, outlinePaint);

        // textRect is a reused scratch rectangle that goes to the inherited helper along with the
        // label.
        drawTextWithinBounds(canvas, textPaint, textRect, ctaText);
    }

    public void setCtaText(@NonNull final String ctaText) {
        this.ctaText = ctaText;
        invalidateSelf();
    }

    @Deprecated
    public String getCtaText() {
        return ctaText;
    }
}
