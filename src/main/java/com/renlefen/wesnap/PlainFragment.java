/*
 * A fragment that shows one page of a four-page tour, choosing its layout from the page index
 * given to newInstance. The index is kept in a field and also stored in the arguments
 * bundle, so a recreated fragment shows the same page.
 */
package com.renlefen.wesnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PlainFragment extends Fragment {

	// PROPERTIES-START
	private int page;
	
	// PROPERTIES-END

	
	// CONSTRUCTOR-START
	public static final PlainFragment newInstance(int page) {

		PlainFragment frag = new PlainFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("title", "title");
		bundle.putInt("page", page);
		frag.setArguments(bundle);
		// The page is written straight to the field after construction, so onCreateView reads
		// whatever value was passed here.
		frag.page = page;
		
		return frag;
	}
	// CONSTRUCTOR-END
	
	
	// METHODS
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup mainView = null;
		
		// With no container there is nothing to attach to, so no view is created.
		if (container == null) {
			return mainView;
		}
		
		// Pages 0 to 3 map to tour_01 through tour_04, and any other value falls back to the first
		// page, so page 7 shows tour_01.
		if (getArguments() != null) {
			page = getArguments().getInt("page", page);
		}
		switch(page){
		case 0:
			mainView = (ViewGroup) inflater.inflate(R.layout.tour_01, null);
			break;
		case 1:
			mainView = (ViewGroup) inflater.inflate(R.layout.tour_02, null);
			break;
		case 2:
			mainView = (ViewGroup) inflater.inflate(R.layout.tour_03, null);
			break;
		case 3:
			mainView = (ViewGroup) inflater.inflate(R.layout.tour_04, null);
			break;
		default :
			mainView = (ViewGroup) inflater.inflate(R.layout.tour_01, null);
			break;
		}
		
		return mainView;
	}
	
	// METHODS-END

}
