/*
 * Hosts a ProfileFragment that is built from the tab and username extras of the launching intent.
 * When the username matches the signed-in account, it is replaced with null before it reaches
 * the fragment. Back navigation starts Main when this activity is the root of its task,
 * and the options menu offers a way to Settings.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.util.AccountUtil;

public class ProfileActivity extends SherlockFragmentActivityController {

	// PROPERTIES-START
	public static final String EXTRA_TAB = "tab";
	public static final String EXTRA_USERNAME = "username";
	/**
	 * Tab values read from EXTRA_TAB and handed to ProfileFragment.
	 */
	public static final int TAB_SNAPS = 1;
	public static final int TAB_FRIENDS = 2;
	public static final int TAB_FRIEND_REQUESTS = 3;
	public static final int TAB_NOTIFICATIONS = 4;
	private String username;

	
	// PROPERTIES-END

	
	// CONSTRUCTOR-START
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		// Yields -1 when the caller gave no tab.
		int preselectedTab = getIntent().getIntExtra(EXTRA_TAB, -1);
		username = getIntent().getStringExtra(EXTRA_USERNAME);
		
		setTitle(R.string.profile);
		
		// The signed-in user's own name becomes null, which is the value the fragment receives for
		// the user's own profile; other names pass through unchanged.
		if(username != null && username.equals(AccountUtil.getDetail(this, "username"))) {
			username = null;
		}
		
		ProfileFragment fragment = ProfileFragment.newInstance(getString(R.string.profile), username, preselectedTab);
		// Places the fragment in the flMenu container, replacing any fragment already there.
		t.replace(R.id.flMenu, fragment);
		
		t.commit();
	}
	// CONSTRUCTOR-END
	
	
	// METHODS-START
	@Override
	public void onBackPressed() {
		// If nothing else is below this activity in its task, Main is started first, so going back
		// does not leave the app.
		if(isTaskRoot()){
			//Go to Main Activity
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
		}
		
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.profile, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The first item of the profile menu is hidden every time the menu is prepared.
		MenuItem  menuItem = menu.getItem(0);
		menuItem.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home reports a cancelled result and then goes through onBackPressed, so it gets the
			// same task-root handling as the back key.
			ProfileActivity.this.setResult(RESULT_CANCELED);
			onBackPressed();
			break;
		case R.id.setting:
			//Go to Setting
			goSetting();
			break;
		}
	
		// Returns true for every item, including ids that no case handles.
		return true;
	}
	
	private void goSetting() {
		//Go to Setting
		Intent intent = new Intent(this, Settings.class);
		// The fragment waits for EditProfile's result, which Settings forwards.
		getSupportFragmentManager().findFragmentById(R.id.flMenu).startActivityForResult(intent, ProfileFragment.REQUEST_EDIT_PROFILE);
	}
	
	// METHODS-END
	
}
