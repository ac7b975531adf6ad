/*
 * Shows the WeSnap email and password sign-in screen and passes valid input to LoginProgress,
 * which performs the login. The fields can be prefilled, and an error shown, from the launching
 * intent's email, password and error extras, which LoginProgress sets when it sends the user back.
 * The other links open the forgot-password, change-password and account-creation screens. Each
 * navigation finishes this activity.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

public class LoginWesnap extends SherlockActivity implements View.OnClickListener {

	private CustomFontEditText emailEditText, passwordEditText;
	private CustomFontButton signInButton, signUpButton;

	private CustomFontTextView forgotPasswordTextView, changePasswordTextView;
	private CustomFontTextView statusTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.login_wesnap);

		assignInterfaceVariables();
		refreshView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Clear Expected Result.
			setResult(RESULT_CANCELED);

			onBackPressed();
			break;
		}

		return true;
	}

	/**
	 * Returns to LoginMain after the default back handling finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		startActivity(new Intent(this, LoginMain.class));
	}

	/**
	 * Must run after assignInterfaceVariables, which fills in the views used here.
	 */
	private void refreshView() {
		signInButton.setOnClickListener(this);
		forgotPasswordTextView.setOnClickListener(this);
		changePasswordTextView.setOnClickListener(this);
		signUpButton.setOnClickListener(this);

		// The status line stays hidden unless an error extra arrives.
		statusTextView.setVisibility(View.INVISIBLE);

		String presavedEmail = getIntent().getStringExtra("email");
		String presavedPassword = getIntent().getStringExtra("password");
		if (presavedEmail != null) {
			emailEditText.setText(presavedEmail);
			// Places the cursor after the prefilled email.
			emailEditText.setSelection(presavedEmail.length());
		}

		if (presavedPassword != null) {
			passwordEditText.setText(presavedPassword);
		}

		String error = getIntent().getStringExtra("error");
		if (error != null) {
			statusTextView.setText(error);
			statusTextView.setVisibility(View.VISIBLE);
		}
	}

	private void assignInterfaceVariables() {
		emailEditText = (CustomFontEditText) findViewById(R.id.emailEditText);
		passwordEditText = (CustomFontEditText) findViewById(R.id.passwordEditText);

		statusTextView = (CustomFontTextView) findViewById(R.id.statusTextView);

		signInButton = (CustomFontButton) findViewById(R.id.signInButton);
		forgotPasswordTextView = (CustomFontTextView) findViewById(R.id.forgotPasswordTextView);
		changePasswordTextView = (CustomFontTextView) findViewById(R.id.changePasswordTextView);
		signUpButton = (CustomFontButton) findViewById(R.id.signUpButton);
	}

	@Override
	public void onClick(View v) {
		if (v == signInButton) {
			// Both fields must be non-empty; input made only of spaces still passes.
			if (emailEditText.getText().toString().isEmpty() || passwordEditText.getText().toString().isEmpty()) {
				Toast.makeText(this, getString(R.string.please_complete_fields), Toast.LENGTH_SHORT).show();
			} else {
				Intent loginProgress = new Intent(this, LoginProgress.class);
				// Uses the type, username and password keys that LoginProgress reads in onCreate.
				loginProgress.putExtra("type", LoginProgress.MODE_WC);
				loginProgress.putExtra("username", emailEditText.getText().toString());
				loginProgress.putExtra("password", passwordEditText.getText().toString());
				startActivity(loginProgress);
				// Finished here because LoginProgress starts a new LoginWesnap whenever it needs
				// this screen again.
				finish();
			}
		} else if (v == forgotPasswordTextView) {
			startActivity(new Intent(this, LoginForgotPassword.class));
			finish();
		} else if (v == changePasswordTextView) {
			startActivity(new Intent(this, ChangePassword.class));
			finish();
		} else if (v == signUpButton) {
			startActivity(new Intent(this, LoginCreateAccount.class));
			finish();
		}
	}
}
