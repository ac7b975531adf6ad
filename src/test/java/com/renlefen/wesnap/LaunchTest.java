package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInServer;

/** Job 1: Launcher opens Main after its delay, and Main sends a logged-out user to LoginMain. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void server() throws Exception {
		StandInServer.ensureRunning();
		StandInServer.reset();
	}

	@Test
	public void launcherOpensMainWhichAsksForLogin() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent main = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());

		Main home = Robolectric.buildActivity(Main.class, main).setup().get();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginMain.class.getName(), login.getComponent().getClassName());
		Robolectric.buildActivity(LoginMain.class, login).setup();
	}
}
