/*
 * Shows a title-less, full-width dialog for typing report details, and exposes its OK button and
 * the entered text to the caller.
 */
package com.renlefen.wesnap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontEditText;

public class ReportDialog extends Dialog {
	private EditText etDetails;
	private Button btnOk;

	public ReportDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dl_report);
		
		// Stretches the dialog window across the screen width instead of wrapping its content.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);
		
		etDetails = (CustomFontEditText) findViewById(R.id.etDetails);
		btnOk = (CustomFontButton) findViewById(R.id.btnOk);
	}
	
	public void setOnOkListener(View.OnClickListener listener) {
		btnOk.setOnClickListener(listener);
	}
	
	/**
	 * Returns the details text trimmed of surrounding whitespace, or an empty string if the field
	 * was not found in the layout.
	 */
	public String getUserInput() {
		if (etDetails == null) {
			return "";
		} else {
			return etDetails.getText().toString().trim();
		}
	}
}
