package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.gson.Gson;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.GroupForm;
import com.renlefen.wesnap.apiobject.GroupMember;
import com.renlefen.wesnap.apiobject.Registration;
import com.renlefen.wesnap.apiobject.SnapForm;
import com.renlefen.wesnap.apiobject.WeSnapLogin;
import com.renlefen.wesnap.asynctask.AsyncLoginViaWeSnap;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInServer;

/**
 * Shared steps of the job tests: a fresh stand-in server, accounts made through its API, sign-in
 * through the app's own AsyncLoginViaWeSnap, the app started from Launcher, and waiting for the
 * app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final Gson GSON = new Gson();
	protected Application app;

	@Before
	public void freshServer() throws Exception {
		StandInServer.ensureRunning();
		StandInServer.reset();
		app = RuntimeEnvironment.getApplication();
		// static state would outlive this test: the app's open database and memory image cache (standing for the
		// last test's files), the local broadcast manager (with the last test's receivers) and the foreground flag
		ImageLoader.clearCache();
		for (Field f : new Field[] { Database.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		SherlockFragmentActivityController.isInForeground = false;
	}

	/** Registers an account on the server (username, name, e-mail username@mail.example, password "secret"). */
	protected static ApiResponse register(String username, String name) {
		Registration r = new Registration();
		r.setNewWs();
		r.ws.Username = username;
		r.ws.Name = name;
		r.ws.Email = username + "@mail.example";
		r.ws.Password = "secret";
		ApiResponse res = api("/api/login/register", r);
		assertEquals(0, res.Status.Code);
		return res;
	}

	/** Registers an account and signs in as it with the app's own login task (after a first start's AccountUtil.init). */
	protected void signIn(String username, String name) {
		register(username, name);
		logIn(username);
	}

	/** Signs in as an existing account with the app's own login task. */
	protected void logIn(String username) {
		AccountUtil.init(app); // as Main does on its first start
		WeSnapLogin login = new WeSnapLogin();
		login.Username = username;
		login.Password = "secret";
		new AsyncLoginViaWeSnap(app, login).execute("");
		waitFor(() -> !AccountUtil.getDetail(app, "auth_key").isEmpty());
	}

	/** The auth key the server gives username on login (another user acting through the API). */
	protected static String authOf(String username) {
		WeSnapLogin login = new WeSnapLogin();
		login.Username = username;
		login.Password = "secret";
		return api("/api/login/ws", login).user.AuthKey;
	}

	/** POSTs body as JSON (or GETs when body is null) to the stand-in server and parses the answer. */
	protected static ApiResponse api(String path, Object body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("https://api.example" + path).openConnection();
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(bytes);
			}
			return GSON.fromJson(bytes.toString("UTF-8"), ApiResponse.class);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The Launcher that launch() started last. */
	protected Activity launcher;

	/** Starts the app at Launcher and returns the screen it opens after its delay (Main). */
	protected Main launch() {
		launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return (Main) open(launcher, Main.class);
	}

	/** Builds the activity that from started last, checking its class, and takes it to resumed. */
	protected static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Waits (moving the clock on) until from has started an activity, then opens it as open does. */
	protected static <T extends Activity> T await(Activity from, Class<T> type) {
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return shadowOf(from).peekNextStartedActivity() != null;
		});
		return open(from, type);
	}

	/** Types text into the field id of screen. */
	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Runs the main looper (and so the app's AsyncTask results) until done holds (and throws nothing), or fails after 10 s. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (done.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException notYet) { // e.g. a list whose adapter is not set yet
				if (System.currentTimeMillis() > end) {
					throw notYet;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** owner creates group name with these members on the server; returns its id. */
	protected static long group(String owner, String name, String... members) {
		GroupForm f = new GroupForm();
		f.auth = authOf(owner);
		f.name = name;
		f.add = new GroupMember();
		f.add.ws = Arrays.asList(members);
		return api("/api/group/create", f).groupId;
	}

	/** owner posts a snap titled title to groupId (or, with null, shares it with shareTo); returns its id. */
	protected static long snap(String owner, Long groupId, String title, String... shareTo) {
		SnapForm f = new SnapForm();
		f.auth = authOf(owner);
		f.groupId = groupId;
		f.Title = f.Description = title;
		f.isInbox = groupId == null;
		f.shareTo = Arrays.asList(shareTo);
		f.ImageURL = "https://photo-storage.example/defaults/f2161676-e5a4-44f9-84d7-ca5ff8001729.jpg";
		f.MoodId = f.FrameId = 1;
		return api("/api/snap/create", f).snap.ID;
	}

	/** Whether v or a view inside it shows exactly this text. */
	protected static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
