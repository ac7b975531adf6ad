/*
 * Runs the sign-up screen, which collects a name, username, email and password, checks the
 * username and email for availability in the background once typing pauses, and then submits a
 * registration request. Every background result comes back as a local broadcast, and
 * statusBroadcastReceiver turns it into progress, status and error views. Facebook or Twitter
 * credentials passed in the launching intent prefill the form and are attached to the request. At
 * start the screen also makes sure a GCM registration id is cached with its app version and
 * expiry, and it publishes that id as the device_id that registration sends.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlefen.wesnap.apiobject.Registration;
import com.renlefen.wesnap.asynctask.AsyncRegistration;
import com.renlefen.wesnap.asynctask.AsyncVerifyEmail;
import com.renlefen.wesnap.asynctask.AsyncVerifyUsername;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.io.IOException;
import java.sql.Timestamp;

public class LoginCreateAccount extends SherlockActivity implements View.OnClickListener {

	/**
	 * Base debounce in milliseconds; both text watchers add 500 to it, so the wait actually used
	 * is 1500 ms.
	 */
	public static final int VERIFIER_DELAY = 1000;
	
	/**
	 * Values of the "action" extra that the receiver matches: the first three report on the whole
	 * registration, the rest on the username and email checks.
	 */
	public static final String ACTION_DUP_FOUND = "user_exist";
	public static final String ACTION_SUCCEED = "succeed";
	public static final String ACTION_FAILED = "failed";
	public static final String ACTION_USERNAME_OK = "username_ok";
	public static final String ACTION_USERNAME_DUP = "duplicate_username";
	public static final String ACTION_USERNAME_FAIL = "username_not_ok";
	public static final String ACTION_EMAIL_OK = "email_ok";
	public static final String ACTION_EMAIL_DUP = "duplicate_email";
	public static final String ACTION_EMAIL_FAIL = "email_not_ok";


	/**
	 * Main-thread handler shared by both watchers and the Twitter prefill; because the same
	 * instance posts each verifier, removeCallbacks can cancel a pending check before it is
	 * reposted.
	 */
	private Handler handler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Intents whose action is the simple class name, or AsyncRegistration's registration_status,
        // reach the receiver; it is unregistered in onDestroy, so results arriving after that are dropped.
        IntentFilter statusFilter = new IntentFilter(LoginCreateAccount.class.getSimpleName());
        statusFilter.addAction("registration_status");
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(statusBroadcastReceiver, statusFilter);
        setContentView(R.layout.login_register);
        // Must come after setContentView and before refreshView, which dereferences every view
        // field this fills.
        assignInterfaceVariables();
        refreshView();
        
        // check for gcm registration status here
        Handler gcmStatusHandler = new Handler();
        // Posting defers the GCM check until the current main-thread message, this onCreate, has
        // finished.
        gcmStatusHandler.post(new Runnable() {
			
			@Override
			public void run() {
				checkGcmRegistrationStatus();				
			}
		});
    }     
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The Up button goes through onBackPressed, so LoginMain is relaunched just as with
            // the back key; every item returns true, so the menu event is always consumed.
            setResult(RESULT_CANCELED);
            onBackPressed();
        }
        return true;
    } 
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(statusBroadcastReceiver);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After super finishes this activity, LoginMain is started explicitly, so leaving always
		// lands there whatever the back stack holds.
		startActivity(new Intent(this, LoginMain.class));
	}


	@Override
	public void onClick(View view) {
		// Registration proceeds only while both status texts are hidden; they show after a
		// duplicate or unreachable-server result and are hidden again when a new check starts, so
		// a stale error blocks submission until that field is rechecked.
		if ((view == createAccountButton) && 
				(usernameStatusTextView.getVisibility() != View.VISIBLE) && 
				(emailStatusTextView.getVisibility() != View.VISIBLE)) {
			registerPressed();
		}
	}
	
	/**
	 * Register
	 */
	
	private void registerPressed() {
		// All four fields must be non-empty and the email must match Patterns.EMAIL_ADDRESS; each
		// failure shows a toast and returns before any request is built.
		if ((usernameEditText.getText().toString().isEmpty()) || 
				(nameEditText.getText().toString().isEmpty()) || 
				(emailEditText.getText().toString().isEmpty()) || 
				(passwordEditText.getText().toString().isEmpty())) {
			Toast.makeText(this, getString(R.string.please_complete_fields), Toast.LENGTH_SHORT).show();
			return;
		} else if (!isValidEmail(emailEditText.getText().toString())) {
			Toast.makeText(this, getString(R.string.please_use_valid_email), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Stays 0 if the package lookup throws, so the request still carries an AppVersion.
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
        } catch (Exception e) {
        	e.printStackTrace(System.out);
        }
		
		Registration registrationRequest = new Registration();
		registrationRequest.setNewWs();
		registrationRequest.ws.Name = nameEditText.getText().toString();
		registrationRequest.ws.Username = usernameEditText.getText().toString();
		registrationRequest.ws.Email = emailEditText.getText().toString();
		registrationRequest.ws.Password = passwordEditText.getText().toString();
		// Reads the device_id detail, which setRegistrationId writes once GCM registration returns
		// a non-empty id.
		registrationRequest.ws.DeviceId = AccountUtil.getDetail(this, "device_id");
		registrationRequest.ws.PlatformId = 1;
		registrationRequest.ws.AppVersion = versionCode;
		// Set by either social prefill; it is also saved under "image_url" before the request is
		// sent.
		if (profileImageUrl != null) {
			registrationRequest.ws.ProfilePictureURL = profileImageUrl;
			AccountUtil.updateDetail(this, "image_url", profileImageUrl);
		}
		
		if (facebookAccessToken != null) {
			registrationRequest.setNewFb();
			registrationRequest.fb.AccessToken = facebookAccessToken;
		}
		
		// The Twitter block is attached only when all three credentials arrived in the intent,
		// matching the check in refreshView.
		if ((twitterId != null) && (twitterAccessKey != null) && (twitterSecretKey != null)) {
			registrationRequest.setNewTw();
			registrationRequest.tw.TwitterId = twitterId;
			registrationRequest.tw.TwitterAccessKey = twitterAccessKey;
			registrationRequest.tw.TwitterSecretKey = twitterSecretKey;
		}
		
		// The overlay stays up until the receiver gets ACTION_DUP_FOUND or ACTION_FAILED;
		// ACTION_SUCCEED swaps its text and leaves the screen.
		progressLayout.setVisibility(View.VISIBLE);
		progressTextView.setText(getString(R.string.creating_account));
		new AsyncRegistration(getApplication(), registrationRequest).execute("");
	}
	
	/**
	 * View
	 */
	private void refreshView() {
		createAccountButton.setOnClickListener(this);
        // Caps name and username at 15 characters; setFilters replaces any filters the widgets
        // already had.
        nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) }); 
        usernameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) }); 
		usernameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit cancels the pending check and reposts it, so a check runs 1500 ms
				// after the last keystroke; typing "abc" quickly triggers one check, for "abc".
				// Programmatic setText from the prefills fires this too.
				handler.removeCallbacks(usernameVerifier);
				handler.postDelayed(usernameVerifier, VERIFIER_DELAY + 500);
				usernameProgressBar.setVisibility(View.INVISIBLE);
			}
		});
		
		emailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same debounce as the username watcher, using its own runnable, so the two checks
				// never cancel each other.
				handler.removeCallbacks(emailVerifier);
				handler.postDelayed(emailVerifier, VERIFIER_DELAY + 500);
				emailProgressBar.setVisibility(View.INVISIBLE);
			}
		});
		
		// Status texts start GONE, which leaves onClick free to register; the spinners and overlay
		// start hidden.
		usernameStatusTextView.setVisibility(View.GONE);
		emailStatusTextView.setVisibility(View.GONE);
		registrationStatusTextView.setVisibility(View.INVISIBLE);
		progressLayout.setVisibility(View.INVISIBLE);
		usernameProgressBar.setVisibility(View.INVISIBLE);
		emailProgressBar.setVisibility(View.INVISIBLE);
		
		// The Facebook prefill starts at once and relies on the currently active Session.
		facebookAccessToken = getIntent().getStringExtra("facebookAccessToken");
		if (facebookAccessToken != null) {
			getUserParticularsViaFacebook();
		}
		
		twitterId = getIntent().getStringExtra("twitterId");
		twitterAccessKey = getIntent().getStringExtra("twitterAccessKey");
		twitterSecretKey = getIntent().getStringExtra("twitterSecretKey");
		if ((twitterId != null) && (twitterAccessKey != null) && (twitterSecretKey != null)) {
			// The watchers are already attached when this runs, so the username it fills triggers
			// an availability check.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					getUserParticularsViaTwitter();
				}
			});
		}

	}
	
	/**
	 * Runs when the debounce fires: it hides the old status, shows the spinner and checks the
	 * current text, whose outcome returns through statusBroadcastReceiver.
	 */
	private Runnable usernameVerifier = new Runnable() {
		@Override
		public void run() {
			usernameProgressBar.setVisibility(View.VISIBLE);
			usernameStatusTextView.setVisibility(View.GONE);
			new AsyncVerifyUsername(getApplication(), usernameEditText.getText().toString()).execute("");
		}
	};
	
	/**
	 * Email counterpart of usernameVerifier; it reads the field when it fires, not when the edit
	 * happened.
	 */
	private Runnable emailVerifier = new Runnable() {
		@Override
		public void run() {
			emailProgressBar.setVisibility(View.VISIBLE);
			emailStatusTextView.setVisibility(View.GONE);
			new AsyncVerifyEmail(getApplication(), emailEditText.getText().toString()).execute("");
		}
	};
	
	private BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without the "action" extra, or with an unmatched value, are ignored.
			String action = intent.getStringExtra("action");	
			// AsyncRegistration reports 0 (succeed), 2 (failed) or 3 (user exists) as an int code.
			if ("registration_status".equals(intent.getAction())) {
				action = new String[]{ACTION_SUCCEED, null, ACTION_FAILED, ACTION_DUP_FOUND}[intent.getIntExtra("extra_action_code", 2)];
			}
			if (action != null) {
				if (action.equals(ACTION_EMAIL_DUP)) {
					emailStatusTextView.setText(getString(R.string.email_used));
					emailStatusTextView.setVisibility(View.VISIBLE);
					emailProgressBar.setVisibility(View.INVISIBLE);
					// Re-enables the field, which the Facebook prefill may have locked, so a taken
					// email can be changed.
					emailEditText.setEnabled(true);
				} else if (action.equals(ACTION_EMAIL_FAIL)) {
					emailStatusTextView.setText(getString(R.string.unable_to_reach_server));
					emailStatusTextView.setVisibility(View.VISIBLE);
					emailProgressBar.setVisibility(View.INVISIBLE);
				} else if (action.equals(ACTION_EMAIL_OK)) {
					// The status stays GONE, so the create button remains usable.
					emailProgressBar.setVisibility(View.INVISIBLE);
					
				} else if (action.equals(ACTION_USERNAME_DUP)) {
					usernameStatusTextView.setText(getString(R.string.username_used));
					usernameStatusTextView.setVisibility(View.VISIBLE);
					usernameProgressBar.setVisibility(View.INVISIBLE);
				} else if (action.equals(ACTION_USERNAME_FAIL)) {
					usernameStatusTextView.setText(getString(R.string.unable_to_reach_server));
					usernameStatusTextView.setVisibility(View.VISIBLE);
					usernameProgressBar.setVisibility(View.INVISIBLE);
				} else if (action.equals(ACTION_USERNAME_OK)) {
					usernameProgressBar.setVisibility(View.INVISIBLE);
				} else if (action.equals(ACTION_DUP_FOUND)) {
					// The server reported an existing user at registration time: the view is reset
					// and both fields are rechecked at once, without the debounce, so whichever is
					// taken gets its status text.
					progressLayout.setVisibility(View.INVISIBLE);
					registrationStatusTextView.setVisibility(View.INVISIBLE);
					emailStatusTextView.setVisibility(View.GONE);
					usernameStatusTextView.setVisibility(View.GONE);
					new AsyncVerifyUsername(getApplication(), usernameEditText.getText().toString()).execute("");
					new AsyncVerifyEmail(getApplication(), emailEditText.getText().toString()).execute("");
				} else if (action.equals(ACTION_FAILED)) {
					// The field statuses stay hidden, so the button can be pressed again to retry.
					progressLayout.setVisibility(View.INVISIBLE);
					registrationStatusTextView.setText(getString(R.string.registration_failed));
					registrationStatusTextView.setVisibility(View.VISIBLE);
					
				} else if (action.equals(ACTION_SUCCEED)) {
					// Waits 1000 ms so the success text can be read, then opens Main with
					// CLEAR_TOP and SINGLE_TOP and finishes this screen; local broadcasts arrive
					// on the main thread, so the new Handler binds there.
					progressTextView.setText(getString(R.string.registration_success));
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent mainIntent = new Intent(getApplication(), Main.class);
							mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(mainIntent);
							finish();
						}						
					}, 1000);
				} 
			}
		}
	};
		

	/** UI **/
	
	private CustomFontEditText nameEditText;
	private CustomFontEditText usernameEditText;
	private ProgressBar usernameProgressBar;
	private CustomFontTextView usernameStatusTextView;
	private CustomFontEditText emailEditText;
	private ProgressBar emailProgressBar;
	private CustomFontTextView emailStatusTextView;
	private CustomFontEditText passwordEditText;
	private LinearLayout progressLayout;
	private CustomFontTextView registrationStatusTextView;
	private CustomFontTextView progressTextView;
	private CustomFontButton createAccountButton;
	
	/**
	 * The casts assume the widget types declared in R.layout.login_register.
	 */
	private void assignInterfaceVariables() {
		nameEditText = (CustomFontEditText) findViewById(R.id.nameEditText);
		usernameEditText = (CustomFontEditText) findViewById(R.id.usernameEditText);
		usernameProgressBar = (ProgressBar) findViewById(R.id.usernameProgressBar);
		usernameStatusTextView = (CustomFontTextView) findViewById(R.id.usernameStatusTextView);
		emailEditText = (CustomFontEditText) findViewById(R.id.emailEditText);
		emailProgressBar = (ProgressBar) findViewById(R.id.emailProgressBar);
		emailStatusTextView = (CustomFontTextView) findViewById(R.id.emailStatusTextView);
		passwordEditText = (CustomFontEditText) findViewById(R.id.passwordEditText);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);		
		registrationStatusTextView = (CustomFontTextView) findViewById(R.id.registrationStatusTextView);
		progressTextView = (CustomFontTextView) findViewById(R.id.progressTextView);		
		createAccountButton = (CustomFontButton) findViewById(R.id.createAccountButton);		
	}	
	
	/**
	 * Null yields false; otherwise the whole sequence must match the platform email pattern.
	 */
	public boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}	
	
	/** FACEBOOK **/

	private String facebookAccessToken;
	private String profileImageUrl;
	/**
	 * Asks asynchronously for the signed-in user's profile through the active Session.
	 */
	private void getUserParticularsViaFacebook() {
		final Session facebookSession = Session.getActiveSession();
		Request request = Request.newMeRequest(facebookSession, new Request.GraphUserCallback() {
	    	@Override
	    	public void onCompleted(GraphUser user, Response response) {
	    		// The result is used only if the active session is still the one the request was
	    		// made with.
	    		if (facebookSession == Session.getActiveSession()) {
	    			if (user != null) {
	    				// Fields are set in order, so if a getter throws (for example, a null
	    				// email property), the earlier fields keep their values and the later ones
	    				// stay untouched. Name and email are locked, but the username stays
	    				// editable.
	    				try {
	    					nameEditText.setText(user.getFirstName());
	    					nameEditText.setEnabled(false);
	    					usernameEditText.setText(user.getUsername());					
	    					// Builds a 73x73 profile picture URL from the user id.
	    					profileImageUrl = "http://graph.facebook.com/" + user.getId() + "/picture?width=73&height=73";
	    					emailEditText.setText(user.getProperty("email").toString());
	    					emailEditText.setEnabled(false);
	    				} catch (Exception e) {
	    					e.printStackTrace(System.out);	
	    				}
	    			}
	    		}
	    		// Graph errors are only printed, and the form keeps whatever was filled.
	    		if (response.getError() != null) {
	    			System.out.println(response.getError().getErrorMessage());
	    		}
	    	}
	    });

		request.executeAsync();
	}

	/** TWITTER **/
	
	private String twitterId;
	private String twitterAccessKey;
	private String twitterSecretKey;
	/**
	 * Fills the name, username and picture from details cached through AccountUtil, skipping empty
	 * values; the email is left for the user to type.
	 */
	private void getUserParticularsViaTwitter() {
		try {
			String fetchedName = AccountUtil.getDetail(getApplication(), "name");
			String fetchedUsername = AccountUtil.getDetail(getApplication(), "username");
			String fetchedImageUrl = AccountUtil.getDetail(getApplication(), "image_url");
			
			// A null detail would throw here; the catch prints it and skips the remaining fields.
			if (!fetchedName.equals("")) {
				nameEditText.setText(fetchedName);
			}
			if (!fetchedUsername.equals("")) {
				usernameEditText.setText(fetchedUsername);				
			}
			if (!fetchedImageUrl.equals("")) {
				profileImageUrl = fetchedImageUrl;	
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);	
		}
	}
	
	/** GCM **/
	
	private void checkGcmRegistrationStatus() {
		Context context = getApplicationContext();
		String regid = getRegistrationId(context);
		
		// Starts background registration only when no valid cached id exists.
		if (regid.length() == 0) {
			registerBackground();
		}		
	}
	
	/** helper **/
	
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// A cached id counts only if it is present, was stored under the current versionCode and
		// has not expired; otherwise "" is returned, which triggers a new registration.
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.length() == 0) {
			Log.v(getString(R.string.app_name), "Registration not found.");
			return "";
		}
		
		// With Integer.MIN_VALUE as the default, a missing entry compares unequal to an ordinary
		// versionCode.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if ((registeredVersion != currentVersion) || (isRegistrationExpired(context))) {
			// app version changed or registration expired
			Log.v(getString(R.string.app_name), "App version changed or registration expired.");
			return "";
		}
		
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
		// All GCM values live in a private preferences file named after the app_name string.
		return getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
	}
	
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // Returns the installed versionCode; a failed lookup becomes a RuntimeException.
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	// should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private boolean isRegistrationExpired(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// checks if the information is not stale
		long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * Writes the same keys that getRegistrationId and isRegistrationExpired read.
	 */
	private void setRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(getString(R.string.app_name), "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
        	
		// registration expires after seven days
		long expirationTime = System.currentTimeMillis() + 604800000L;
        Log.i(getString(R.string.app_name), "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        // commit writes synchronously, on the main thread here, because onPostExecute calls this
        // method.
        editor.commit();
        
        // Also stores the id as device_id, which registerPressed sends as DeviceId.
        AccountUtil.updateDetail(getApplication(), "device_id", regId);
	}	
	
	private void registerBackground() {
		// doInBackground runs off the main thread; an IOException is printed and "" is returned.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String regid = "";
				GoogleCloudMessaging gcm = null;
				try {
					gcm = GoogleCloudMessaging.getInstance(getApplication());
					regid = gcm.register("YOUR_GCM_SENDER_ID");
				} catch (IOException ex) {
		        		ex.printStackTrace(System.out);
				}
				return regid;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.i(getString(R.string.app_name), "GCM registration success : " + result);
				// Only a non-empty id is stored; after a failure nothing is saved, so the next
				// onCreate tries again.
				if ((result != null) && (!result.isEmpty())) {
					setRegistrationId(getApplication(), result);
				}
			}
			
		}.execute(null, null, null);
	}
	
}
