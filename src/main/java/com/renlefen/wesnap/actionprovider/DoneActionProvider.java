/*
 * Supplies a "done" button for an action bar menu item, inflated from custom_menu_button. The
 * enabled flag and click listener are copied onto the button at creation, so they must be set
 * first. getMenuButton exposes the button for live changes.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class DoneActionProvider extends ActionProvider {
	  private final Context mContext;
	  private boolean enabled;
	  private View.OnClickListener listener;
	  private Button menuButton;
	
	/**
	 * Keeps the context so onCreateActionView can inflate the layout.
	 */
	public DoneActionProvider(Context context) {
	    super(context);
	    mContext = context;
	}	
	
	@Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.custom_menu_button, null);
        
        menuButton = (Button) view.findViewById(R.id.button);
        menuButton.setBackgroundResource(R.drawable.menu_button_done);
        menuButton.setText(R.string.done);
        // The flag is read only here; later setEnabled calls leave an existing button unchanged.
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
	 * Null until onCreateActionView has run.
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
