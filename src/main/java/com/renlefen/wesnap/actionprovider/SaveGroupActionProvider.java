/*
 * Builds the save button for an action-bar item from the shared custom_menu_button layout, with
 * the done background. Both setters only record values, and onCreateActionView reads them once
 * when it creates the view. Changes made after that have to go through getMenuDone.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class SaveGroupActionProvider extends ActionProvider {

	private final Context mContext;

	private boolean enabled;
	private Button  menuDone;

	public SaveGroupActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	private View.OnClickListener listener;

	@Override
	public View onCreateActionView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.custom_menu_button, null);
		menuDone = (Button) view.findViewById(R.id.button);
		menuDone.setBackgroundResource(R.drawable.menu_button_done);
		menuDone.setText(R.string.save);
		// enabled defaults to false, so the button starts disabled unless setEnabled(true) came
		// first.
		menuDone.setEnabled(enabled);
		menuDone.setOnClickListener(listener);
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return false;
	}

	/**
	 * Returns null before the action view exists.
	 */
	public Button getMenuDone() {
		return menuDone;
	}

	public void setItemOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
