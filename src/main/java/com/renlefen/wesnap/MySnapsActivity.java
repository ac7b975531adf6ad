/*
 * Shows the user's snaps by putting a MySnapsFragment into flMenu under a window with no title,
 * and tapping the custom title bar closes the screen. When it is the task's root, back opens Main
 * first.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class MySnapsActivity extends SherlockFragmentActivityController {

	
	@Override
	protected void onCreate(Bundle arg0) {
		// requestWindowFeature has to be called before content is added, so it comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		super.onCreate(arg0);
		setContentView(R.layout.activity_my_snaps);
		llTitleBar = (LinearLayout)findViewById(R.id.llTitleBar);
		llTitleBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MySnapsActivity.this.finish();
			}
		});
		
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		t.replace(R.id.flMenu, MySnapsFragment.newInstance(getApplicationContext()));
		t.commit();
		
	}
	private LinearLayout llTitleBar;
	@Override
	public void onBackPressed() {
		// As the task root, Main is started first so leaving this screen returns to the app
		// instead of closing the task.
		if (isTaskRoot()) {
			Intent mainIntent = new Intent(this, Main.class);
			startActivity(mainIntent);
		}
		super.onBackPressed();
	}

}
