package com.renlefen.wesnap.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Text view whose text shrinks from the size last set so that it fits its bounds on one line.
 */
public class AutoResizeTextView extends TextView {

	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText();
	}

	private void fitText() {
		float size = fittingSize(this, maxTextSize, 1);
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	/**
	 * The largest text size up to maxSize (px, down to 6sp) at which the view's text fits its width
	 * in maxLines lines and, unless its height wraps the content, its height. The current size
	 * while the view has no size yet.
	 */
	static float fittingSize(TextView view, float maxSize, int maxLines) {
		int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			height = Integer.MAX_VALUE;
		}
		if (maxSize <= 0 || width <= 0 || height <= 0) {
			return view.getTextSize();
		}

		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, view.getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(view.getPaint());
		float size = maxSize;
		for (; size > minSize; size--) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(view.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
					view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), true);
			if (layout.getLineCount() <= maxLines && layout.getHeight() <= height) {
				break;
			}
		}
		return Math.max(size, minSize);
	}
}
