/*
 * Supplies an action bar button with caller-chosen text, inflated from custom_menu_button. The
 * text, enabled flag and listener are copied onto the button when the view is created, so they
 * must be set beforehand. getMenuButton returns the button for later changes.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class FindFriendsActionProvider extends ActionProvider {
	  private final Context mContext;
	  private boolean enabled;
	  private String texts;
	  private View.OnClickListener listener;
	  private Button menuButton;
	
	/**
	 * Keeps the context so onCreateActionView can inflate the layout.
	 */
	public FindFriendsActionProvider(Context context) {
	    super(context);
	    mContext = context;
	}	
	
	@Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.custom_menu_button, null);
        
        menuButton = (Button) view.findViewById(R.id.button);
        menuButton.setBackgroundResource(R.drawable.menu_button_done);
        // If setTexts was never called, the text is null and the button shows no label.
        menuButton.setText(texts);
        // Read only here; later setEnabled or setTexts calls do not reach an existing button.
        menuButton.setEnabled(enabled);
        menuButton.setOnClickListener(listener);
        
        return view;
    }

	/**
	 * Returning false leaves taps to the button's own listener.
	 */
	public boolean onPerformDefaultAction() {
		return false;
	}

	/**
	 * Null until onCreateActionView has run; use it to update a button that already exists.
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
