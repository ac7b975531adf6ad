/*
 * Changes the password of a username or e-mail given the old one (AsyncChangePassword). Opened
 * from LoginWesnap it leaves to LoginMain like the other login screens; opened from Settings the
 * user is signed in, so the username is filled in and Back returns to Settings.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.renlefen.wesnap.apiobject.ChangePasswordForm;
import com.renlefen.wesnap.asynctask.AsyncChangePassword;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.widget.CustomFontEditText;

public class ChangePassword extends SherlockFragmentActivityController implements View.OnClickListener {

	private CustomFontEditText usernameEditText, passwordEditText, newPasswordEditText;

	private boolean isLoggedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_change_password);

		usernameEditText = (CustomFontEditText) findViewById(R.id.usernameEditText);
		passwordEditText = (CustomFontEditText) findViewById(R.id.passwordEditText);
		newPasswordEditText = (CustomFontEditText) findViewById(R.id.newPasswordEditText);
		findViewById(R.id.changeButton).setOnClickListener(this);

		isLoggedIn = notNullAndNotEmpty(AccountUtil.getDetail(this, "auth_key"));
		if (isLoggedIn) {
			usernameEditText.setText(AccountUtil.getDetail(this, "username"));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (!isLoggedIn) {
			startActivity(new Intent(this, LoginMain.class));
		}
	}

	@Override
	public void onClick(View v) {
		ChangePasswordForm form = new ChangePasswordForm();
		form.Username = usernameEditText.getText().toString();
		form.Password = passwordEditText.getText().toString();
		form.NewPassword = newPasswordEditText.getText().toString();
		// All fields must be non-empty, as on the sign-in form.
		if (form.Username.isEmpty() || form.Password.isEmpty() || form.NewPassword.isEmpty()) {
			Toast.makeText(this, getString(R.string.please_complete_fields), Toast.LENGTH_SHORT).show();
		} else {
			new AsyncChangePassword(this, form).execute("");
		}
	}
}
