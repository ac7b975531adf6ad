package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK 3.x Session, with no network: one static active session, opened
 * by the LoginButton with the access token of "me" in facebook.properties.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	/** The callbacks of the resumed UiLifecycleHelpers. */
	static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private static Session active;

	private final List<String> permissions = new ArrayList<String>();
	private SessionState state;

	/** Null until the LoginButton has opened a session. */
	public static Session getActiveSession() {
		return active;
	}

	/** Called by the LoginButton: the new session becomes the active one, opened at once. */
	public static Session openActiveSession(List<String> readPermissions) {
		active = new Session();
		active.permissions.addAll(readPermissions);
		active.changeState(SessionState.OPENED);
		return active;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return Request.setting("user." + Request.setting("me") + ".token");
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewReadPermissions(request);
	}

	/** Tells every resumed helper's callback on the main thread, as the SDK does. */
	private void changeState(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
