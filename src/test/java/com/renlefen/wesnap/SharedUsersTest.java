/*
 * Seeds a snap that alice shares with bob and carol, reaches it through Main's menu, the profile
 * hub and My snaps, and checks the feed row's "Shared with" text, the SharedUsers count line, and
 * that tapping a listed user starts a screen carrying that user's username.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;

/** The "Shared with ..." link of a feed row (here My snaps) lists the users the snap went to. */
public class SharedUsersTest extends AppTest {

	@Test
	public void sharedWithLinkListsTheRecipients() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		register("carol", "Carol");
		snap("alice", null, "Secret", "bob", "carol");
		Main main = launch();
		main.findViewById(R.id.tbMoreButton).performClick();
		main.findViewById(R.id.btnMenu_profile).performClick();
		MyProfileActivity profile = open(main, MyProfileActivity.class);
		profile.findViewById(R.id.mySnapsView).performClick();
		MySnapsActivity mySnaps = open(profile, MySnapsActivity.class);
		ListView list = (ListView) mySnaps.findViewById(R.id.lvActivities);
		// The feed loads asynchronously, so the test waits for a first row before reading its
		// link.
		waitFor(() -> list.getChildCount() > 0);
		TextView link = (TextView) list.getChildAt(0).findViewById(R.id.tvInboxUsers);
		assertEquals("Shared with Bob and Carol", link.getText().toString());

		link.performClick();
		SharedUsers shared = open(mySnaps, SharedUsers.class);
		assertEquals("Shared with 2 people", ((TextView) shared.findViewById(R.id.descriptionTextView)).getText().toString());
		ListView users = (ListView) shared.findViewById(R.id.lvUsers);
		assertTrue(shows(users.getChildAt(1), "Carol"));
		users.getChildAt(1).performClick();
		// Only the username extra of the started screen is checked, not its class.
		assertEquals("carol", shadowOf(shared).getNextStartedActivity().getStringExtra("username"));
	}
}
