/*
 * Drives Facebook sign-in for the app. A Facebook session is opened through the native LoginButton
 * and its access token is cached, then the custom login layout sends that token to the server
 * through AsyncLoginViaFacebook. Server answers come back as local broadcasts: a success opens
 * Main, while a need-to-register answer fetches the Graph user and posts an AsyncRegistration
 * built from it. Session changes reach onSessionStateChange through UiLifecycleHelper's callback.
 * The boolean flags tie these async steps together so that login and registration are each sent
 * once per pending cycle.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.renlefen.wesnap.apiobject.FacebookLogin;
import com.renlefen.wesnap.apiobject.Registration;
import com.renlefen.wesnap.asynctask.AsyncLoginViaFacebook;
import com.renlefen.wesnap.asynctask.AsyncRegistration;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.widget.CustomFontButton;

import java.util.Arrays;

public class LoginMain extends SherlockFragmentActivityController implements View.OnClickListener,
		Request.GraphUserCallback {
	/**
	 * Result codes read from EXTRA_ACTION_CODE in the login_status and registration_status
	 * broadcasts; ACTION_USERNAME_EXIST is acted on only by the registration receiver.
	 */
	public static final int ACTION_SUCCESS = 0;
	public static final int ACTION_NEED_REGISTER = 1;
	public static final int ACTION_FAILED = 2;
	public static final int ACTION_USERNAME_EXIST = 3;
	
	public static final String EXTRA_ACTION_CODE = "extra_action_code";
	
	private LinearLayout facebookLoginButton;
	private ProgressBar pbSpinner;
	private Button btnPrivacy, btnLoginWesnap;

	/**
	 * Session from the most recent state change; Graph user requests run against it, and
	 * onCompleted drops user results once it is no longer the active session.
	 */
	private Session mFbSession;
	/**
	 * Token of the last opened session; when non-empty, a tap on the custom login button skips
	 * Facebook auth and goes straight to the server.
	 */
	private String latestAccessToken;

	/**
	 * mShouldDoRegistration makes each opened session refetch the Graph user;
	 * mSentRegistrationRequest stops onCompleted from posting a second registration;
	 * mAutoLoginAfterGetSession makes the next opened session trigger the server login;
	 * mIsLoggingIn blocks repeat logins until a login_status broadcast arrives.
	 */
	private boolean mShouldDoRegistration = false, mSentRegistrationRequest = false, mIsInForeground = false,
			mAutoLoginAfterGetSession = false, mIsLoggingIn = false;

	private GraphUser mGraphUser;

	// Facebook specific variables
	private LoginButton nativeFacebookLoginButton;

	private UiLifecycleHelper uiHelper;

	private Handler handler = new Handler();
	/**
	 * Retry for a failed Graph user fetch, posted 5000 ms later by onCompleted; it refetches only
	 * while no user has been stored and mIsInForeground is set.
	 */
	private Runnable detailsGetter = new Runnable() {
		@Override
		public void run() {
			if (mIsInForeground && (mGraphUser == null)) {
				getUserParticularsViaFacebook();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Written into the launch intent before super.onCreate, so the extra already reads false
		// when the base class's onCreate starts, whatever the caller passed.
		getIntent().putExtra("doAutoLogin", false);
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		
		// Receivers go up before any request can be sent and stay registered until onDestroy.
		registerLocalReceiver(loginStatusReceiver, "login_status");
		registerLocalReceiver(registerStatusReceiver, "registration_status");

		// UiLifecycleHelper needs every lifecycle call forwarded, as the overrides below do, and
		// passes session changes to callback.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.login_main);

		assignInterfaceVariables();
		setupFacebookVariables();

		btnPrivacy.setOnClickListener(this);
		btnLoginWesnap.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    unregisterLocalReceiver(loginStatusReceiver);
	    unregisterLocalReceiver(registerStatusReceiver);
	    uiHelper.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Code 99 matches none of the ACTION_ constants, so this activity's own
		// loginStatusReceiver, if still registered, only hides the spinner and clears
		// mIsLoggingIn.
		Intent cancelLogin = new Intent("login_status");
		cancelLogin.putExtra(LoginMain.EXTRA_ACTION_CODE, 99);
	    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(cancelLogin);
	}

	/**
	 * Called for every session change and replayed from onResume. When opened, it stores the
	 * Facebook id and token through AccountUtil and refetches the Graph user if registration is
	 * pending. If auto-login was armed, it clicks the custom login button, which now finds a token
	 * and sends it to the server. When closed, it blanks the stored token detail.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		mFbSession = session;
		if (state.isOpened()) {
			
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						String id = user.getId();
						AccountUtil.updateDetail(LoginMain.this, "facebook_id", id);
					}
				}
			});
			request.executeAsync();
			
			latestAccessToken = session.getAccessToken();
			System.out.println("Logged in...");
			System.out.println("Access Token received");

			if (state == SessionState.OPENED) {
				System.out.println("State is opened");
			} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
				System.out.println("State is opened token updated");
			}

			// Registration waits on mGraphUser, so a new session must fetch the user again.
			if (mShouldDoRegistration) {
				getUserParticularsViaFacebook();
			}

			AccountUtil.updateDetail(this, "facebook_access_token", latestAccessToken);

			if (mAutoLoginAfterGetSession) {
				System.out.println("autoLogin is true");
				// Replays from onResume and token updates can reach this point repeatedly;
				// mIsLoggingIn allows one server login until a login_status broadcast clears it.
				if (!mIsLoggingIn) {
					mIsLoggingIn = true;
					facebookLoginButton.performClick();
				}
			} else {
				System.out.println("autoLogin is false");
			}
		} else if (state.isClosed()) {
			System.out.println("Logged out...");
			AccountUtil.updateDetail(getApplication(), "facebook_access_token", "");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Replays the active session's current state on each resume; only opened or closed states
		// are passed on.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
		mIsInForeground = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		mIsInForeground = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		uiHelper.onSaveInstanceState(savedState);
	}

	@Override
	public void onClick(View v) {
		if (v == facebookLoginButton) {
			showLoading();
			// Cached-token path: log in to the server directly and disable the button so a second
			// tap cannot send another request.
			if (notNullAndNotEmpty(latestAccessToken)) {
				System.out.println("Fb access Token not null");
				sendLoginRequestToServer(latestAccessToken);
				facebookLoginButton.setEnabled(false);
			} else {
				System.out.println("Fb access Token is null");
				// No token yet: doFbLogin arms auto-login, so this tap continues as a server login
				// once the session opens.
				doFbLogin();
			}
		} else if (v == btnPrivacy) {
			Intent privacyUrl = new Intent(this, WebActivity.class);
			privacyUrl.putExtra("extra_url", 1);
			startActivity(privacyUrl);
		} else if (v == btnLoginWesnap) {
			// LoginWesnap's Back starts LoginMain again.
			startActivity(new Intent(this, LoginWesnap.class));
			finish();
		}
	}

	/**
	 * Handles server login results; every broadcast, including an unknown code, hides the spinner
	 * and allows another login.
	 */
	private BroadcastReceiver loginStatusReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        int actionCode = intent.getIntExtra(EXTRA_ACTION_CODE, -1);
	        
	        hideLoading();
	        mIsLoggingIn = false;
	        facebookLoginButton.setEnabled(true);
	        
	        switch (actionCode) {
	        	case ACTION_SUCCESS:
	        		// Stored as Y before moving on to Main; CLEAR_TOP with SINGLE_TOP reuses an
	        		// existing Main and drops the activities above it.
	        		AccountUtil.updateDetail(LoginMain.this, "request_facebook_group_list", "Y");
	        		
	        		Intent i = new Intent(getApplication(), Main.class);
	        		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		startActivity(i);
	        		finish();
	        		break;
	        		
	        	case ACTION_NEED_REGISTER:
	        		mShouldDoRegistration = true;
	        		// If mGraphUser is still null, the call below sends nothing; the fetch started
	        		// here then posts the registration from onCompleted, because
	        		// mSentRegistrationRequest is still false.
	        		getUserParticularsViaFacebook();
	        		sendRegistrationRequest(false);
	        		break;
	        		
	        	case ACTION_FAILED:
	        		Prompter.promptUnableProcess(LoginMain.this);
	        		break;
	        }
	    }
	};

	/**
	 * Handles server registration results, which arrive only after sendRegistrationRequest has
	 * posted an AsyncRegistration.
	 */
	private BroadcastReceiver registerStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int actionCode = intent.getIntExtra(EXTRA_ACTION_CODE, -1);
			
			hideLoading();
			
			switch (actionCode) {
				case ACTION_SUCCESS:
					Intent i = new Intent(getApplication(), Main.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					break;
					
				case ACTION_FAILED:
					Prompter.promptUnableProcess(LoginMain.this);
					break;
					
				// Retries with a generated username. mSentRegistrationRequest is already true, so
				// the fetch started here only refreshes mGraphUser and does not post a second
				// registration.
				case ACTION_USERNAME_EXIST:
					mShouldDoRegistration = true;
					getUserParticularsViaFacebook();
					sendRegistrationRequest(true);
					break;
			}
		}
	};

	/**
	 * The result comes back as a login_status broadcast, handled by loginStatusReceiver.
	 */
	private void sendLoginRequestToServer(String accessToken) {
		FacebookLogin fbLogin = new FacebookLogin();
		fbLogin.AccessToken = accessToken;

		new AsyncLoginViaFacebook(getApplication(), fbLogin).execute("");
	}

	/**
	 * Builds the registration from mGraphUser, stored device details and the cached token. With no
	 * Graph user yet, it only shows the spinner and returns, leaving mSentRegistrationRequest
	 * false so that onCompleted can send later.
	 */
	private void sendRegistrationRequest(boolean includeRandomNumberInUsername) {
		showLoading();
		
		if (mGraphUser != null) {
			// Stays 0 if the package lookup throws.
			int appVersion = 0;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				appVersion = pInfo.versionCode;
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

			Registration registration = new Registration();

			// wesnap info
			registration.setNewWs();
			registration.ws.Name = mGraphUser.getName();
			if (includeRandomNumberInUsername) {
				// The name is user followed by the current millisecond clock value, so each retry
				// after ACTION_USERNAME_EXIST sends a different name.
				String tempUsername = "user" + String.valueOf(System.currentTimeMillis());
				
				registration.ws.Username = tempUsername;
			} else {
				registration.ws.Username = mGraphUser.getUsername();
			}
			
			
			// Email is sent as an empty string when the Graph user has no email property.
			registration.ws.Email = (mGraphUser.getProperty("email") == null) ? "" : mGraphUser.getProperty("email")
					.toString();
			registration.ws.Password = "wesnap-user";
			registration.ws.DeviceId = AccountUtil.getDetail(this, "device_id");
			registration.ws.PlatformId = 1;
			registration.ws.AppVersion = appVersion;

			// Public Graph picture URL at 300x300, built from the user id and also saved locally
			// as image_url.
			String profileImageUrl = "http://graph.facebook.com/" + mGraphUser.getId() + "/picture?width=300&height=300";
			registration.ws.ProfilePictureURL = profileImageUrl;
			AccountUtil.updateDetail(this, "image_url", profileImageUrl);
			

			// facebook info
			registration.setNewFb();
			registration.fb.AccessToken = latestAccessToken;
			
			new AsyncRegistration(getApplication(), registration).execute("");
			
			// Set only after a send, so a null mGraphUser never blocks a later attempt.
			mSentRegistrationRequest = true;
		}
	}

	/**
	 * Must run after assignInterfaceVariables, since it uses the views looked up there.
	 */
	private void setupFacebookVariables() {

		facebookLoginButton.setFocusable(true);
		facebookLoginButton.setOnClickListener(this);

		// These permissions are requested when the native LoginButton opens a session.
		nativeFacebookLoginButton.setReadPermissions(Arrays.asList("email", "user_about_me", "xmpp_login",
				"read_mailbox", "user_relationships", "read_friendlists"));
	}

	private void assignInterfaceVariables() {
		facebookLoginButton = (LinearLayout) findViewById(R.id.facebookLoginButton);
		pbSpinner = (ProgressBar) findViewById(R.id.pbSpinner);
		btnPrivacy = (CustomFontButton) findViewById(R.id.btnPrivacy);
		btnLoginWesnap = (CustomFontButton) findViewById(R.id.btnLoginWesnap);

		// For Facebook
		nativeFacebookLoginButton = (LoginButton) findViewById(R.id.authButton);
	}

	/**
	 * The native LoginButton is clicked in code to start Facebook auth; the armed flag lets
	 * onSessionStateChange continue on to the server login.
	 */
	private void doFbLogin() {
		mAutoLoginAfterGetSession = true;
		nativeFacebookLoginButton.performClick();
	}

	private void showLoading() {
		pbSpinner.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		pbSpinner.setVisibility(View.INVISIBLE);
	}

	/**
	 * The result is delivered to this activity's onCompleted.
	 */
	private void getUserParticularsViaFacebook() {
		Request.newMeRequest(mFbSession, this)
				.executeAsync();
	}

	@Override
	public void onCompleted(GraphUser user, Response response) {
		// Users from a session that is no longer active are ignored; the error handling below
		// still runs.
		if (mFbSession == Session.getActiveSession()) {
			if (user != null) {
				mGraphUser = user;

				// Sends at most once per pending registration; later fetches only refresh
				// mGraphUser.
				if (!mSentRegistrationRequest) {
					sendRegistrationRequest(false);
				}
			}
		}
		
		// Any error, even one that comes with a user, schedules detailsGetter to retry 5000 ms
		// later.
		if (response.getError() != null) {
			System.out.println(response.getError().getErrorMessage());

			// Retry fetching the user details later
			handler.postDelayed(detailsGetter, 5000);
		}
	}

	/**
	 * Passed to UiLifecycleHelper in onCreate; routes every session state change into
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
}
