/*
 * Supplies an action-bar button labelled with the post string, inflated from custom_menu_button.
 * The enabled flag and listener are held in fields and copied to the button when
 * onCreateActionView runs. Setting them afterwards does not change the created button.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class StepFourActionProvider extends ActionProvider {

	private final Context mContext;

	private boolean enabled;
	private Button  menuDone;

	public StepFourActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	private View.OnClickListener listener;

	@Override
	public View onCreateActionView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.custom_menu_button, null);
		menuDone = (Button) view.findViewById(R.id.button);
		// No background is set here, so the layout's own background stays, unlike the providers
		// that apply menu_button_done.
		menuDone.setText(R.string.post);
		menuDone.setEnabled(enabled);
		menuDone.setOnClickListener(listener);
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return false;
	}

	/**
	 * Null until the action view has been created.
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
