/*
 * Checks what Main does for a signed-in user: storing the device id that the server records for
 * push, syncing groups into the local cache once the last sync is old enough, and the back-button
 * dialog whose options either stay or leave.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import com.renlefen.wesnap.apiobject.GroupForm;
import com.renlefen.wesnap.apiobject.GroupMember;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

/** Main's push registration and group sync for a signed-in user, and Exit. */
public class MainTest extends AppTest {

	@Test
	public void mainRegistersForPushAndSyncsGroupsWhenDue() {
		signIn("alice", "Alice");
		waitFor(() -> AccountUtil.getLastSyncTime(app) > 0);
		// a day later, bob has put alice in a group
		long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000;
		// This is 25 hours back (25 × 60 × 60 × 1000 = 90,000,000 ms), which the test expects Main
		// to treat as due for a sync.
		AccountUtil.setLastSyncTime(app, dayAgo);
		register("bob", "Bob");
		GroupForm group = new GroupForm();
		group.name = "Hiking";
		group.auth = authOf("bob");
		group.add = new GroupMember();
		group.add.ws = Arrays.asList("alice");
		assertEquals(0, api("/api/group/create", group).Status.Code);

		launch();
		// Both the newer sync time and a device id matching the server's must hold before the
		// cache is checked.
		waitFor(() -> AccountUtil.getLastSyncTime(app) > dayAgo
				&& AccountUtil.getDetail(app, "device_id").equals(StandInServer.deviceIdOf("alice")));
		assertFalse(AccountUtil.getDetail(app, "device_id").isEmpty());
		assertEquals("Hiking", Database.getCachedGroups(app).get(0).Name);
	}

	@Test
	public void backAsksAndExitLeaves() {
		signIn("alice", "Alice");
		Main main = launch();
		main.onBackPressed();
		ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llOptions);
		// Option 2 closes the dialog without finishing Main; option 0 finishes Main and the
		// launcher too.
		options.getChildAt(2).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llOptions);
		options.getChildAt(0).performClick();
		assertTrue(main.isFinishing() && launcher.isFinishing());
	}
}
