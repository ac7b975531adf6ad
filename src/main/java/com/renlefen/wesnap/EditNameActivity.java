/*
 * Edits the user's profile name with a 20-character limit. A text watcher updates the
 * remaining-character count and enables Save only when the text is non-empty and differs from the
 * stored name. Save first writes the new name into the stored account details and then builds a
 * full profile update from those details, so the order of the two steps decides which name is
 * sent.
 */
package com.renlefen.wesnap;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.apiobject.UpdateUserProfile;
import com.renlefen.wesnap.asynctask.AsyncUpdateUserProfile;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

public class EditNameActivity extends SherlockFragmentActivityController {
	
	private EditText etTitle;
	private LinearLayout llTitleBar;
	private TextView tvCharCount;
	private TextView tvPageTitle;
	private TextView tvEditTextNote;
	private Button btnSave;
	
	private boolean mEdited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// hide the title bar
		requestWindowFeature(1L);
		titleBarHidden = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_details_edit);

		initWidgets();
	}
	
	private void initWidgets() {
		assignInterfaceVariables();
		tvPageTitle.setText("Edit Profile Name");
		tvEditTextNote.setText("Profile Name");
		etTitle.setHint("Name: Tap here to type");
		// The starting value shown before the stored name is filled in further down.
		tvCharCount.setText(String.valueOf(20));
		
		btnSave = (Button) findViewById(R.id.btnSave);
		llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
		
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});
		btnSave.setEnabled(mEdited);
		
		llTitleBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The length filter caps input at 20 characters, which keeps the count below from going
		// negative.
		etTitle.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		etTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				final int MAX_TEXT_COUNT = 20;
				int currTextLength = s.toString().length();
				// For example, "Alice" leaves 15.
				int availableCharLeft = MAX_TEXT_COUNT - currTextLength;
				tvCharCount.setText(String.valueOf(availableCharLeft));

				mEdited = false;
				// Save stays disabled for empty text and for text equal to the stored name, so
				// only a real change can be saved.
				if (!s.toString().equals(AccountUtil.getDetail(getApplicationContext(), "name")) && s.toString().length() != 0) {
					mEdited = true;
				}
				btnSave.setEnabled(mEdited);
				supportInvalidateOptionsMenu();
			}
		});
		
		// Setting the text after the watcher is attached fires afterTextChanged. That updates the
		// counter for the stored name and leaves Save disabled, because the text matches.
		etTitle.setText(AccountUtil.getDetail(this, "name"));
	}
	
	private void assignInterfaceVariables() {
		etTitle = (CustomFontEditText) findViewById(R.id.etTitle);
		tvCharCount = (CustomFontTextView) findViewById(R.id.tvCharCount);
		tvPageTitle = (TextView) findViewById(R.id.tvPageTitle);
		tvEditTextNote = (CustomFontTextView) findViewById(R.id.tvEditTextNote);
	}

	/**
	 * The name must be stored before updateUserProfile runs, since that method reads the name back
	 * from the account details.
	 */
	private void updateProfile() {
		
		updateNameTextView();
		updateUserProfile();
	}
	
	/**
	 * Resends every stored profile field along with the name just saved. versionCode stays 0 if
	 * the package lookup fails.
	 */
	private void updateUserProfile() {
		String authKey = AccountUtil.getDetail(this, "auth_key");
		String name = AccountUtil.getDetail(this, "name");
		String profilePictureURL = AccountUtil.getDetail(this, "image_url");
		String link = AccountUtil.getDetail(this, "website");
		String bio = AccountUtil.getDetail(this, "bio");
		String loc = AccountUtil.getDetail(this, "location");
		boolean reqAutorise = AccountUtil.reqAuthorise(this);

		int versionCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			int verCode = info.versionCode;
			versionCode = verCode;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		UpdateUserProfile update = new UpdateUserProfile();
		update.auth = authKey;
		update.profilePictureURL = profilePictureURL;
		update.name = name;
		update.link = link;
		update.bio = bio;
		update.location = loc;
		update.isPrivate = reqAutorise;
		update.appVersion = versionCode;
		update.platformId = 1;
		
		dismissKeyboard();

		new AsyncUpdateUserProfile(this, update).execute("");
	}
	
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
	}
	
	/**
	 * Writes the edited text into the stored account details rather than into a view.
	 */
	private void updateNameTextView() {
		String currentName = etTitle.getText().toString();
		AccountUtil.updateDetail(this, "name", currentName);
	}

}
