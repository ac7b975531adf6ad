/*
 * Base activity for the app's fragment screens. It keeps a static flag of whether any such screen
 * is in the foreground and clears GCM notifications each time one resumes. The home button becomes
 * a back press with a cancelled result. It also offers helpers to register local broadcasts and to
 * test strings and lists for null or empty.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class SherlockFragmentActivityController extends SherlockFragmentActivity {

	/**
	 * Shared by all subclasses and set true in onResume and false in onPause, so it reads true
	 * while any of them is showing.
	 */
	public static boolean isInForeground = false;
	protected boolean titleBarHidden = false;
	
	@Override
	protected void onCreate(Bundle arg0)
	{
		// Read before super.onCreate, so a subclass must set titleBarHidden before this runs, e.g.
		// in a field initializer, to keep the up button hidden.
		if (!titleBarHidden)
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(arg0);
	}
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
	}
	@Override
	public void setTitle(int titleId)
	{
		super.setTitle(titleId);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isInForeground = true;
		GcmBroadcastReceiver.dismissNotifications(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		isInForeground = false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId()) 
	    {
	        case android.R.id.home: 
	        {
	        	// RESULT_CANCELED is set before onBackPressed so a caller waiting for a result
	        	// receives a cancel.
	        	setResult(RESULT_CANCELED);
	            onBackPressed();
	            break;
	        }
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	public void registerLocalReceiver(BroadcastReceiver br, String actionName)
	{
		LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter(actionName));
	}
	public void unregisterLocalReceiver(BroadcastReceiver br)
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
	}
	
	public boolean notNullAndNotEmpty(String text)
	{
		if (text != null && !text.equals(""))
			return true;
		else
			return false;
	}
	public boolean nullOrEmpty(String text)
	{
		if (text == null || text.equals(""))
			return true;
		else
			return false;
	}
	public <T> boolean notNullAndNotEmpty(List<T> list)
	{
		if (list != null && !list.isEmpty())
			return true;
		else
			return false;
	}
	
	public <T> boolean nullOrEmpty(List<T> list)
	{
		if (list == null || list.isEmpty())
			return true;
		else
			return false;
	}
}
