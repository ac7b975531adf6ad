package com.renlefen.wesnap.util;

import android.content.Context;
import android.util.Log;

import com.renlefen.wesnap.R;

/**
 * Stand-in for Facebook chat (XMPP invitations to friends), a service that no longer exists: it
 * connects nowhere and only logs the messages it is given.
 */
public class FBChat {

	private static FBChat chat;
	private Context context;

	public FBChat(Context context) {
		this.context = context;
		chat = this;
	}

	public static FBChat getChat(Context context) {
		if (chat == null) {
			chat = new FBChat(context);
		}
		return chat;
	}

	public void SendMessage(String facebookUserId, String message) {
		Log.i(context.getString(R.string.app_name), "Facebook chat unavailable, not sent to " + facebookUserId + ": " + message);
	}
}
