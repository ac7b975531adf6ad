package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlefen.wesnap.apiobject.FacebookLogin;
import com.renlefen.wesnap.util.AccountUtil;
import org.junit.Test;
import standin.StandInServer;

/** Facebook login from LoginMain registers an unknown Facebook user (user 100001 of the stand-in). */
public class FacebookLoginTest extends AppTest {

	/** Logs in with Facebook from LoginMain until Main shows; returns the username the server knows for the token. */
	private String logInWithFacebook() {
		LoginMain loginMain = open(launch(), LoginMain.class);
		loginMain.findViewById(R.id.facebookLoginButton).performClick();
		await(loginMain, Main.class);
		assertFalse(StandInServer.overPlainHttp("/api/login/fb"));
		FacebookLogin login = new FacebookLogin();
		login.AccessToken = "fbtoken-100001-sam";
		String username = api("/api/login/fb", login).user.Username;
		assertEquals(username, AccountUtil.getDetail(app, "username"));
		return username;
	}

	@Test
	public void unknownFacebookUserIsRegistered() {
		assertEquals("samcarter", logInWithFacebook());
	}

	@Test
	public void takenUsernameMakesRegistrationRetry() {
		register("samcarter", "Other Sam");
		assertTrue(logInWithFacebook().matches("user\\d+"));
	}
}
