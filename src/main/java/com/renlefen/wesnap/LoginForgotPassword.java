/*
 * Asks the server to mail a password reset for a username or e-mail (AsyncForgotPassword). Like the
 * other login screens it is finished on the way out and leaves to LoginMain.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.renlefen.wesnap.apiobject.WeSnapLogin;
import com.renlefen.wesnap.asynctask.AsyncForgotPassword;
import com.renlefen.wesnap.widget.CustomFontEditText;

public class LoginForgotPassword extends SherlockFragmentActivityController implements View.OnClickListener {

	private CustomFontEditText usernameEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_forgot_password);

		usernameEditText = (CustomFontEditText) findViewById(R.id.usernameEditText);
		findViewById(R.id.sendButton).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		startActivity(new Intent(this, LoginMain.class));
	}

	@Override
	public void onClick(View v) {
		if (usernameEditText.getText().toString().isEmpty()) {
			Toast.makeText(this, getString(R.string.please_complete_fields), Toast.LENGTH_SHORT).show();
		} else {
			WeSnapLogin request = new WeSnapLogin();
			request.Username = usernameEditText.getText().toString();
			new AsyncForgotPassword(this, request).execute("");
		}
	}
}
