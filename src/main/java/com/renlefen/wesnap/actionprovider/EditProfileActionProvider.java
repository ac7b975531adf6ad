/*
 * Supplies a "done" button for an action bar menu item, inflated from custom_menu_button. The
 * enabled flag and click listener are copied onto the button at creation, so they need to be set
 * before it. getMenuDone returns the button for later changes.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class EditProfileActionProvider extends ActionProvider {
	  private final Context mContext;
	  private boolean enabled;
	  private View.OnClickListener listener;
	  private Button menuDone;
	
	/**
	 * Keeps the context so onCreateActionView can inflate the layout.
	 */
	public EditProfileActionProvider(Context context) {
	    super(context);
	    mContext = context;
	}	
	
	@Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.custom_menu_button, null);
        
        menuDone = (Button) view.findViewById(R.id.button);
        menuDone.setBackgroundResource(R.drawable.menu_button_done);
        menuDone.setText(R.string.done);
        // Read only here; later setEnabled calls do not affect an existing button.
        menuDone.setEnabled(enabled);
        menuDone.setOnClickListener(listener);
        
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
