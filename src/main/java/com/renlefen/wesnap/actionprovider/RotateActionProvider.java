/*
 * Supplies an action-bar item whose view is one inflated button, labelled with the rotate string
 * on the done background. The enabled flag and click listener are only stored until
 * onCreateActionView copies them onto the button. Callers therefore set them beforehand. After
 * that, they change the button from getMenuButton directly.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class RotateActionProvider extends ActionProvider {

	private final Context mContext;

	private boolean enabled;
	private Button   menuButton;

	public RotateActionProvider(Context context) {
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
		menuButton.setText(R.string.rotate);
		menuButton.setEnabled(enabled);
		menuButton.setOnClickListener(listener);
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return false;
	}

	/**
	 * Null until onCreateActionView has run once.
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
}
