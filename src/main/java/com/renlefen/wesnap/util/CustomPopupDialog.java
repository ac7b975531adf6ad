/*
 * Shows a dialog with no window title, a title line, an optional message and a vertical column of
 * buttons built in onCreate from the given option labels. Callers construct it, then call
 * assignOnClick before the dialog is shown, because onCreate gives each button the listener at the
 * same index. The custom_dialog layout supplies the title, message and option container. The
 * message view is made visible only when the text is non-empty.
 */
package com.renlefen.wesnap.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.R;

/**
 * Class for popping up a custom dialog
 */
public class CustomPopupDialog extends Dialog
{
	private LinearLayout llOptions;
	private TextView tvDialogTitle;
	private TextView tvDialogText;
	private String title;
	private String text = null;
	private String[] options = null;
	private View.OnClickListener[] listeners = null;

	private Activity activity;

	public static final int OPTION_REQUEST_CAMERA = 0;
	public static final int OPTION_REQUEST_GALLERY = 1;

	public static final int OPTION_CANCEL = 9;

	public CustomPopupDialog(Activity activity, String title, String text,
			String[] options)
	{
		super(activity);
		this.activity = activity;

		this.title = title;
		this.text = text;
		this.options = options;
	}

	public CustomPopupDialog(Activity activity, String title, String[] options)
	{
		super(activity);
		this.activity = activity;

		this.title = title;
		this.options = options;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);

		assignInterfaceVariables();

		// With null or empty options the container stays empty, so only the title and any message
		// appear.
		if (options != null && options.length != 0)
		{
			for (int counter = 0; counter < options.length; counter++)
			{
				// A 10 dp spacer goes before every button except the first, so three options give
				// button, spacer, button, spacer, button.
				if (counter > 0)
				{
					View v = new View(activity);
					v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewUtil.dpToPixel(10, activity)));
					llOptions.addView(v);
				}
				// Setting Button parameters
				Button btn = new Button(activity);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtil.dpToPixel(160, activity), LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				btn.setLayoutParams(layoutParams);
				btn.setBackgroundResource(R.drawable.bg_new_button);
				btn.setText(options[counter]);
				// The labels Yes, Leave Group and Exit, matched ignoring case, get one text color
				// and every other label gets another.
				if (options[counter].equalsIgnoreCase("Yes")
						|| options[counter].equalsIgnoreCase("Leave Group")
						|| options[counter].equalsIgnoreCase("Exit"))
				{
					btn.setTextColor(Color.parseColor("#f17f6f"));
				}
				else
				{
					btn.setTextColor(Color.parseColor("#6c6d6f"));
				}

				// The listeners array must be set and hold at least as many entries as options.
				btn.setOnClickListener(listeners[counter]);

				// add button to the layout
				llOptions.addView(btn);
			}
		}
	}

	private void assignInterfaceVariables()
	{
		llOptions = (LinearLayout)findViewById(R.id.llOptions);
		tvDialogTitle = (TextView)findViewById(R.id.tvDialogTitle);
		tvDialogTitle.setText(title);
		// With null or empty text, tvDialogText is never looked up and the message view keeps its
		// layout visibility.
		if (text != null && !text.equals(""))
		{
			tvDialogText = (TextView)findViewById(R.id.tvDialogText);
			tvDialogText.setVisibility(View.VISIBLE);
			tvDialogText.setText(text);
		}
	}

	public void assignOnClick(View.OnClickListener[] listeners)
	{
		this.listeners = listeners;
	}
}
