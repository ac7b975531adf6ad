/*
 * Checks the Settings screen opened from Main: that its switches are stored locally and on the
 * server, that each row starts its screen, that a username login fills the profile fields, and it
 * covers logging out, sending feedback and the four-page tour. settings() is the common entry
 * point, signing in as alice and opening Settings from Main's settings button. Server state is
 * read back through direct API calls and through the feedback the server has recorded.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.renlefen.wesnap.apiobject.FeedbackMessage;
import com.renlefen.wesnap.apiobject.UpdateUserProfile;
import com.renlefen.wesnap.apiobject.WeSnapLogin;
import com.renlefen.wesnap.util.AccountUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import java.util.ArrayList;
import standin.StandInServer;

/** Settings from Main's menu, its switches and rows, log out, feedback and the tour. */
public class SettingsTest extends AppTest {

	/**
	 * Every test here except the username-login one starts from this screen.
	 */
	private Settings settings() {
		signIn("alice", "Alice");
		Main main = launch();
		main.findViewById(R.id.btnMenu_settings).performClick();
		return open(main, Settings.class);
	}

	@Test
	public void switchesAreKeptAndRowsOpenTheirScreens() {
		Settings settings = settings();
		CheckBox comments = (CheckBox) settings.findViewById(R.id.cbNotComment);
		// Comparing before and after lets the test pass whatever the comment notification's
		// starting value is.
		boolean before = AccountUtil.canNotify(app, AccountUtil.NOT_COMMENT);
		comments.performClick();
		assertNotEquals(before, AccountUtil.canNotify(app, AccountUtil.NOT_COMMENT));
		settings.findViewById(R.id.cbReqAuthorise).performClick();
		WeSnapLogin login = new WeSnapLogin();
		login.Username = "alice";
		login.Password = "secret";
		// Logging in again reads the user's private flag from the server; waitFor is needed
		// because the switch's change reaches the server asynchronously.
		waitFor(() -> api("/api/login/ws", login).user.isPrivate);

		// Parallel arrays: clicking rows[i] must start screens[i]; getNextStartedActivity consumes
		// each start, so every loop pass sees only its own click.
		int[] rows = { R.id.tvEditProfile, R.id.tvFindFriends, R.id.tvFeedback, R.id.tvTakeTour, R.id.tvChangePassword, R.id.tvPrivacy };
		Class<?>[] screens = { EditProfile.class, FindFriends.class, Feedback.class, TakeTour.class, ChangePassword.class, WebActivity.class };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			Intent next = shadowOf(settings).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void usernameLoginBringsTheProfileThatSettingsAndEditProfileShow() {
		register("alice", "Alice");
		UpdateUserProfile profile = new UpdateUserProfile();
		profile.auth = authOf("alice");
		profile.name = "Alice";
		profile.link = "alice.example";
		profile.bio = "Hi";
		profile.location = "Oxford";
		profile.isPrivate = true;
		// The profile is set on the server first and logIn is used instead of signIn, so the
		// switch and the editor can show only what the login response brought.
		api("/api/user/update", profile);
		logIn("alice");
		Settings settings = FriendsTest.fromMenu(launch(), R.id.btnMenu_settings, Settings.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.cbReqAuthorise)).isChecked());
		settings.findViewById(R.id.tvEditProfile).performClick();
		EditProfile edit = open(settings, EditProfile.class);
		assertEquals("alice.example Hi Oxford", ((TextView) edit.findViewById(R.id.websiteEditText)).getText() + " "
				+ ((TextView) edit.findViewById(R.id.statusEditText)).getText() + " " + ((TextView) edit.findViewById(R.id.locationEditText)).getText());
	}

	@Test
	public void logOutLeadsToLoginAndMainAsksAgain() {
		Settings settings = settings();
		settings.findViewById(R.id.tvLogout).performClick();
		open(settings, LoginMain.class);
		// Logging out also clears the stored auth key.
		assertEquals("", AccountUtil.getDetail(app, "auth_key"));
		// A fresh Main with no stored key sends the user to LoginMain again.
		open(launch(), LoginMain.class);
	}

	@Test
	public void feedbackNeedsMessageAndTypeThenIsSent() {
		Settings settings = settings();
		settings.findViewById(R.id.tvFeedback).performClick();
		Feedback feedback = open(settings, Feedback.class);
		// The first submit has no type chosen, so a refusal dialog shows mssg_type_empty and
		// nothing is sent.
		shadowOf(feedback).clickMenuItem(R.id.feedback);
		TextView refusal = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogText);
		assertEquals(app.getString(R.string.mssg_type_empty), refusal.getText().toString());

		feedback.findViewById(R.id.select_feedback).performClick();
		// List item 1 is the type the final assertion expects, error_or_bugs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		type(feedback, R.id.text_message_feedback, "The grid is great");
		shadowOf(feedback).clickMenuItem(R.id.feedback);
		waitFor(() -> feedback.getString(R.string.report_submitted).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The server keeps received feedback as a JSON array, and this message is its first entry.
		FeedbackMessage sent = GSON.fromJson(StandInServer.feedback(), FeedbackMessage[].class)[0];
		assertEquals("The grid is great", sent.msg);
		assertEquals(app.getString(R.string.error_or_bugs), sent.type);
	}

	@Test
	public void tourShowsItsFourPages() {
		Settings settings = settings();
		settings.findViewById(R.id.tvTakeTour).performClick();
		Activity tour = open(settings, TakeTour.class);
		ViewPager pager = (ViewPager) tour.findViewById(R.id.vpTour);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		// Idling the main looper lets the pager build the last page's views before their text is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> page = new ArrayList<View>();
		pager.findViewsWithText(page, "4. Like and comment", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, page.size());
	}
}
