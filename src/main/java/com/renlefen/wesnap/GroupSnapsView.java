/*
 * Shows one group's snaps and a no-connection bar that slides down when the network drops and back
 * up when it returns. The state is checked at creation, on every connectivity broadcast, and every
 * five seconds while the activity is in the foreground. Four flags tie it together: mWarnerIsAtTop
 * records where the bar rests, and the two animating flags stop a move from restarting while it
 * runs. mAtForeground ends the timed checks after a pause.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

public class GroupSnapsView extends SherlockFragmentActivityController{
	private TextView tvNoInternetConnection;

	private boolean mWarnerIsAtTop = true;
	private boolean mAnimatingToTop = false;
	private boolean mAnimatingToBottom = false;
	private boolean mAtForeground = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_group_snaps_view);
		// A missing extra gives id 0, and the fragment is always given the title "name" and an
		// unread count of 0.
		long groupId = getIntent().getLongExtra("groupId", 0);
		// Paired with the unregister call in onDestroy.
		registerReceiver(networkStatusBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		GroupSnapsFragment groupFragment = GroupSnapsFragment.newInstance("name", groupId, 0);
		t.replace(R.id.flMenu, groupFragment);
		t.commit();
		tvNoInternetConnection = (CustomFontTextView) findViewById(R.id.tvNoInternetConnection);

		checkInternetConnection();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(networkStatusBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAtForeground = true;
		// The first timed check runs five seconds after resuming, and the runnable then
		// reschedules itself.
		mHandler.postDelayed(connectionChecker, 5000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAtForeground = false;
	}

	private BroadcastReceiver networkStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkInternetConnection();
		}
	};
	
	private Handler mHandler = new Handler();
	/**
	 * Posts itself again only while in the foreground, so after onPause the chain stops at its
	 * next run instead of being removed.
	 */
	private Runnable connectionChecker = new Runnable() {
		
		@Override
		public void run() {
			if(mAtForeground) {
				checkInternetConnection();					
				mHandler.postDelayed(connectionChecker, 5000);
			}
		}
	};

	private void checkInternetConnection() {
		if (Utility.isNetworkAvailable(GroupSnapsView.this)) {
			hideConnectionWarning();
		} else {
			showConnectionWarning();
		}
	}

	/**
	 * Moves the bar up only when it is down and not already on its way up.
	 */
	private void hideConnectionWarning() {
		if (!mAnimatingToTop) {
			if (!mWarnerIsAtTop) {
				moveUpWarnerBar();
			}
		}		
	}

	/**
	 * Mirror of hideConnectionWarning: moves down only from the top, and only when not already
	 * moving down.
	 */
	private void showConnectionWarning() {
		if (!mAnimatingToBottom) {
			if (mWarnerIsAtTop) {
				moveDownWarnerBar();
			}		
		}

	}

	private void moveUpWarnerBar() {
		TranslateAnimation upAnimation = makeUpAnimation();
		tvNoInternetConnection.startAnimation(upAnimation);
	}

	private void moveDownWarnerBar() {
		TranslateAnimation downAnimation = makeDownAnimation();
		tvNoInternetConnection.startAnimation(downAnimation);
	}

	/**
	 * The translation only shifts where the bar is drawn, so the end listener sets the top margin
	 * to minus 48 dp to leave the bar truly hidden above. The overshoot interpolator carries it
	 * briefly past the end point before it settles.
	 */
	private TranslateAnimation makeUpAnimation() {

		final int dp48 = ViewUtil.dpToPixel(48, GroupSnapsView.this);
		tvNoInternetConnection.clearAnimation();
		TranslateAnimation a = new TranslateAnimation(0, 0, 0, -dp48);
		a.setDuration(250);
		a.setInterpolator(new OvershootInterpolator());
		a.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingToTop = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setTopMargin(-dp48);
				mWarnerIsAtTop = true;
				mAnimatingToTop = false;
			}
		});

		return a;
	}

	/**
	 * Slides 48 dp down, then clears the animation and sets the margin to 0, so the laid-out
	 * position matches where the bar was drawn.
	 */
	private TranslateAnimation makeDownAnimation() {
		final int dp48 = ViewUtil.dpToPixel(48, GroupSnapsView.this);
		tvNoInternetConnection.clearAnimation();
		TranslateAnimation a = new TranslateAnimation(0, 0, 0, dp48);
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		a.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingToBottom = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvNoInternetConnection.clearAnimation();
				setTopMargin(0);
				mWarnerIsAtTop = false;
				mAnimatingToBottom = false;
			}
		});
		return a;
	}

	/**
	 * The cast requires the bar's parent to be a RelativeLayout; only the top margin varies, and
	 * the other margins are set to 0.
	 */
	private void setTopMargin(int newMargin) {
		RelativeLayout.LayoutParams lpMoodPanel = (RelativeLayout.LayoutParams) tvNoInternetConnection.getLayoutParams();
		lpMoodPanel.setMargins(0, newMargin, 0, 0);
		tvNoInternetConnection.setLayoutParams(lpMoodPanel);
		tvNoInternetConnection.requestLayout();
	}
}
