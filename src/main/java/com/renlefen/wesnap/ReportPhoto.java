/*
 * Lets the user report a snap: a list of reasons is shown, a preset reason submits a feedback
 * message naming the snap and the reason, and "others" opens a dialog for free text that is
 * submitted the same way. The snap ID comes from an intent extra, and without it the activity
 * closes at once. A successful submit closes the activity; a failure shows an error prompt and
 * leaves it open for another try.
 */
package com.renlefen.wesnap;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renlefen.wesnap.Adapter.ReportOptionAdapter;
import com.renlefen.wesnap.apiobject.FeedbackMessage;
import com.renlefen.wesnap.asynctask.AsyncSubmitFeedback;
import com.renlefen.wesnap.dialog.ReportDialog;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;

import java.util.regex.Matcher;

public class ReportPhoto extends SherlockFragmentActivityController{

	public static final String EXTRA_SNAP_ID = "extra_snap_id";
	private ListView lvOptions;
	private ReportOptionAdapter adapter;
	private long snapId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as 0, which is treated as no snap.
		snapId = getIntent().getLongExtra(EXTRA_SNAP_ID, 0);
		if(snapId == 0) {
			finish();
		} else {
			setContentView(R.layout.activity_report_photo);
			
			lvOptions = (ListView) findViewById(R.id.lvOptions);
			adapter = new ReportOptionAdapter(this);
			lvOptions.setAdapter(adapter);
			lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					handleOptionClicked(position);
				}
			});
		}
	}
	
	private void handleOptionClicked(int position) {
		// The clicked position indexes reportingOptions, which holds string resource IDs; each
		// preset reason submits its own localized text.
		int optionResId = ReportOptionAdapter.reportingOptions[position];
		switch(optionResId) {
		case R.string.report_nudity: 
			submitReport(getString(optionResId));
			break;
		case R.string.report_spam: 
			submitReport(getString(optionResId));
			break;
		case R.string.report_harm_promotion: 
			submitReport(getString(optionResId));
			break;
		case R.string.report_harrasment: 
			submitReport(getString(optionResId));
			break;
		case R.string.report_impersonation: 
			submitReport(getString(optionResId));
			break;
		case R.string.report_privacy_breach: 
			submitReport(getString(optionResId));
			break;
		case R.string.report_hateful: 
			submitReport(getString(optionResId));
			break;
		// Any ID not listed falls through and does nothing.
		case R.string.others:
			showInputDialog();
		}
	}
	
	private void submitReport(String headerMessage) {
		String authKey = AccountUtil.getDetail(this, "auth_key");
		String message = getString(R.string.report_snap);
		// replaceAll treats "$" and "\" in the replacement specially, so the free-text reason is
		// quoted; the numeric ID needs no quoting.
		message = message.replaceAll("#snapId", String.valueOf(snapId));
		message = message.replaceAll("#reason", Matcher.quoteReplacement(headerMessage));
		
		FeedbackMessage submitMssg = new FeedbackMessage();
		submitMssg.auth = authKey;
		submitMssg.msg = message;
		submitMssg.type = getString(R.string.report);
		
		AsyncSubmitFeedback feedbackTask = new AsyncSubmitFeedback(this, submitMssg);
		// The listener is set before execute, so the result cannot arrive without it.
		feedbackTask.setListener(new AsyncSubmitFeedback.OnPostListener() {
			
			@Override
			public void onPosted(boolean ok) {
				if(ok) {
					finish();
				} else {
					Prompter.promptUnableProcess(ReportPhoto.this);
				}
			}
		});
		
		feedbackTask.execute("");
	}
	
	private void showInputDialog() {
		final ReportDialog dialog = new ReportDialog(this);
		dialog.setOnOkListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String input = dialog.getUserInput();
				submitReport(input);
				// The dialog closes as soon as the submit starts; the result comes later through
				// the listener.
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
