/*
 * Supplies an action-bar button labelled with the next string from custom_menu_button. Its enabled
 * state and listener are stored, then applied once when onCreateActionView builds the view. Later
 * changes go through getMenuDone.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class StepThreeActionProvider extends ActionProvider {

	private final Context mContext;

	private boolean enabled;
	

	private Button menuDone; 
	public StepThreeActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	private View.OnClickListener listener;

	@Override
	public View onCreateActionView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.custom_menu_button, null);
		menuDone = (Button)view.findViewById(R.id.button);
		menuDone.setText(R.string.next);
		// enabled is false unless setEnabled(true) ran before this point.
		menuDone.setEnabled(enabled);
		menuDone.setOnClickListener(listener);
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return false;
	}

	/**
	 * Returns null if onCreateActionView has not run yet.
	 */
	public Button getMenuDone() {
		return menuDone;
	}

	public void setItemOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
}
