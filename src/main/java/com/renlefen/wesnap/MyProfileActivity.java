/*
 * Screen that hosts MyProfileFragment, created with the Profile label, in R.id.flMenu without a
 * title bar.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

public class MyProfileActivity extends SherlockFragmentActivityController {
	@Override
	protected void onCreate(Bundle arg0) {
		
		// The window feature and titleBarHidden are set before super.onCreate, since window
		// features must be requested before content is set.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		
		super.onCreate(arg0);
		setContentView(R.layout.activity_my_profile);
		
		FragmentTransaction t =getSupportFragmentManager().beginTransaction();
		t.replace(R.id.flMenu, MyProfileFragment.newInstance("Profile"));
		t.commit();
	}
	
	  @Override
	    public void onBackPressed() {
	    	 // As the task root, Main is opened before back finishes this activity, so the user is
	    	 // not dropped out of the app.
	    	 if (isTaskRoot()) {
	    		 Intent i = new Intent(this, Main.class);
	    		 startActivity(i);
	    	 }
		    super.onBackPressed();
	    }
}
