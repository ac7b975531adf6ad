/*
 * Tests my friends list, people search and the friend request life cycle, and holds static helpers
 * that FindFriendsTest imports. Server state is arranged through api calls (request, friends,
 * contact), while the UI is driven with Robolectric. The helpers find views, lay out list rows,
 * click dialog buttons by label and advance the main looper past the search delay. After acting in
 * the UI, each test reads the outcome back from the server through notes or users, so both the
 * screen and the stored state are checked.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** My friends, search people, friend requests sent, answered and undone, unfriend. */
public class FriendsTest extends AppTest {

	/** other asks me to be friends; I accept when accept is true. */
	static void request(String other, String me, boolean accept) {
		// Each call asserts status 0. With accept false the request stays pending, which is how
		// the tests set up outgoing or incoming requests.
		assertEquals(0, api("/api/user/friend", contact(authOf(other), me)).Status.Code);
		// Approval is sent with me's auth naming other, the reverse of the request.
		if (accept) assertEquals(0, api("/api/user/friend/approve", contact(authOf(me), other)).Status.Code);
	}

	/** Makes f0 ... f(n-1) friends of username, f(n-1) the newest. */
	static void friends(String username, int n) {
		// Friends are made in order, so the last one is the newest: for n = 21 that is f20, which
		// the paging test expects at the top. The usernames are fixed, so calling this twice in
		// one test would reuse the same names.
		for (int i = 0; i < n; i++) {
			register("f" + i, "F" + i);
			request("f" + i, username, true);
		}
	}

	static ContactsUpload contact(String auth, String username) {
		ContactsUpload c = new ContactsUpload();
		c.auth = auth;
		c.username = username;
		return c;
	}

