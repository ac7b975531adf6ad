package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK 3.x AppEventsLogger: with no network there is no one to tell. */
public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}
