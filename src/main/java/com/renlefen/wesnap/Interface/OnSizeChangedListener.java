/*
 * Callback given the new and previous width and height after a resize.
 */
package com.renlefen.wesnap.Interface;

public abstract class OnSizeChangedListener {
	public abstract void onSizeChanged(int w, int h, int oldw, int oldh);
}
