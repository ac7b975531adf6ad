/*
 * Constructs an FBChat with the stored context on a background thread. The task ignores its string
 * arguments and produces no result.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.renlefen.wesnap.util.FBChat;

public class AsyncLoginFacebookChat extends AsyncTask<String, Void, Void> {

	private Context context;

	public AsyncLoginFacebookChat(Context context) {

		this.context = context;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		new FBChat(context);
		return null;
	}

}
