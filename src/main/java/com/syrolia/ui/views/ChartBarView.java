/*
 * Wraps a Bar drawable in a View so it can sit in a layout: the constructor reads the ChartBarView
 * XML attributes and hands them to the Bar, layout sizes the Bar to the padded area, and onDraw
 * paints it. The view registers itself as the Bar's callback, so redraw and scheduling requests
 * from the drawable come back through invalidateDrawable, scheduleDrawable and unscheduleDrawable.
 * The public methods forward to the Bar.
 */
package com.syrolia.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.drawables.Bar;

/**
 * 自定义柱状图View
 * 
 */
public class ChartBarView extends View implements Drawable.Callback {

	/**
	 * Created once in the constructor and never replaced, so the other methods use it without a
	 * null check.
	 */
	private Bar barview;

	/**
	 * 自定义柱状图View，其输入参数显示文字，文字大小，以及初始读数百分比
	 * 
	 * @param context
	 * @param attrs
	 *            <declare-styleable name="ChartBarView">
	 *            <attr name="showText" format="string" /> 底部显示标签
	 *            <attr name="textSize" format="dimension" /> 底部显示尺寸
	 *            <attr name="percent" format="float" /> 显示值比例
	 *            <attr name="showReflect" format="boolean" /> 是否显示背影
	 *            </declare-styleable>
	 */
	public ChartBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Get our styled attributes
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.ChartBarView);
		final String text = styledAttrs.getString(R.styleable.ChartBarView_showText);
		// When the attribute is absent the default 18 is returned as is, meaning 18 pixels rather
		// than 18 dp.
		final float textSize = styledAttrs.getDimension(
				R.styleable.ChartBarView_textSize, 18);
		final float percent = styledAttrs.getFloat(
				R.styleable.ChartBarView_percent, 0.5f);
        final boolean showReflect = styledAttrs.getBoolean(R.styleable.ChartBarView_showReflect,
                                                           false);
		// All values are copied into locals first because the TypedArray must not be read after
		// recycle.
		styledAttrs.recycle();
		barview = new Bar(context);
		// Registers this view so the drawable's invalidateSelf and scheduleSelf calls are routed
		// to the callback methods below.
		barview.setCallback(this);
		// initialize the view's percentage, text and text-size
		barview.setPercent(percent);
		barview.setTextString(text);
		barview.setTextSize(textSize);
		//设置背影显示
		barview.setBackground(showReflect);
	}

	/**
	 * 绘制背影
	 */
	public final void drawReflect() {
		barview.drawReflect();
		//重绘
		this.invalidate();
	}

	/**
	 * set the percentage completed
	 * 
	 * @param percent
	 *            the fraction the bar should indicate
	 */
	public final void percent(float percent) {
		barview.setPercent(percent);
	}

	/**
	 * 刷新视图的标签
	 * 
	 * @param str
	 */
	public final void setTextString(String str) {
		barview.setTextString(str);
	}
	/**
	 * 去除背影
	 */
	public final void eraseReflect(){
		barview.eraseReflect();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Copies the view's current state set into the Bar each time that state changes.
		barview.setState(getDrawableState());
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(0);
		barview.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Bounds are reset only when the layout changed; a 200x100 view with 10 px padding on
			// every side gives bounds (10,10)-(190,90).
			barview.setBounds(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());
		}
	}

	@Override
	public void scheduleDrawable(Drawable drawable, Runnable what, long when) {
		this.getHandler().postAtTime(what, drawable, when);
	}

	@Override
	public void unscheduleDrawable(Drawable drawable, Runnable what) {
		this.getHandler().removeCallbacks(what, drawable);
	}
}
