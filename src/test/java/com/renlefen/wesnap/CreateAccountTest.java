/*
 * Walks the sign-up screens to the account form and checks three stages in order: a taken username
 * blocks creation, a blank field shows a toast, and a complete form registers and opens Main. It
 * then proves the account exists by logging in through the API.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;
import com.renlefen.wesnap.apiobject.WeSnapLogin;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/** Sign-up from LoginMain through LoginWesnap, with the username check and the form's own rules. */
public class CreateAccountTest extends AppTest {

	@Test
	public void signUpChecksFieldsThenRegisters() {
		// Pre-registering alice makes the form's username check report that name as taken.
		register("alice", "Alice");
		LoginMain loginMain = open(launch(), LoginMain.class);
		loginMain.findViewById(R.id.btnLoginWesnap).performClick();
		LoginWesnap loginWesnap = open(loginMain, LoginWesnap.class);
		loginWesnap.findViewById(R.id.signUpButton).performClick();
		LoginCreateAccount form = open(loginWesnap, LoginCreateAccount.class);
		TextView usernameStatus = (TextView) form.findViewById(R.id.usernameStatusTextView);
		View create = form.findViewById(R.id.createAccountButton);

		type(form, R.id.nameEditText, "Bob");
		type(form, R.id.usernameEditText, "alice");
		type(form, R.id.emailEditText, "bob@mail.example");
		type(form, R.id.passwordEditText, "pw");
		// Moving the clock on lets the form's delayed username check run.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		waitFor(() -> usernameStatus.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.username_used), usernameStatus.getText().toString());
		create.performClick();
		// The progress layout stays invisible, so with a taken username the click starts no
		// registration.
		assertEquals(View.INVISIBLE, form.findViewById(R.id.progressLayout).getVisibility());

		type(form, R.id.usernameEditText, "bob");
		type(form, R.id.passwordEditText, "");
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// Waits for the check on bob to finish, so the click below sees a free name and only the
		// empty password fails.
		waitFor(() -> form.findViewById(R.id.usernameProgressBar).getVisibility() != View.VISIBLE);
		create.performClick();
		assertEquals(app.getString(R.string.please_complete_fields), ShadowToast.getTextOfLatestToast());

		type(form, R.id.passwordEditText, "pw");
		create.performClick();
		await(form, Main.class);
		TextView progress = (TextView) form.findViewById(R.id.progressTextView);
		assertEquals(app.getString(R.string.registration_success), progress.getText().toString());
		// The registration request must not have gone over plain HTTP.
		assertFalse(StandInServer.overPlainHttp("/api/login/register"));
		WeSnapLogin login = new WeSnapLogin();
		// Logging in with the e-mail shows the account holds the form's e-mail and password.
		login.Username = "bob@mail.example";
		login.Password = "pw";
		assertEquals("bob", api("/api/login/ws", login).user.Username);
	}
}
