/*
 * Adds no behaviour of its own, only the constructor needed to inflate it from layout XML.
 */
package com.syrolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The compass dial and pointer; callers turn it with RotateAnimations.
 */
public class RotateImageView extends ImageView {

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
