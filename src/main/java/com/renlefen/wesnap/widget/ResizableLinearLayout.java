/*
 * Passes each size change of the layout on to at most one listener, replacing any listener set
 * before.
 */
package com.renlefen.wesnap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renlefen.wesnap.Interface.OnSizeChangedListener;

/**
 * Linear layout that reports each change of its size to one listener.
 */
public class ResizableLinearLayout extends LinearLayout {

	private OnSizeChangedListener onSizeChangedListener;

	public ResizableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass runs first, so the layout's own handling is done before the listener
		// hears of the change.
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
