/*
 * Shows a line or bar chart by wrapping a Line drawable: the constructor reads the ChartLineView
 * XML attributes into fields, builds the Line from them once, and onDraw paints it into the padded
 * bounds set during layout. Data arrives through setPoints and is forwarded to the Line, and the
 * page-size queries are answered by it. The getters and setters only touch this view's own fields.
 */
package com.syrolia.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.drawables.Line;

import java.util.List;

/**
 * 曲线图
 * 
 */
public class ChartLineView extends View implements Drawable.Callback {

	/**
	 * Built once from the attribute values; later changes to the fields below are not passed on to
	 * it.
	 */
	private Line lineView;
	String xtitle;
	int xtitleSize;
	String ytitle;
	int ytitleSize;
	int fillColor;
	int wdith;
	boolean isbar;
	boolean showXAxis;
	boolean showYAxis;

	/**
	 * 
	 * 
	 * @param context
	 * @param attrs
	 *            <declare-styleable name="ChartLineView">
	 *            <attr name="xtitle" format="string" /> X轴标题
	 *            <attr name="xtitleSize" format="dimension" /> X轴文字尺寸
	 *            <attr name="ytitle" format="string" /> Y轴标题
	 *            <attr name="ytitleSize" format="dimension" /> Y轴文字尺寸
	 *            <attr name="fillColor" format="integer" /> 填充色
	 *            <attr name="wdith" format="dimension" /> 每段曲线显示宽度
	 *            <attr name="isbar" format="boolean" /> 是否显示曲线方式
	 *            <attr name="showXAxis" format="boolean" /> 是否显示X轴文字
	 *            <attr name="showYAxis" format="boolean" /> 是否显示Y轴文字
	 *            </declare-styleable>
	 */
	public ChartLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Get our styled attributes
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.ChartLineView);
		this.xtitle = styledAttrs
				.getString(R.styleable.ChartLineView_xtitle);
		// getDimensionPixelSize rounds the dimension to whole pixels; a missing attribute yields
		// the raw default of 20 px.
		this.xtitleSize = styledAttrs.getDimensionPixelSize(
				R.styleable.ChartLineView_xtitleSize, 20);
		this.ytitle = styledAttrs
				.getString(R.styleable.ChartLineView_ytitle);
		this.ytitleSize = styledAttrs.getDimensionPixelSize(
				R.styleable.ChartLineView_ytitleSize, 20);
		// Read as a plain integer ARGB value; when absent it falls back to Color.RED.
		this.fillColor = styledAttrs.getInt(
				R.styleable.ChartLineView_fillColor, Color.RED);
		this.wdith = styledAttrs.getDimensionPixelSize(
				R.styleable.ChartLineView_wdith, 5);
		this.isbar = styledAttrs.getBoolean(R.styleable.ChartLineView_isbar, false);
		this.showXAxis = styledAttrs.getBoolean(
				R.styleable.ChartLineView_showXAxis, true);
		this.showYAxis = styledAttrs.getBoolean(
				R.styleable.ChartLineView_showYAxis, true);
		styledAttrs.recycle();
		// isbar picks the drawing mode: true gives Line.BAR, false (the default) gives Line.LINE.
		lineView = new Line(context, showXAxis, xtitle, xtitleSize, showYAxis,
				ytitle, ytitleSize, fillColor, wdith, isbar ? Line.BAR : Line.LINE);
		// Enables the view's drawing cache so getDrawingCache can return a bitmap of the rendered
		// chart.
		setDrawingCacheEnabled(true);

	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		invalidate();
	}

	/**
	 * 视图显示多少条柱形曲线
	 * 
	 * @return 视图显示的柱形曲线范围
	 */
	public int getOnePageBarNumber() {
		return this.lineView.getOnePageBarNumber();
	}

	/**
	 * 视图显示多少条曲线
	 * @return 视图显示的曲线范围
	 */
	public int getOnePageLineNumber(){
		return this.lineView.getOnePageLineNumber();
	}
	/**
	 * 设置显示参数
	 * @param points 图标数值
	 */
	public void setPoints(List<Float> points){
		// Only forwards the list; this method itself does not invalidate the view.
		this.lineView.setPoints(points);
	}
	/**
	 * 绘制视图
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(0);
		lineView.draw(canvas);
	}

	/**
	 * 设定视图大小
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Recomputes the Line's bounds only when size or position changed, inset by the
			// padding on each side.
			lineView.setBounds(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is taken from the spec size whatever its mode; height is at least 50 px, so a spec
		// height of 30 gives 50 while 200 stays 200.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				Math.max(MeasureSpec.getSize(heightMeasureSpec), 50));

	}

	@Override
	public void scheduleDrawable(Drawable drawable, Runnable what, long when) {
		// Posts the drawable's runnable on the view's handler at the given uptime, tagged with the
		// drawable so unscheduleDrawable can remove it.
		this.getHandler().postAtTime(what, drawable, when);
	}

	@Override
	public void unscheduleDrawable(Drawable drawable, Runnable what) {
		this.getHandler().removeCallbacks(what, drawable);
	}

	public String getXtitle() {
		return xtitle;
	}

	public void setXtitle(String xtitle) {
		// Like every setter below, this only stores the value; the Line keeps what it was given in
		// the constructor.
		this.xtitle = xtitle;
	}

	public int getXtitleSize() {
		return xtitleSize;
	}

	public void setXtitleSize(int xtitleSize) {
		this.xtitleSize = xtitleSize;
	}

	public String getYtitle() {
		return ytitle;
	}

	public void setYtitle(String ytitle) {
		this.ytitle = ytitle;
	}

	public int getYtitleSize() {
		return ytitleSize;
	}

	public void setYtitleSize(int ytitleSize) {
		this.ytitleSize = ytitleSize;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public int getWdith() {
		return wdith;
	}

	public void setWdith(int wdith) {
		this.wdith = wdith;
	}

	public boolean isIsbar() {
		return isbar;
	}

	public void setIsbar(boolean isbar) {
		this.isbar = isbar;
	}

	public boolean isShowXAxis() {
		return showXAxis;
	}

	public void setShowXAxis(boolean showXAxis) {
		this.showXAxis = showXAxis;
	}

	public boolean isShowYAxis() {
		return showYAxis;
	}

	public void setShowYAxis(boolean showYAxis) {
		this.showYAxis = showYAxis;
	}

}
