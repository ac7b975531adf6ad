/*
 * An image view that reports taps and long presses through its own timing. A touch-down is
 * accepted only after a click or long-click listener has been set, and it starts a redraw loop.
 * While the finger is down, onDraw invalidates itself on every frame, steps mAlpha and compares
 * the elapsed time with the system long-press timeout. Once that timeout passes, stopAnimating
 * ends the loop and a long click fires, so the later ACTION_UP skips the normal click. The draw
 * after a touch ends clears the drawable's color filter once.
 */
package com.renlefen.wesnap.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class AnimatingImageView extends ImageView{

	/**
	 * mAlpha rises by this step on each frame while touched. From BASE_ALPHA it goes 50, 53, 56
	 * and so on, and returns to 50 once it passes 255.
	 */
	private final int ALPHA_INC = 3;
	private final int BASE_ALPHA = 50;
	private final int MAX_ALPHA = 255;
	
	/**
	 * The long press is measured against the platform timeout, so it matches the system's own
	 * long-press feel.
	 */
	private final long LONG_CLICK_GAP = ViewConfiguration.getLongPressTimeout();
	
	private int mAlpha = BASE_ALPHA;
	
	private long mTouchDownTime = 0;
	private boolean mPressable = false;
	private boolean mTouching = false;
	private boolean mLongClicked = false;
	/**
	 * Set by every touch event, and by stopAnimating. The next untouched onDraw consumes it, so
	 * the color-filter reset runs once per gesture and not on every draw.
	 */
	private boolean mMotionUpdated = false;
	private boolean mIsImageSet = false;
	
	public AnimatingImageView(Context context) {
		super(context);
	}
	
	public AnimatingImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	public AnimatingImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Every action returns true, so this view keeps the whole gesture and move events fall
		// through with no state change.
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if (mPressable) {
                    mTouching = true;
                    mTouchDownTime = System.currentTimeMillis();
                    invalidate();
                }
				break;
			case MotionEvent.ACTION_CANCEL:
				mTouching = false;
				mLongClicked = false;
				invalidate();
				break;
			// ACTION_UP does not check mPressable, so a release without a recorded touch-down
			// still calls performClick unless a long click already fired.
			case MotionEvent.ACTION_UP:
				mTouching = false;
				// mLongClicked is set in onDraw when the timeout passes; consuming it here stops a
				// long press from also counting as a tap.
				if (!mLongClicked) {
                    performClick();
                } else {
                    mLongClicked = false;
                }
				invalidate();
				break;
		}
		mMotionUpdated = true;
		
		return true;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable drawable = getDrawable();
		
		if (drawable != null){
			// The invalidate at the end of this branch keeps onDraw running every frame while
			// touched, which is how elapsed time gets polled without a timer.
			if (mTouching){
		        mAlpha += ALPHA_INC;
		        // The lower bound also catches the 0 that stopAnimating and the reset below leave
		        // behind, so the next press starts again from BASE_ALPHA.
		        if (mAlpha > MAX_ALPHA || mAlpha < BASE_ALPHA){
		        	mAlpha = BASE_ALPHA;
                }
                
                
                long now = System.currentTimeMillis();
                if (now - mTouchDownTime > LONG_CLICK_GAP){
                	stopAnimating();
                	mLongClicked = true;
                	performLongClick();
                }
                invalidate();
			}else if (!mTouching){
				if (mMotionUpdated){
                    mMotionUpdated = false;
                    mAlpha = 0;
                    drawable.clearColorFilter();
                    invalidate();
                }
			}
		}
	}
	
	@Override
	public void setOnClickListener(final View.OnClickListener l) {
		super.setOnClickListener(l);
		if (null != l) mPressable = true;
	}
	
	@Override
    public void setOnLongClickListener(final View.OnLongClickListener l) {
		super.setOnLongClickListener(l);
		if (null != l) mPressable = true;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm){
		super.setImageBitmap(bm);
		if (bm == null){
			mIsImageSet = false;
		}else{
			mIsImageSet = true;
		}
	}
	
	/**
	 * Only setImageBitmap updates this flag, so images set through other ImageView setters are not
	 * reflected here.
	 */
	public boolean hasBitmap(){
		return mIsImageSet;
	}
	
	private void stopAnimating(){
		mAlpha = 0;
        mMotionUpdated = true;
        mTouching = false;
        invalidate();
	}
}
