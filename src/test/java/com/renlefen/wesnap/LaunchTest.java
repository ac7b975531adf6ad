package com.renlefen.wesnap;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Launcher opens Main after its delay; Main sends a logged-out user to LoginMain. */
public class LaunchTest extends AppTest {

	@Test
	public void launcherOpensMainWhichAsksForLogin() {
		open(launch(), LoginMain.class);
	}

	@Test
	public void signedInUserStaysOnMain() {
		signIn("alice", "Alice");
		Main main = launch();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
