/*
 * Screen that hosts MyFriendsFragment in R.id.flMenu without a title bar.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

public class MyFriendsActivity extends SherlockFragmentActivityController{
	
	
	@Override
	protected void onCreate(Bundle arg0) {
		
		// The cast picks the long overload; the feature and titleBarHidden are set before
		// super.onCreate and setContentView, because window features must be requested before
		// content is set.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_my_friends);
		
		FragmentTransaction t =getSupportFragmentManager().beginTransaction();
		t.replace(R.id.flMenu, MyFriendsFragment.newInstance());
		t.commit();
		
	}
	
	  @Override
	    public void onBackPressed() {
	                // When this is the only activity in its task, Main is started first so that
	                // leaving here shows Main instead of exiting the app.
	                if (isTaskRoot()) {
	                        Intent i = new Intent(this, Main.class);
	                        startActivity(i);
	                }
	  
		    super.onBackPressed();
	    }
}
