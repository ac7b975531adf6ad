/*
 * Supplies an action bar profile icon button with a count label, inflated from
 * custom_profile_icon. The enabled flag, listener and count are all read when the view is created,
 * so they must be set first. No getter exposes the button or label, so a changed count only shows
 * once the action view is created again.
 */
package com.renlefen.wesnap.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.renlefen.wesnap.R;

public class ProfileIconActionProvider extends ActionProvider {
	  private final Context mContext;
	  private boolean enabled;
	  private View.OnClickListener listener;
	  private ImageButton menuButton;
	  private TextView tvCount;
	  private int count;
	  
	/**
	 * Keeps the context so onCreateActionView can inflate the layout.
	 */
	public ProfileIconActionProvider(Context context) {
	    super(context);
	    mContext = context;
	}	
	
	@Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.custom_profile_icon, null);
        
        menuButton = (ImageButton) view.findViewById(R.id.button);
        // Read only here; a later setEnabled does not affect an existing button.
        menuButton.setEnabled(enabled);
        menuButton.setOnClickListener(listener);
        
        tvCount = (TextView) view.findViewById(R.id.tvCount);
    	// A count of 0 hides the label but keeps its space; any other value, including a negative
    	// one, is shown as its number, e.g. 3 shows "3".
    	if(count == 0) {
    		tvCount.setVisibility(View.INVISIBLE);
    	} else {
    		tvCount.setVisibility(View.VISIBLE);
    		tvCount.setText(String.valueOf(count));
    	}
        return view;
    }

	/**
	 * Returning false leaves taps to the button's own listener.
	 */
	public boolean onPerformDefaultAction() {
		return false;
	}

	public void setItemOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Stored only; takes effect the next time onCreateActionView runs.
	 */
	public void setCount(int count) {
		this.count = count;
	}
}
