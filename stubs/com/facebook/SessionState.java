package com.facebook;

/** Stand-in for the Facebook SDK 3.x SessionState; the stand-in never closes a session. */
public enum SessionState {
	OPENED, OPENED_TOKEN_UPDATED;

	public boolean isOpened() {
		return true;
	}

	public boolean isClosed() {
		return false;
	}
}
