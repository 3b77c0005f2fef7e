/*
 * Draws a horizontal progress bar: a fill drawable whose width follows a 0–1 percentage of the
 * bounds, an optional cross-fading background behind it, and a text label at the fill's end.
 * setPercent, setBackground and bounds changes all go through draw(Rect), which only recomputes
 * the child drawables' bounds from barPercent, barReflect and barBackgroundPadding. draw(Canvas)
 * then paints using those stored bounds. The label sits inside the fill when it fits and just past
 * its right end otherwise.
 */
package com.syrolia.ui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.syrolia.chengchebao.R;

public final class Bar extends Drawable {

    private Paint textPaint;
    private Drawable barOutside;
    private TransitionDrawable barReflect;
    /**
     * Starts empty, so the label measures zero wide until setTextString is called.
     */
    private String textString = "";
    // 0-1f
    private float barPercent;
    private Context context;
    private int barColor;
    /**
     * Inset of the fill from the left edge; it stays zero until setBackground(true) loads it from
     * resources.
     */
    private int barBackgroundPadding;

    public Bar(Context context) {
        this.context = context;
        barOutside = this.context.getResources().getDrawable(
                R.drawable.bar_good_big);
        barOutside.setBounds(0, 0, barOutside.getMinimumWidth(),
                barOutside.getMinimumHeight());
        barReflect = null;
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(2, 1, 1, Color.DKGRAY);
        barColor = this.context.getResources().getColor(R.color.green_light);
    }

    public final void setTextString(String str) {
        this.textString = str;
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Recomputes the fill and background positions for the new bounds; setPercent also calls
        // this directly to reuse that path.
        draw(bounds);
    }

    private void draw(Rect bounds) {
        if (barReflect != null) {
            // With a background, the fill starts inset by the padding and its width scales the
            // padded width; e.g. bounds left 0, width 300, padding 10 and percent 0.5 give left 10
            // and right max(minWidth, 140). Height is capped at the minimum height and
            // bottom-aligned.
            barOutside.setBounds(
                    bounds.left + barBackgroundPadding,
                    bounds.bottom
                            - Math.min(bounds.height(),
                                    barOutside.getMinimumHeight()), bounds.left
                            + (int) Math.max(barOutside.getMinimumWidth(),
                                    (bounds.width() - barBackgroundPadding * 2)
                                            * barPercent), bounds.bottom);
            barReflect.setBounds(bounds.left, bounds.bottom
                    - Math.min(bounds.height(), barReflect.getMinimumHeight()),
                    bounds.right, bounds.bottom);
        } else {
            // Without a background the fill scales the whole width, and Math.max keeps it at least
            // its minimum width, so a percent of 0 or below still draws it.
            barOutside
                    .setBounds(
                            bounds.left,
                            bounds.bottom
                                    - Math.min(bounds.height(),
                                            barOutside.getMinimumHeight()),
                            bounds.left
                                    + (int) Math.max(
                                            barOutside.getMinimumWidth(),
                                            bounds.width() * barPercent),
                            bounds.bottom);
        }
    }

    public final void setPercent(float percent) {
        // Only the upper end is clamped; a negative value passes through to the minimum-width
        // Math.max in draw(Rect).
        barPercent = Math.min(percent, 1);
        onBoundsChange(getBounds());
    }

    public final void setBackground(boolean bg) {
        // Only the first call with true loads the background; later calls, and false, leave things
        // as they are.
        if (bg && barReflect == null) {
            barReflect = (TransitionDrawable) context.getResources()
                    .getDrawable(R.drawable.bar_background);
            barBackgroundPadding = context.getResources()
                    .getDimensionPixelOffset(R.dimen.bar_background_padding);
            barReflect.setCrossFadeEnabled(true);
            draw(getBounds());
        }
    }

    public final void drawReflect() {

        // barReflect exists only after setBackground(true), so that must be called first; this
        // fades over 500 ms.
        barReflect.startTransition(500);
    }

    public final void eraseReflect() {

        barReflect.reverseTransition(500);
    }

    public final void setTextSize(float partTextSize) {
        textPaint.setTextSize(partTextSize);
        invalidateSelf();
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawColor(0);
        if (barReflect != null) {
            barReflect.draw(canvas);
        }
        barOutside.draw(canvas);
        Rect fillBounds = barOutside.getBounds();
        // The label goes outside when its width plus 15 px reaches the fill width; e.g. a 60 px
        // fill and 50 px text give 65 >= 60, so it is drawn 10 px right of the fill.
        if ((float) 1.5 * 10 + textPaint.measureText(textString) >= fillBounds
                .width()) {
            // text color
            int count = 0;
            int[] states = this.getState();
            // Only whether state_pressed appears matters: black text when not pressed, white when
            // pressed.
            for (int i = 0; i < states.length; i++) {
                if (states[i] == android.R.attr.state_pressed) {
                    count++;
                }
            }
            if (0 == count) {
                textPaint.setColor(context.getResources().getColor(R.color.black));
            } else {
                textPaint.setColor(Color.WHITE);
            }

            textPaint.clearShadowLayer();
            canvas.drawText(textString, fillBounds.right + 10,
                    (fillBounds.top + fillBounds.bottom) / (float) 2, textPaint);
        } else {
            textPaint.setColor(Color.WHITE);
            // Inside the fill, white text with an upward shadow is right-aligned 10 px before the
            // fill's end; this also resets the colour and shadow the outside branch changed.
            textPaint.setShadowLayer(1, 0, -1, Color.DKGRAY);
            canvas.drawText(textString,
                    fillBounds.right - textPaint.measureText(textString) - 10,
                    (fillBounds.top + fillBounds.bottom) / (float) 2.0, textPaint);
        }
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public final void setAlpha(int alpha) {

    }

    @Override
    public final void setColorFilter(ColorFilter cf) {

    }

}
