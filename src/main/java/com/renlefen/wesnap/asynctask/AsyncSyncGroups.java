/*
 * Fetches the user's group list from the server and rebuilds the local group cache from it,
 * keeping the favourite flags across the rebuild. doInBackground builds a GET URL with the stored
 * auth key and hands it to HttpUtil. onPostExecute runs on the UI thread and acts only on a status
 * code of 0 that comes with a group list. It then clears and refills the cache, records the sync
 * time, and broadcasts group_updated and then refresh_home_page. No dialog is shown, so any
 * Context works.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class AsyncSyncGroups extends AsyncTask<String, Integer, ApiResponse>{

	private Context context;
	
	public AsyncSyncGroups(Context context){
		this.context = context;
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		if(result != null && result.Status != null && result.GroupList != null){
			// Nonzero codes and null results leave the cache, the sync time and the group sync
			// state unchanged.
			if(result.Status.Code == 0){
				AccountUtil.stopGroupSync(context);
				AccountUtil.setLastSyncTime(context, System.currentTimeMillis());
				int favouriteCount = 0;
				// Keep the favourite flag of groups that were favourited before the cache is rebuilt
				List<Group> oldFavouritedGroups = Database.getFavouriteGroups(context);
				// The favourites must be read before this clear, since clearing removes the rows
				// they are read from.
				Database.clearGroupCache(context);
				// Example: old favourites with ids 5 and 9 and a new list with ids 3 and 5 give
				// group 5 stored as favourite and 3 as not. Group 9 is dropped, and favouriteCount
				// ends at 1.
				for(Group group : result.GroupList){
					if(existsInFavouritedGroup(group.GroupId, oldFavouritedGroups)){
						++favouriteCount;
						Database.insertNewGroup(context, group.GroupId, group.Name, group.ImageURL, true, 0, group.Timestamp, 0);
					}else{
						Database.insertNewGroup(context, group.GroupId, group.Name, group.ImageURL, false, 0, group.Timestamp, 0);
					}
				}
				// When no favourite group remains, both favourite toggles are switched on.
				if(favouriteCount == 0){
					AccountUtil.toggleFavouritePublic(context, true);
					AccountUtil.toggleFavouriteFollow(context, true);
				}
				Intent updatedGroup = new Intent("group_updated");
				LocalBroadcastManager.getInstance(context).sendBroadcast(updatedGroup);
				Intent refreshIntent = new Intent("refresh_home_page");
				LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
			}
		}
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		try{
			String authKey = AccountUtil.getDetail(context, "auth_key");
			String url = "http://api.example/api/group/retrieve?auth=" + authKey;
			apiResponse = HttpUtil.executeGetRequest(context, url);
		}catch(ClientProtocolException e){
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return apiResponse;
	}
	
	/**
	 * Linear scan comparing ids as long values; an empty list returns false.
	 */
	private boolean existsInFavouritedGroup(long groupId, List<Group> favouritedGroups){
		boolean existed = false;
		for(Group group : favouritedGroups){
			if(group.GroupId.longValue() == groupId){
				existed = true;
				break;
			}
		}
		return existed;
	}
}
