/*
 * A SeekBar subclass whose three constructors forward unchanged to SeekBar; it adds no fields,
 * drawing or behaviour of its own.
 */
package com.syrolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 自定义滑动窗口View
 * 
 */
public class TextSeekBar extends SeekBar {

	public TextSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextSeekBar(Context context) {
		super(context);
	}

	
}
