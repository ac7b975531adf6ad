package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 44-49: my friends, search people, friend requests sent, answered and undone, unfriend. */
public class FriendsTest extends AppTest {

	/** other asks me to be friends; I accept when accept is true. */
	static void request(String other, String me, boolean accept) {
		assertEquals(0, api("/api/user/friend", contact(authOf(other), me)).Status.Code);
		if (accept) assertEquals(0, api("/api/user/friend/approve", contact(authOf(me), other)).Status.Code);
	}

	static ContactsUpload contact(String auth, String username) {
		ContactsUpload c = new ContactsUpload();
		c.auth = auth;
		c.username = username;
		return c;
	}

	/** Main's menu item id opens screen. */
	<T extends Activity> T fromMenu(int id, Class<T> screen) {
		Main main = launch();
		main.findViewById(id).performClick();
		return open(main, screen);
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V v(Activity a, int id) {
		return (V) a.findViewById(id);
	}

	static String user(ListAdapter a, int i) {
		return ((UserFriendModel) a.getItem(i)).Username;
	}

	@Test
	public void myFriendsArePagedAndPullToRefresh() {
		signIn("alice", "Alice");
		for (int i = 0; i < 21; i++) {
			register("f" + i, "F" + i);
			request("f" + i, "alice", true);
		}
		MyFriendsActivity screen = fromMenu(R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView list = v(screen, R.id.lvFriends);
		waitFor(() -> list.getAdapter().getCount() == 21);
		assertEquals("f20", user(list.getAdapter(), 0));
		Shadows.shadowOf(list).populateItems();
		waitFor(() -> list.getAdapter().getItemViewType(20) == 0);
		assertEquals("f0", user(list.getAdapter(), 20));

		register("gina", "Gina");
		request("gina", "alice", true);
		SwipeRefreshLayout swipe = v(screen, R.id.swipe_container);
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		waitFor(() -> "gina".equals(user(list.getAdapter(), 0)));
		assertFalse(swipe.isRefreshing());
	}
}
