/*
 * Draws a simple chart into its bounds: optional x and y axis lines, the points as a polyline when
 * lineType is LINE, an x title and a rotated y title. yTitleSize and xTitleSize double as margins,
 * putting the y axis yTitleSize px from the left and the x axis xTitleSize px above the bottom.
 * Point values are fractions capped at 1 and scaled to the height. setPoints and setLineType only
 * store state until draw runs, and the two page-count methods use the current bounds to say how
 * many items fit across.
 */
package com.syrolia.ui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.syrolia.chengchebao.R;

import java.util.List;

public final class Line extends Drawable {

    private Paint barPaint;
    private Paint linePaint;
    private Paint barReflectPaint;
    private Paint axisPaint;
    private String xtitle, ytitle;
    private Paint xTextPaint, yTextPaint;
    private List<Float> points;
    int pointInterval;
    boolean showXAxis, showYAxis;
    // title size of x and y
    private int xTitleSize, yTitleSize;
    /**
     * Chart styles for lineType; only LINE makes draw() plot the points.
     */
    public final static int LINE = 0;
    public final static int BAR = 1;
    private int lineType = BAR;
    /**
     * Radius for the CornerPathEffect that rounds joins in the line, bar and axis paths.
     */
    private final float chart_corner_size;
    /**
     * Horizontal step in px between plotted points, also used by the page-count methods.
     */
    int padding = 2;

    public Line(Context context, boolean showXAxis, String xtitle,
            int xTitleSize, boolean showYAxis, String ytitle, int yTitleSize,
            int linecolor, int pointInterval, int lineType) {
        chart_corner_size = context.getResources().getDimensionPixelSize(
                R.dimen.results_chart_corner_size);
        this.lineType = lineType;
        this.xtitle = xtitle;
        this.ytitle = ytitle;
        this.pointInterval = pointInterval;
        this.showXAxis = showXAxis;
        this.showYAxis = showYAxis;
        this.xTitleSize = xTitleSize;
        this.yTitleSize = yTitleSize;
        // line paint
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(linecolor);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeCap(Cap.ROUND);
        linePaint.setStrokeWidth(3);
        linePaint.setShadowLayer(2, 1, 1,
                context.getResources().getColor(R.color.orange_light));
        linePaint.setAlpha(200);
        linePaint.setPathEffect(new CornerPathEffect(chart_corner_size));
        // bar paint
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setColor(linecolor);
        barPaint.setStyle(Style.FILL);
        barPaint.setStrokeWidth(6);
        barPaint.setShadowLayer(2, 1, 1,
                context.getResources().getColor(R.color.orange_light));
        barPaint.setAlpha(200);
        barPaint.setPathEffect(new CornerPathEffect(chart_corner_size));
        // reflect
        barReflectPaint = new Paint();
        // Vertical gradient from opaque red to transparent red, repeating every 10 px.
        Shader mShader = new LinearGradient(0, 0, 0, 10, Color.RED, 0x00FF0000,
                android.graphics.Shader.TileMode.REPEAT);
        barReflectPaint.setShader(mShader);
        barReflectPaint.setColor(linecolor);
        // axis
        axisPaint = new Paint();
        axisPaint.setStyle(Style.STROKE);
        axisPaint.setStrokeCap(Cap.BUTT);
        axisPaint.setStrokeWidth(1);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeCap(Cap.ROUND);
        axisPaint.setShadowLayer(2, 1, 1,
                context.getResources().getColor(R.color.orange_light));
        axisPaint.setAlpha(200);
        axisPaint.setPathEffect(new CornerPathEffect(chart_corner_size));
        // title
        xTextPaint = new Paint();
        xTextPaint.setAntiAlias(true);
        xTextPaint.setFakeBoldText(true);
        xTextPaint.setTextSize(xTitleSize);
        yTextPaint = new Paint();
        yTextPaint.setTextSize(yTitleSize);
    }

    public void setPoints(List<Float> points) {
        this.points = points;
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    @Override
    public final void draw(Canvas canvas) {

        // The y axis and the first point sit at x = yTitleSize, leaving that much room for the y
        // title.
        int startX = yTitleSize;
        // draw pass x axis and y axis
        Path path = new Path();
        if (showYAxis) {
            // The y axis runs from y 0 down to the x axis line, xTitleSize px above the bottom.
            path.moveTo(startX, 0);
            path.lineTo(startX, getBounds().bottom - xTitleSize);
        }

        if (showXAxis) {
            path.moveTo(startX, getBounds().bottom - xTitleSize);
            // The x axis starts at startX and spans the bounds width, ending at width +
            // yTitleSize.
            path.lineTo(getBounds().width() + startX, getBounds().bottom
                    - xTitleSize);
        }
        canvas.drawPath(path, axisPaint);

        // draw line
        if (lineType == LINE && points != null && points.size() > 0) {
            Path linePath = new Path();
            // Each y is (bottom - xTitleSize - 2) minus (height - 20) times the value capped at 1;
            // e.g. bottom 200, height 200, xTitleSize 20 and value 0.5 give 178 - 90 = 88.
            linePath.moveTo(
                    startX,
                    (getBounds().bottom - xTitleSize - 2)
                            - (getBounds().height() - 20)
                            * (points.get(0) > 1 ? 1 : points.get(0)));
            for (int i = 1; i < points.size(); i++) {
                // With padding 2, point i lands at startX + 4 + 4i, so the first step is 8 px and
                // later steps 4 px.
                linePath.lineTo(startX + (padding * 2) + (padding * i * 2),
                        (getBounds().bottom - xTitleSize - 2)
                                - (getBounds().height() - 20)
                                * (points.get(i) > 1 ? 1 : points.get(i)));
            }
            canvas.drawPath(linePath, linePaint);
        }
        // draw text
        if (xtitle != null) {
            // The x title is centred on half the bounds width, with its baseline on the x axis
            // line.
            canvas.drawText(xtitle,
                    (getBounds().width()) / 2 - yTextPaint.measureText(xtitle)
                            / 2, getBounds().bottom - xTitleSize, xTextPaint);
        }
        // save/restore keeps the y title's rotation from affecting later drawing on this canvas.
        canvas.save();
        if (ytitle != null) {
            // Rotates 90 degrees about (50, 0) so the y title reads vertically.
            canvas.rotate(90, 50, 0);
            canvas.drawText(ytitle, 50, 50, yTextPaint);
        }
        canvas.restore();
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

    public int getOnePageBarNumber() {
        // Items that fit after the y title margin, each pointInterval + padding wide; e.g. width
        // 320, yTitleSize 20 and pointInterval 10 give 300 / 12 = 25 by integer division.
        return (getBounds().width() - yTitleSize) / (pointInterval + padding);
    }

    public int getOnePageLineNumber() {
        // Points that fit at padding px each; width 320 and yTitleSize 20 give 300 / 2 = 150.
        return (getBounds().width() - yTitleSize) / padding;
    }

}
