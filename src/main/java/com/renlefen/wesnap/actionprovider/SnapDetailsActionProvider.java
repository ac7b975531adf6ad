/*
 * Creates an action-bar view holding a single button from custom_menu_button, on the done
 * background, labelled with the caller's texts. The label, enabled state and listener are kept in
 * fields and applied only inside onCreateActionView. Callers therefore fill them first. Afterwards
 * they adjust the button obtained from getMenuButton.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class SnapDetailsActionProvider extends ActionProvider {
	private final Context mContext;

	private boolean enabled;
	private Button   menuButton;
	private String   texts;

	public SnapDetailsActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	private View.OnClickListener listener;

	@Override
	public View onCreateActionView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.custom_menu_button, null);
		menuButton = (Button) view.findViewById(R.id.button);
		menuButton.setBackgroundResource(R.drawable.menu_button_done);
		// Reads texts once here, so changing it afterwards has no effect on the shown button.
		menuButton.setText(texts);
		menuButton.setEnabled(enabled);
		menuButton.setOnClickListener(listener);
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return false;
	}

	/**
	 * Null before the action view is created.
	 */
	public Button getMenuButton() {
		return menuButton;
	}

	public void setItemOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTexts() {
		return texts;
	}

	public void setTexts(String texts) {
		this.texts = texts;
	}
}