	/** Main's menu item id opens screen. */
	static <T extends Activity> T fromMenu(Main main, int id, Class<T> screen) {
		// The item must be in main's view tree; otherwise findViewById returns null and the click
		// throws a NullPointerException.
		main.findViewById(id).performClick();
		return open(main, screen);
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V v(Activity a, int id) {
		// The cast is unchecked, so a wrong view type only surfaces as a ClassCastException where
		// the caller assigns the result.
		return (V) a.findViewById(id);
	}

	static String user(ListAdapter a, int i) {
		// Reads Username from the adapter item, so it also works for rows that have never been
		// drawn.
		return ((UserFriendModel) a.getItem(i)).Username;
	}

	/** Row i of list as the list shows it. */
	static View row(ListView list, int i) {
		// Makes the ListView shadow build the adapter's rows as children first; a list that was
		// never laid out has no child for getChildAt to return.
		Shadows.shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	/** Clicks the button labelled label in the dialog shown last. */
	static void press(String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains label, ignoring case, so the loop
		// below clicks only a Button whose text is exactly label.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View b : found) if (b instanceof Button && label.equals(((Button) b).getText().toString())) {
			b.performClick();
			return;
		}
		// Fails the test when the last dialog has no such button.
		throw new AssertionError("no button " + label);
	}

	/** Whether the dialog shown last shows text. */
	static boolean showing(String text) {
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// isShowing is also required, so a dismissed dialog whose views still hold the text gives
		// false. The text match is containment, ignoring case.
		return ShadowDialog.getLatestDialog().isShowing() && !found.isEmpty();
	}

	/** Waits until view shows text. */
	static void waitForText(View view, String text) {
		// The view is cast to TextView, so this also works on buttons, and it waits for exact
		// equality.
		waitFor(() -> text.equals(((TextView) view).getText().toString()));
	}

	/** Types text into MyFriendsFragment's search box and lets its one-second pause run out. */
	static void search(Activity screen, String text) {
		((TextView) v(screen, R.id.etSearchFriend)).setText(text);
		// Idling the main looper for one second also runs when the text is empty, which lets the
		// search test check that no loader appears for an empty box.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static List<Notification> notes(String username) {
		// Tests read index 0 as the notification caused by their last action.
		return api("/api/user/notification?auth=" + authOf(username), null).NotificationList;
	}

	static List<UserFriendModel> users(String path, String username) {
		// path must be an endpoint whose answer fills users, such as friendrequests or allfriends;
		// auth is the only query parameter appended.
		return api(path + "?auth=" + authOf(username), null).users;
	}

	@Test
	public void myFriendsArePagedAndPullToRefresh() {
		signIn("alice", "Alice");
		friends("alice", 21);
		MyFriendsActivity screen = fromMenu(launch(), R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView list = v(screen, R.id.lvFriends);
		// 21 friends are made so the list has to page. The test first waits for all 21 adapter
		// items.
		waitFor(() -> list.getAdapter().getCount() == 21);
		assertEquals("f20", user(list.getAdapter(), 0));
		Shadows.shadowOf(list).populateItems();
		// After the rows are laid out, position 20 must report view type 0 before its item is
		// read. Newest first puts f20 at 0 and f0 at 20.
		waitFor(() -> list.getAdapter().getItemViewType(20) == 0);
		assertEquals("f0", user(list.getAdapter(), 20));

		register("gina", "Gina");
		request("gina", "alice", true);
		SwipeRefreshLayout swipe = v(screen, R.id.swipe_container);
		// a pull shows the spinner and tells the listener
		swipe.setRefreshing(true);
		// The listener is read by reflection from SwipeRefreshLayout's private mListener field,
		// because setRefreshing alone does not call it. The reload it starts must both put gina on
		// top and turn the spinner off.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		waitFor(() -> "gina".equals(user(list.getAdapter(), 0)));
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void searchByNameOrEmailAndNothingFound() {
		signIn("alice", "Alice");
		register("bob", "Bob Brown");
		register("carol", "Carol");
		MyFriendsActivity screen = fromMenu(launch(), R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView results = v(screen, R.id.lvSearchResult);
		// "brown" matches only bob's display name, Bob Brown.
		search(screen, "brown");
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		assertEquals("bob", user(results.getAdapter(), 0));
		// back to my friends: the box is emptied, and empty text searches nothing
		v(screen, R.id.btnInviteFriends).performClick();
		assertEquals(View.GONE, results.getVisibility());
		search(screen, "");
		assertEquals(View.GONE, v(screen, R.id.pbSearchLoader).getVisibility());
		// An address-like query finds carol, so search matches on email as well as on name.
		search(screen, "carol@mail.example");
		waitFor(() -> "carol".equals(user(results.getAdapter(), 0)));
		search(screen, "nobody");
		// A search with no match hides the results, shows the no_results toast and brings
		// lvFriends back.
		waitFor(() -> results.getVisibility() == View.GONE);
		assertEquals(screen.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, v(screen, R.id.lvFriends).getVisibility());
	}

	@Test
	public void friendRequestFromSearchRowAndFromProfile() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		register("carol", "Carol");
		MyFriendsActivity screen = fromMenu(launch(), R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView results = v(screen, R.id.lvSearchResult);
		// "o" occurs in both Bob and Carol and not in Alice, so exactly two results are expected.
		search(screen, "o");
		waitFor(() -> results.getAdapter().getCount() == 2);
		View add = row(results, 0).findViewById(R.id.btnFriendUnfriend);
		add.performClick();
		// The row's button label changes only after the request has gone through, so the test
		// waits for it.
		waitForText(add, screen.getString(R.string.friend_request_sent));
		row(results, 1).performClick();
		ProfileActivity profile = open(screen, ProfileActivity.class);
		View action = v(profile, R.id.btnFriendAction);
		waitForText(action, screen.getString(R.string.add_as_friend));
		action.performClick();
		waitForText(action, screen.getString(R.string.friend_request_sent));
		// Both routes, the search row and the profile, leave the same notification type 13.
		assertEquals(13, notes("bob").get(0).TypeId);
		assertEquals(13, notes("carol").get(0).TypeId);
	}

	@Test
	public void cancelSentRequestsFromSearchRowAndFromProfile() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		register("carol", "Carol");
		request("alice", "bob", false);
		// alice asks both users before the screen opens, so both search rows start in the sent
		// state.
		request("alice", "carol", false);
		MyFriendsActivity screen = fromMenu(launch(), R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView results = v(screen, R.id.lvSearchResult);
		search(screen, "o");
		waitFor(() -> results.getAdapter().getCount() == 2);
		View sent = row(results, 0).findViewById(R.id.btnFriendUnfriend);
		assertEquals(screen.getString(R.string.friend_request_sent), ((TextView) sent).getText().toString());
		sent.performClick();
		// Taking a request back needs Yes in the confirm dialog, and the label then returns to
		// add.
		press("Yes");
		waitForText(sent, screen.getString(R.string.add));
		row(results, 1).performClick();
		ProfileActivity profile = open(screen, ProfileActivity.class);
		View action = v(profile, R.id.btnFriendAction);
		waitForText(action, screen.getString(R.string.friend_request_sent));
		action.performClick();
		press("Yes");
		waitForText(action, screen.getString(R.string.add_as_friend));
		// A sum of 0 means neither bob nor carol has a pending request left.
		assertEquals(0, users("/api/user/friendrequests", "bob").size() + users("/api/user/friendrequests", "carol").size());
	}

	@Test
	public void answerRequestsFromMyProfileListAndFromProfile() {
		signIn("alice", "Alice");
		for (String u : new String[] { "bob", "carol", "dave" }) {
			register(u, u.toUpperCase());
			request(u, "alice", false);
		}
		MyProfileActivity screen = fromMenu(launch(), R.id.btnMenu_profile, MyProfileActivity.class);
		LinearLayout requests = v(screen, R.id.llFriendRequestsContainer);
		waitFor(() -> requests.getChildCount() == 3);
		// Yes on the last row and No on the middle one each remove one row, so the count label
		// ends at (1).
		requests.getChildAt(2).findViewById(R.id.btnYes).performClick();
		waitFor(() -> requests.getChildCount() == 2);
		requests.getChildAt(1).findViewById(R.id.btnNo).performClick();
		waitFor(() -> requests.getChildCount() == 1);
		assertEquals("(1)", ((TextView) v(screen, R.id.tvFriendRequestCount)).getText().toString());
		requests.getChildAt(0).performClick();
		ProfileActivity profile = open(screen, ProfileActivity.class);
		View action = v(profile, R.id.btnFriendAction);
		waitForText(action, screen.getString(R.string.friend_request_received));
		action.performClick();
		// Accept in the profile's dialog makes them friends. Together with the Yes from the list,
		// alice has 2 friends and no pending requests.
		press("Accept");
		waitForText(action, screen.getString(R.string.friend));
		assertEquals(2, users("/api/user/allfriends", "alice").size());
		assertEquals(0, users("/api/user/friendrequests", "alice").size());
	}

	@Test
	public void unfriendFromProfile() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		request("bob", "alice", true);
		MyFriendsActivity screen = fromMenu(launch(), R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView list = v(screen, R.id.lvFriends);
		waitFor(() -> list.getAdapter().getCount() == 1);
		row(list, 0).performClick();
		ProfileActivity profile = open(screen, ProfileActivity.class);
		View action = v(profile, R.id.btnFriendAction);
		waitForText(action, screen.getString(R.string.friend));
		action.performClick();
		press("Yes");
		waitForText(action, screen.getString(R.string.add_as_friend));
		assertEquals(0, users("/api/user/allfriends", "alice").size());
		// After the unfriend, the MyFriendsActivity underneath shows its empty view once it
		// reloads.
		waitFor(() -> v(screen, R.id.tvEmpty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void acceptingARequestTakenBackMeanwhileFails() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		request("bob", "alice", false);
		MyProfileActivity screen = fromMenu(launch(), R.id.btnMenu_profile, MyProfileActivity.class);
		LinearLayout requests = v(screen, R.id.llFriendRequestsContainer);
		waitFor(() -> requests.getChildCount() == 1);
		// bob takes his request back through the API after the list has loaded, so the row the
		// test then accepts is stale. The server refuses, an error dialog shows, and the row
		// stays.
		api("/api/user/friend/delete", contact(authOf("bob"), "alice"));
		requests.getChildAt(0).findViewById(R.id.btnYes).performClick();
		waitFor(() -> showing(screen.getString(R.string.unable_to_process_request)));
		assertEquals(1, requests.getChildCount());
	}
}
