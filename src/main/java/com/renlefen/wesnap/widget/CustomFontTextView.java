/*
 * A TextView that reads the font name from the CustomFont attribute in XML and applies it through
 * ViewUtil; constructing it from code alone leaves the default typeface until setCustomTypeFace is
 * called.
 */
package com.renlefen.wesnap.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.util.ViewUtil;

public class CustomFontTextView extends TextView{
	
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		findFont(context, attrs);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		findFont(context, attrs);
	}
	
	public CustomFontTextView(Context context){
		super(context);
	}
	
	public void findFont(Context context, AttributeSet attrs){
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		String fontName;
		
		final int size = typedArray.getIndexCount();
		// getIndexCount covers only attributes present in the XML, so a missing font name simply
		// leaves the loop without a match.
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
		
		// The TypedArray goes back to the framework pool here and must not be read afterwards.
		typedArray.recycle();
	}
	
	public void setCustomTypeFace(final String fontName){
		ViewUtil.setCustomTypeface(fontName, this);
	}
}
