package com.facebook.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3.x LoginButton, with no network: a click opens a new active
 * session with the read permissions set.
 */
public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	@Override
	public boolean performClick() {
		Session.openActiveSession(readPermissions);
		return super.performClick();
	}
}
