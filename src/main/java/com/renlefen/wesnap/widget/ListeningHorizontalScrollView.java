/*
 * A horizontal scroll view that passes scroll position changes to one optional listener and
 * catches exceptions thrown by the base touch and scroll handling. Those exceptions are printed to
 * standard output and not passed on.
 */
package com.renlefen.wesnap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ListeningHorizontalScrollView extends HorizontalScrollView{
	
	/**
	 * Holds at most one listener; setting another replaces it, and null turns notification off.
	 */
	private ScrollViewListener scrollViewListener = null;
	
	public ListeningHorizontalScrollView(Context context){
		super(context);
	}
	
	public ListeningHorizontalScrollView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public ListeningHorizontalScrollView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener){
		this.scrollViewListener = scrollViewListener;
	}
	
	public interface ScrollViewListener{
		void onScrollChanged(ListeningHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// If the base handler throws, false is returned, so the event counts as not consumed.
		boolean ret = false;
		
		try{
			ret = super.onTouchEvent(ev);
		}catch (Exception e){
			e.printStackTrace(System.out);
		}
		
		return ret;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy){
		try{
			super.onScrollChanged(x, y, oldx, oldy);
			if (scrollViewListener != null){
				// Called after the base class has handled the scroll change, with the new
				// coordinates first and the previous ones after them.
				scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
			}
		}catch (Exception e){
			e.printStackTrace(System.out);
		}
	}
}
