/*
 * Walks the login screens reached from LoginMain against AppTest's server: username sign-in, a
 * wrong password and an unknown account, password reset and change, and the privacy page. The
 * helpers chain the screens in order (launch, LoginMain, LoginWesnap, LoginProgress), and each
 * test then awaits the screen or dialog that the server's answer leads to.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.renlefen.wesnap.apiobject.WeSnapLogin;
import com.renlefen.wesnap.util.AccountUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInServer;

/** The login screens opened from LoginMain. */
public class LoginTest extends AppTest {

	private LoginWesnap loginWesnap() {
		LoginMain loginMain = open(launch(), LoginMain.class);
		loginMain.findViewById(R.id.btnLoginWesnap).performClick();
		// LoginMain finishes itself when it opens LoginWesnap, so it is not left behind under the
		// new screen.
		assertTrue(loginMain.isFinishing());
		return open(loginMain, LoginWesnap.class);
	}

	/** Signs in on LoginWesnap and returns the LoginProgress it opens. */
	private LoginProgress signInWith(String username, String password) {
		LoginWesnap screen = loginWesnap();
		type(screen, R.id.emailEditText, username);
		type(screen, R.id.passwordEditText, password);
		screen.findViewById(R.id.signInButton).performClick();
		return open(screen, LoginProgress.class);
	}

	/** Waits for the answer dialog (after the progress dialog) and returns its message. */
	private static String answer() {
		// ProgressDialog is a subclass of AlertDialog, so the latest alert dialog is the progress
		// dialog until the answer replaces it; waiting for a non-progress dialog skips past it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void usernameLoginOpensMain() {
		register("alice", "Alice");
		await(signInWith("alice", "secret"), Main.class);
		assertEquals("alice", AccountUtil.getDetail(app, "username"));
		// StandInServer must have no plain-HTTP call on record for the login path.
		assertFalse(StandInServer.overPlainHttp("/api/login/ws"));
	}

	@Test
	public void wrongPasswordShowsMismatchAndUnknownAccountLeadsToSignUp() {
		register("alice", "Alice");
		// A wrong password returns to LoginWesnap with the mismatch message shown, while an
		// unknown username leads to account creation instead.
		LoginWesnap again = await(signInWith("alice", "wrong"), LoginWesnap.class);
		TextView status = (TextView) again.findViewById(R.id.statusTextView);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(app.getString(R.string.details_mismatch), status.getText().toString());
		await(signInWith("nobody", "secret"), LoginCreateAccount.class);
	}

	@Test
	public void forgotPasswordMailsReset() {
		register("alice", "Alice");
		LoginWesnap screen = loginWesnap();
		screen.findViewById(R.id.forgotPasswordTextView).performClick();
		LoginForgotPassword forgot = open(screen, LoginForgotPassword.class);
		// The reset is asked for by the e-mail address typed into the username field.
		type(forgot, R.id.usernameEditText, "alice@mail.example");
		forgot.findViewById(R.id.sendButton).performClick();
		assertEquals(app.getString(R.string.reset_mail_sent), answer());
	}

	@Test
	public void changePasswordChangesItOnServer() {
		register("alice", "Alice");
		LoginWesnap screen = loginWesnap();
		screen.findViewById(R.id.changePasswordTextView).performClick();
		ChangePassword change = open(screen, ChangePassword.class);
		type(change, R.id.usernameEditText, "alice");
		type(change, R.id.passwordEditText, "secret");
		type(change, R.id.newPasswordEditText, "better");
		change.findViewById(R.id.changeButton).performClick();
		assertEquals(app.getString(R.string.password_changed), answer());
		assertFalse(StandInServer.overPlainHttp("/api/login/password"));
		WeSnapLogin login = new WeSnapLogin();
		login.Username = "alice";
		login.Password = "better";
		// Logging in through the API with the new password must now succeed; Status.Code 0 is what
		// these tests take as success.
		assertEquals(0, api("/api/login/ws", login).Status.Code);
	}

	@Test
	public void privacyPolicyShowsPage() {
		LoginMain loginMain = open(launch(), LoginMain.class);
		loginMain.findViewById(R.id.btnPrivacy).performClick();
		WebActivity web = open(loginMain, WebActivity.class);
		assertEquals("http://api.example/privacy", shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl());
	}
}
