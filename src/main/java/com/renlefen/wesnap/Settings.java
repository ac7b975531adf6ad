/*
 * The settings screen behind every menu's Settings item: the push notification switches that
 * GcmBroadcastReceiver reads, the friend-request approval switch (sent to the server as EditProfile
 * does), links to the screens nothing else opens, and log out.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renlefen.wesnap.apiobject.UpdateUserProfile;
import com.renlefen.wesnap.asynctask.AsyncUpdateUserProfile;
import com.renlefen.wesnap.util.AccountUtil;

public class Settings extends SherlockFragmentActivityController implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Notification boxes and the NOT_* keys they switch, index for index.
	 */
	private static final int[] NOTIFICATION_BOXES = { R.id.cbNotComment,
			R.id.cbNotLike, R.id.cbNotFollowYou, R.id.cbNotGroupActivities };
	private static final String[] NOTIFICATION_KEYS = {
			AccountUtil.NOT_COMMENT, AccountUtil.NOT_LIKE,
			AccountUtil.NOT_FOLLOWYOU, AccountUtil.NOT_GROUPACTIVITIES };

	private CheckBox reqAuthoriseCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		for (int i = 0; i < NOTIFICATION_BOXES.length; i++) {
			CheckBox checkBox = (CheckBox) findViewById(NOTIFICATION_BOXES[i]);
			checkBox.setChecked(AccountUtil.canNotify(this, NOTIFICATION_KEYS[i]));
			checkBox.setTag(NOTIFICATION_KEYS[i]);
			checkBox.setOnCheckedChangeListener(this);
		}
		reqAuthoriseCheckBox = (CheckBox) findViewById(R.id.cbReqAuthorise);
		reqAuthoriseCheckBox.setOnCheckedChangeListener(this);

		findViewById(R.id.tvEditProfile).setOnClickListener(this);
		findViewById(R.id.tvFindFriends).setOnClickListener(this);
		findViewById(R.id.tvFeedback).setOnClickListener(this);
		findViewById(R.id.tvTakeTour).setOnClickListener(this);
		findViewById(R.id.tvChangePassword).setOnClickListener(this);
		findViewById(R.id.tvPrivacy).setOnClickListener(this);
		findViewById(R.id.tvLogout).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every return, since EditProfile can change this setting too.
		reqAuthoriseCheckBox.setChecked(AccountUtil.reqAuthorise(this));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView != reqAuthoriseCheckBox) {
			AccountUtil.toggleNotification(this, (String) buttonView.getTag(), isChecked);
		} else if (isChecked != AccountUtil.reqAuthorise(this)) {
			AccountUtil.toggleAuthorise(this, isChecked);
			updateUserProfile();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvEditProfile:
			startActivity(new Intent(this, EditProfile.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			break;
		case R.id.tvFindFriends:
			startActivity(new Intent(this, FindFriends.class));
			break;
		case R.id.tvFeedback:
			startActivity(new Intent(this, Feedback.class));
			break;
		case R.id.tvTakeTour:
			startActivity(new Intent(this, TakeTour.class));
			break;
		case R.id.tvChangePassword:
			startActivity(new Intent(this, ChangePassword.class));
			break;
		case R.id.tvPrivacy:
			Intent privacyUrl = new Intent(this, WebActivity.class);
			privacyUrl.putExtra("extra_url", 1);
			startActivity(privacyUrl);
			break;
		case R.id.tvLogout:
			AccountUtil.logout(this);
			// A fresh task without Main, so the next start of Main asks for a login again.
			Intent login = new Intent(this, LoginMain.class);
			login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(login);
			finish();
			break;
		}
	}

	/**
	 * Re-sends the stored profile with the new approval flag, as EditProfile does.
	 */
	private void updateUserProfile() {
		int versionCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		UpdateUserProfile update = new UpdateUserProfile();
		update.auth = AccountUtil.getDetail(this, "auth_key");
		update.profilePictureURL = AccountUtil.getDetail(this, "image_url");
		update.name = AccountUtil.getDetail(this, "name");
		update.link = AccountUtil.getDetail(this, "website");
		update.bio = AccountUtil.getDetail(this, "bio");
		update.location = AccountUtil.getDetail(this, "location");
		update.isPrivate = AccountUtil.reqAuthorise(this);
		update.appVersion = versionCode;
		update.platformId = 1;
		new AsyncUpdateUserProfile(this, update).execute("");
	}
}
