/*
 * A bare View subclass: its three constructors forward to View, and it adds no drawing, layout or
 * state of its own.
 */
package com.syrolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 通用框View
 * 
 */
public class FrameView extends View {
	public FrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameView(Context context) {
		super(context);
	}

}
