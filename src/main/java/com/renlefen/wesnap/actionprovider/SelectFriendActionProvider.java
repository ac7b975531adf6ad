/*
 * Builds an action-bar button from custom_menu_button whose label comes from the texts field
 * instead of a string resource. setTexts, setEnabled and setItemOnClickListener only store values,
 * and onCreateActionView applies them to the new button. They must all be called before the view
 * is created. Later edits go to the button returned by getMenuButton.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class SelectFriendActionProvider extends ActionProvider {

	private final Context mContext;

	private boolean enabled;
	private Button   menuButton;
	private String   texts;

	public SelectFriendActionProvider(Context context) {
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
		// Uses whatever texts held at creation time, so a later setTexts does not relabel the
		// button.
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
	 * Null until onCreateActionView has inflated the layout.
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
