package com.renlefen.wesnap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Title field of a frame page: the text shrinks from the layout's size so that the title fits the
 * field's width in at most two lines.
 */
public class AutoResizeEditText extends EditText {

	private float maxTextSize;

	public AutoResizeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	/**
	 * Pages the pager is not showing give up focus, so typing goes to the shown title.
	 */
	public void setVisibleOnPager(boolean visible) {
		if (!visible) {
			clearFocus();
		}
	}

	/**
	 * Fits the text again, starting from the layout's size.
	 */
	public void resetTextSize() {
		float size = AutoResizeTextView.fittingSize(this, maxTextSize, 2);
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resetTextSize();
	}
}
