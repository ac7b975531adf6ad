/*
 * Loads a group's details with an authenticated GET, refreshes the local cache with them and
 * broadcasts the outcome as "group_details". On status code 0 the broadcast carries the details.
 * The cached group's name and image URL are updated where they differ, and the cached member list
 * is replaced. Status 36 is reported as action code 2 with the requested group id. Any other
 * nonzero code, or a failed request, is reported as action code 1.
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

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestGroupDetails extends AsyncTask<String, Integer, ApiResponse>{
	private Context context;
	private long groupId;
	
	public AsyncRequestGroupDetails(Context context, long groupId) {
		this.context = context;
		this.groupId = groupId;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		Intent intent = new Intent("group_details");
		if(result != null && result.Status != null){
			if(result.Status.Code == 36){
				intent.putExtra("actionCode", 2);
				// This group id is the one given at construction, not one taken from the reply.
				intent.putExtra("groupId", groupId);
			}else if(result.Status.Code != 0){
				intent.putExtra("actionCode", 1);
			}else{
				intent.putExtra("actionCode", 0);
				intent.putExtra("groupDetails", result.GroupDetails);
				
				// Update database
				Group resultGroup = result.GroupDetails.Group;
				// Name and image are written only when a cached group exists. A group not yet
				// cached is not inserted here, though its members are still cached below.
				Group cachedGroup = Database.getGroupById(resultGroup.GroupId, context);
				if(cachedGroup != null){
					if(!cachedGroup.Name.equals(resultGroup.Name)){
						Database.updateGroupName(context, resultGroup.GroupId, resultGroup.Name);
					}
					
					if(!cachedGroup.ImageURL.equals(resultGroup.ImageURL)){
						Database.updateGroupImage(context, resultGroup.GroupId, resultGroup.ImageURL);
					}
				}
				
				// Removing before inserting replaces the whole member list, so members no longer
				// in the reply also disappear from the cache. These database writes run on the
				// main thread, inside onPostExecute.
				Database.removeGroupMembersCache(context, resultGroup.GroupId);
				Database.insertGroupMembersCache(context, resultGroup.GroupId, result.GroupDetails.Members);
			}
		}else{
			intent.putExtra("actionCode", 1);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	protected ApiResponse doInBackground(String... arg0) {
		ApiResponse apiResponse = null;
		
		try {
			String authKey = AccountUtil.getDetail(context, "auth_key");
			String url = "http://api.photoshare.example/api/group/details?groupId=" + groupId + "&auth=" + authKey;
			apiResponse = HttpUtil.executeGetRequest(context, url);
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch(Exception e){
			e.printStackTrace(System.out);
		}
		
		return apiResponse;
	}
}
