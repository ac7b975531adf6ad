/*
 * A background-colored span that stores a mention and its original string, so mention text can be
 * rewritten either way.
 */
package com.renlefen.wesnap.widget;

import android.graphics.Color;
import android.text.style.BackgroundColorSpan;

public class MentionSpan extends BackgroundColorSpan{

	public String mention;
	public String oriStr;
	
	/**
	 * Leaves mention and oriStr null.
	 */
	public MentionSpan(int color){
		super(color);
	}
	
	public MentionSpan(String mention, String ori){
		super(Color.parseColor("#33b5e5"));
		this.mention = mention;
		this.oriStr = ori;
	}
	
	public CharSequence getFormattedString(){
		return mention;
	}
	
	public CharSequence getOriString(){
		return oriStr;
	}
}
