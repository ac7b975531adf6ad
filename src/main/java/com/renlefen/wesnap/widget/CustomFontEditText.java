/*
 * An EditText with an XML-selected custom typeface that can also swap mention spans in its text.
 * Each MentionSpan carries two strings, and the two getters rewrite every spanned range with one
 * or the other. Both of them change the editor's live Editable in place and return that same
 * object, so calling one changes what the user sees.
 */
package com.renlefen.wesnap.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.util.ViewUtil;

public class CustomFontEditText extends EditText{
	
	public CustomFontEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		findFont(context, attrs);
	}
	
	public CustomFontEditText(Context context, AttributeSet attrs){
		super(context, attrs);
		findFont(context, attrs);
	}

	public CustomFontEditText(Context context){
		super(context);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter){
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
	}

	public void findFont(Context context, AttributeSet attrs){
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		String fontName;
		
		final int size = typedArray.getIndexCount();
		// Only attributes set in the XML are returned by getIndex, so index 0 matches only when
		// the font name is present.
		for (int i=0; i<size; i++){
			int attr = typedArray.getIndex(i);
			switch (attr){
				// first attribute of CustomFont: the font name
				case 0:
					fontName = typedArray.getString(attr);
					setCustomTypeFace(fontName);
					break;
				default:
					break;
			}
		}
		
		// Recycled once the loop is done, because the array cannot be read after recycle.
		typedArray.recycle();
	}
	
	public void setCustomTypeFace(final String fontName){
		ViewUtil.setCustomTypeface(fontName, this);
	}
	
	// Replaces every mention span in the editor's text with its formatted mention string
	public Editable getFormattedText(){
		Editable s = super.getText();
		
		MentionSpan[] ms = s.getSpans(0, s.length(), MentionSpan.class);
		
		if (ms != null && ms.length > 0){
			for (MentionSpan m : ms){
				// Start and end are read again for each span, so offsets that shift after an
				// earlier replacement of a different length are still current.
				int start = s.getSpanStart(m);
				int end = s.getSpanEnd(m);
				
				// Writes into the buffer that super.getText returned, so the displayed text
				// changes as well.
				s.replace(start, end, m.mention);
			}
		}
		
		return s;
	}
	
	// Replaces every mention span in the editor's text with its original string
	public Editable getOriText(){
		Editable s = super.getText();
		
		MentionSpan[] ms = s.getSpans(0, s.length(), MentionSpan.class);
		
		if (ms != null && ms.length > 0){
			for (MentionSpan m : ms){
				int start = s.getSpanStart(m);
				int end = s.getSpanEnd(m);
				
				// Same in-place rewrite as getFormattedText, but each range gets the span's
				// oriStr.
				s.replace(start, end, m.oriStr);
			}
		}
		
		return s;
	}
}
