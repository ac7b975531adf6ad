/*
 * Shows a single button that opens the AddGroup activity, as a SnapsFragment with its own fixed
 * group id. The title is kept under "extra_title" in both the arguments and the saved state, so it
 * survives the activity being recreated.
 */
package com.renlefen.wesnap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlefen.wesnap.widget.CustomFontButton;

public class NewGroupFragment extends SnapsFragment implements View.OnClickListener{
	
	private Button btnCreateGroup;
    
	public static final NewGroupFragment newInstance(Context context) {
        NewGroupFragment f = new NewGroupFragment();  
        // Supply the title as an argument.
        Bundle args = new Bundle(1);
        args.putString("extra_title", context.getString(R.string.fr_title_new_group));
        f.setArguments(args);
        
        f.setTitle(context.getString(R.string.fr_title_new_group));
        // onCreate sets the same id again, so a fragment recreated without this method still
        // carries it.
        f.setGroupId(9223372036854775805L);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = null;
	    // With no container, null is returned and btnCreateGroup stays null, so onClick never
	    // matches.
	    if( container != null ) {
	    	root = (ViewGroup)inflater.inflate(R.layout.fr_add_group, null);
	        btnCreateGroup = (CustomFontButton)root.findViewById(R.id.btnCreateGroup);
	        btnCreateGroup.setOnClickListener(this);
	    }
	    return root;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGroupId(9223372036854775805L);
		
		if( savedInstanceState != null ) { //activity destroyed
			try {		
				setTitle(savedInstanceState.getString("extra_title"));	
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only clicks on the create button react; any other view passed here does nothing.
		if( v == btnCreateGroup ) {
			startActivity(new Intent(getActivity(), AddGroup.class));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		System.out.println("OutState !");
		
		outState.putString("extra_title", getTitle());
	}

	@Override
	public void scrollToTop() {
	}
}
