/*
 * Drives the Settings screen's find-friends activity under Robolectric and checks the result on
 * the server through api calls. One test asks a Facebook friend who is already registered on the
 * app, reopens the screen to see that friend left out, and invites the two who remain. The other
 * test adds a person from the search results. Both tests open the Facebook session before
 * launching. Both use the static helpers imported from FriendsTest for views, rows, dialogs and
 * notifications.
 */
package com.renlefen.wesnap;

import static com.renlefen.wesnap.FriendsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.Session;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.apiobject.Registration;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings' Find friends: my Facebook friends, which of them are on the app, ask them, invite the others. */
public class FindFriendsTest extends AppTest {

	/** Registers username with the Facebook account whose token the Facebook stand-in gives out. */
	static void registerWithFacebook(String username, String token) {
		Registration r = new Registration();
		r.setNewWs();
		r.ws.Username = username;
		r.ws.Password = "secret";
		r.setNewFb();
		r.fb.AccessToken = token;
		// Status code 0 is the only outcome accepted, so any other code fails the calling test at
		// once.
		assertEquals(0, api("/api/login/register", r).Status.Code);
	}

	/**
	 * The screen counts as ready only once llFriends turns visible, so callers can read lvFriends
	 * straight away. Each call makes a fresh click from the same Settings and opens a new
	 * FindFriends.
	 */
	static FindFriends findFriends(Settings settings) {
		v(settings, R.id.tvFindFriends).performClick();
		FindFriends screen = open(settings, FindFriends.class);
		waitFor(() -> v(screen, R.id.llFriends).getVisibility() == View.VISIBLE);
		return screen;
	}

	/**
	 * Reads the item from the adapter, not from a drawn row, so it works for rows that have not
	 * been laid out yet.
	 */
	static String name(ListView list, int i) {
		return ((FacebookFriend) list.getAdapter().getItem(i)).name;
	}

	@Test
	public void askFacebookFriendsOnTheAppAndInviteTheOthers() {
		signIn("alice", "Alice");
		registerWithFacebook("lena", "fbtoken-100002-lena");
		// signed in to Facebook, as its LoginButton does
		Session.openActiveSession(new ArrayList<String>());
		Settings settings = fromMenu(launch(), R.id.btnMenu_settings, Settings.class);
		FindFriends find = findFriends(settings);
		ListView list = v(find, R.id.lvFriends);
		// Row 0 is checked by username and rows 1 and 2 by Facebook name, which puts lena, the
		// member on the app, ahead of the two who are not.
		assertEquals("lena Mia Okafor Tomas Reyes", ((FacebookFriend) list.getAdapter().getItem(0)).username + " " + name(list, 1) + " " + name(list, 2));
		// Pressing follow with nothing picked only raises the please-pick-member dialog, and OK
		// dismisses it without closing the screen.
		shadowOf(find).clickMenuItem(R.id.followFriends);
		assertTrue(showing(find.getString(R.string.please_pick_member)));
		press(find.getString(R.string.ok));
		row(list, 0).performClick();
		shadowOf(find).clickMenuItem(R.id.followFriends);
		waitFor(find::isFinishing);
		// lena's first notification has type 13, the same type that FriendsTest's sent friend
		// requests leave.
		assertEquals(13, notes("lena").get(0).TypeId);

		// Lena, asked already, is left out now
		FindFriends again = findFriends(settings);
		ListView others = v(again, R.id.lvFriends);
		// Only the two friends who are not on the app remain, and row 0 carries their section
		// header with that count, giving "(2)".
		assertEquals(2, others.getAdapter().getCount());
		assertEquals(find.getString(R.string.facebook_user) + " (2)", ((TextView) row(others, 0).findViewById(R.id.tvHeader)).getText().toString());
		row(others, 0).performClick();
		shadowOf(again).clickMenuItem(R.id.followFriends);
		waitFor(() -> again.getString(R.string.follow_list_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The screen finishes only after the success alert's neutral button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(again::isFinishing);
		// Mia joins with her Facebook account: the invitation tells me
		registerWithFacebook("mia", "fbtoken-100004-mia");
		// mia's registration with her own token is the only step after the invite, and it gives
		// alice a notification of type 6.
		assertEquals(6, notes("alice").get(0).TypeId);
	}

	@Test
	public void addOnASearchResultAsksThem() {
		signIn("alice", "Alice");
		register("bob", "Bob Brown");
		Session.openActiveSession(new ArrayList<String>());
		FindFriends find = findFriends(fromMenu(launch(), R.id.btnMenu_settings, Settings.class));
		search(find, "brown");
		ListView results = v(find, R.id.lvSearchResult);
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		// The add button on the result row switches the screen back to lvFriends at once, so
		// visibility is checked without waiting. The follow menu item then sends the request, and
		// bob gets type 13.
		row(results, 0).findViewById(R.id.btnFriendUnfriend).performClick();
		assertEquals(View.VISIBLE, v(find, R.id.lvFriends).getVisibility());
		shadowOf(find).clickMenuItem(R.id.followFriends);
		waitFor(find::isFinishing);
		assertEquals(13, notes("bob").get(0).TypeId);
	}
}
