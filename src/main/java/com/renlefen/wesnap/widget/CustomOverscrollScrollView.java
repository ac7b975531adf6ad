/*
 * Fires the refresh listener once per touch gesture when a drag overscrolls past the top. The
 * pulled flag links the two overrides: dispatchTouchEvent clears it when a gesture starts, and
 * overScrollBy sets it when it fires the listener.
 */
package com.renlefen.wesnap.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view that calls its refresh listener once per gesture when it is pulled down past its top.
 */
public class CustomOverscrollScrollView extends ScrollView {

	private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
	/**
	 * True once the current gesture has fired the listener, so later move events of the same drag
	 * do not fire it again.
	 */
	private boolean pulled;

	public CustomOverscrollScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pulled = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Only a touch drag toward the top (negative deltaY) while scrolled to 0 or above counts;
		// the superclass still scrolls in every case.
		if (isTouchEvent && deltaY < 0 && scrollY <= 0 && !pulled && onRefreshListener != null) {
			pulled = true;
			onRefreshListener.onRefresh();
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
}
