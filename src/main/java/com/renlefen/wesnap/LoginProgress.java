/*
 * Runs one login for the type given in the launching intent (WeSnap credentials, a Facebook token
 * or Twitter keys) by starting the matching async task. It then waits for a local broadcast on the
 * action named after this class's simple name. The broadcast's action string picks the next
 * screen: home on success, account creation with the login's credentials when registration is
 * needed, or the originating login screen on failure or mismatch. onBackPressed is the shared exit
 * and picks that screen from currentLoginType.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.apiobject.FacebookLogin;
import com.renlefen.wesnap.apiobject.TwitterLogin;
import com.renlefen.wesnap.apiobject.WeSnapLogin;
import com.renlefen.wesnap.asynctask.AsyncLoginViaFacebook;
import com.renlefen.wesnap.asynctask.AsyncLoginViaTwitter;
import com.renlefen.wesnap.asynctask.AsyncLoginViaWeSnap;

public class LoginProgress extends SherlockActivity implements View.OnClickListener {
	/**
	 * Values of the type extra; any other value ends the activity in onCreate.
	 */
	public static final int MODE_WC = 1;
	public static final int MODE_FB = 2;
	public static final int MODE_TW = 3;

	/**
	 * Values expected in the action extra of the result broadcast.
	 */
	public static final String ACTION_FAILED = "failed";
	public static final String ACTION_SUCCESS = "succeed";
	public static final String ACTION_NEED_REGISTER = "need_registration";
	public static final String ACTION_DETAILS_MISMATCH = "details_mismatch";

	private int currentLoginType;

	private FacebookLogin fbLogin;
	private TwitterLogin twLogin;
	private WeSnapLogin wcLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Registered before any task starts so that no result is missed; removed in onDestroy.
		LocalBroadcastManager.getInstance(getApplication()).registerReceiver(broadcastReceiver,
				new IntentFilter(LoginProgress.class.getSimpleName()));

		setContentView(R.layout.login_progress);

		assignInterfaceVariables();
		refreshView();

		currentLoginType = getIntent().getIntExtra("type", 0);
		// An unknown type, including 0 when the extra is missing, goes back to LoginMain through
		// the default case of onBackPressed; the switch below then matches nothing, so no request
		// is sent.
		if ((currentLoginType != MODE_WC) && (currentLoginType != MODE_FB) && (currentLoginType != MODE_TW)) {
			onBackPressed();
		}

		switch (currentLoginType) {
		case MODE_WC:
			wcLogin = new WeSnapLogin();
			// These keys match the ones LoginWesnap puts in its sign-in intent.
			wcLogin.Username = getIntent().getStringExtra("username");
			wcLogin.Password = getIntent().getStringExtra("password");

			new AsyncLoginViaWeSnap(getApplication(), wcLogin).execute("");

			break;

		case MODE_FB:
			fbLogin = new FacebookLogin();
			fbLogin.AccessToken = getIntent().getStringExtra("accessToken");

			new AsyncLoginViaFacebook(getApplication(), fbLogin).execute("");

			break;

		case MODE_TW:
			twLogin = new TwitterLogin();
			twLogin.TwitterId = getIntent().getStringExtra("twitterId");
			twLogin.TwitterAccessKey = getIntent().getStringExtra("accessKey");
			twLogin.TwitterSecretKey = getIntent().getStringExtra("secretKey");

			new AsyncLoginViaTwitter(getApplication(), twLogin).execute("");
			break;
		}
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

		// Consumes every menu item, not only home.
		return true;
	}

	private void refreshView() {

	}

	private void assignInterfaceVariables() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// WeSnap logins return to LoginWesnap with the entered credentials prefilled; every other
		// type, including an invalid one, returns to LoginMain with auto-login off.
		Intent i = null;
		switch (currentLoginType) {
		case MODE_WC:
			i = new Intent(this, LoginWesnap.class);
			if (wcLogin != null) {
				i.putExtra("email", wcLogin.Username);
				i.putExtra("password", wcLogin.Password);
			}
			startActivity(i);
			break;
			
		default:
			i = new Intent(this, LoginMain.class);
			i.putExtra("doAutoLogin", false);
			startActivity(i);
			break;
		}

		finish();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no action extra, or an unknown one, are ignored and the activity
			// keeps waiting.
			String action = intent.getStringExtra("action");

			if (action != null) {
				if (action.equals(ACTION_SUCCESS)) {
					Intent i = new Intent(getApplication(), Main.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else if (action.equals(ACTION_NEED_REGISTER)) {
					Intent i = new Intent(getApplication(), LoginCreateAccount.class);

					// Only the current mode's credentials are forwarded; a WeSnap login passes
					// none.
					switch (currentLoginType) {
					case MODE_WC:
						break;

					case MODE_FB:
						i.putExtra("facebookAccessToken", fbLogin.AccessToken);
						break;

					case MODE_TW:
						i.putExtra("twitterId", twLogin.TwitterId);
						i.putExtra("twitterAccessKey", twLogin.TwitterAccessKey);
						i.putExtra("twitterSecretKey", twLogin.TwitterSecretKey);
						break;
					}

					startActivity(i);
					finish();
				} else if (action.equals(ACTION_FAILED)) {
					Toast.makeText(getApplication(), getString(R.string.unable_to_reach_server), Toast.LENGTH_SHORT)
							.show();
					// The failure path reuses onBackPressed, so the user lands on the screen that
					// matches currentLoginType.
					onBackPressed();
				} else if (action.equals(ACTION_DETAILS_MISMATCH)) {
					// Unlike the failure path, this always opens LoginWesnap and passes the error
					// text, which that screen shows in its status view.
					Intent i = new Intent(getApplication(), LoginWesnap.class);
					if (wcLogin != null) {
					i.putExtra("email", wcLogin.Username);
					i.putExtra("password", wcLogin.Password);
					}
					i.putExtra("error", context.getString(R.string.details_mismatch));
					startActivity(i);
					finish();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {

	}
}
