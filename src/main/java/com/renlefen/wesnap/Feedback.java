/*
 * Lets the user type a feedback message of up to 500 characters and pick a feedback type from a
 * dialog, then submit both with the action-bar feedback item. The chosen type lives in
 * typeOfFeedback and only the dialog sets it. The message is read from the text field at submit
 * time. Submission wraps the stored auth key, message and type in a FeedbackMessage and hands it
 * to AsyncSubmitFeedback. If a piece is missing, a Prompter message is shown instead.
 */
package com.renlefen.wesnap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.apiobject.FeedbackMessage;
import com.renlefen.wesnap.asynctask.AsyncSubmitFeedback;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.widget.CustomFontTextView;

public class Feedback extends SherlockFragmentActivityController {

	private EditText messages;
	/**
	 * Null until a type is picked; holds the localized label text, which is what gets submitted as
	 * the type.
	 */
	private String typeOfFeedback = null;
	private TextView selectFeedback,tvCharCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		assignInterfaceVariables();
		
		// The length filter caps input at the same 500 used for the counter, so the remaining
		// count never goes below zero.
		messages.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
		
		messages.addTextChangedListener(new TextWatcher() {
				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int currTextLength = s.toString().length();
				
				// For example, 120 typed characters show 380.
				int availableCharLeft = 500-currTextLength;
				tvCharCount.setText(String.valueOf(availableCharLeft));
			}
		});
		
		// Initial count, since afterTextChanged fires only on edits.
		tvCharCount.setText(String.valueOf(500));
		
		selectFeedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptFeedbackTypes();
			}
		});
	}

	private void assignInterfaceVariables() {
		messages = (EditText)findViewById(R.id.text_message_feedback);
		selectFeedback = (CustomFontTextView) findViewById(R.id.select_feedback);
		tvCharCount = (CustomFontTextView) findViewById(R.id.tvCharCount);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation closes the screen with RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			onBackPressed();
			break;

		case R.id.feedback:
			// There are four outcomes. With both a message and a type, the feedback is submitted.
			// With only a message, the type dialog opens and a prompt asks for a type. With only a
			// type, a prompt asks for a message. With neither, a prompt asks for both. The next
			// condition groups as (non-empty message) or (type set).
			if (messages.getText().toString() != null	&& !messages.getText().toString().equals("")	&& typeOfFeedback != null) {
				insertFeedback();
			} else if (messages.getText().toString() != null &&	!messages.getText().toString().equals("")	|| typeOfFeedback != null) {
			
				if (messages.getText().toString() != null && !messages.getText().toString().equals("")) {
					
					if (typeOfFeedback == null) {
						promptFeedbackTypes();
						Prompter.requestFeedbackType(this);
					}
					
				} else {
					Prompter.requestFeedbackMssg(this);
				}
				
			} else {
				Prompter.requestFeedbackMssgNType(this);
			}
			break;
		}
		return true;
	}

	/**
	 * Method call to insert feedback
	 */
	private void insertFeedback() {
		String authKey = AccountUtil.getDetail(this, "auth_key");
		String message = messages.getText().toString();
		String selectFeedback = typeOfFeedback;
		FeedbackMessage submitMssg = new FeedbackMessage();
		submitMssg.auth = authKey;
		submitMssg.msg = message;
		submitMssg.type = selectFeedback;
		// Submission runs asynchronously; this method does not clear the form or close the
		// activity.
		new AsyncSubmitFeedback(this, submitMssg).execute("");

	}

	private void promptFeedbackTypes() {
		final String[] feedbackType = { getString(R.string.questions),
				getString(R.string.error_or_bugs),
				getString(R.string.ideas_or_suggestions),
				getString(R.string.others) };

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.type_required);

		// The tapped index selects the label from feedbackType, which is both stored and shown in
		// the selector.
		dialog.setItems(feedbackType, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				typeOfFeedback = feedbackType[id];
				selectFeedback.setText(feedbackType[id]);
			}
		});

		// Cancel only dismisses, leaving any earlier choice unchanged.
		dialog.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
}
