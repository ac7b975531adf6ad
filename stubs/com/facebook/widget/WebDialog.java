package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3.x WebDialog, with no network: show() completes at once, as if
 * the user had sent the requests, with a new "request" id and the "to" ids.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.parameters = parameters;
		this.listener = listener;
	}

	@Override
	public void show() {
		final Bundle values = new Bundle();
		values.putString("request", String.valueOf(System.currentTimeMillis()));
		values.putString("to", parameters.getString("to"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values, null);
			}
		});
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener);
		}
	}
}
