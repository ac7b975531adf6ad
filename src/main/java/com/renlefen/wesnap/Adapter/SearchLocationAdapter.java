/*
 * Shows one list row per string in the given list, with the string as the row's text. getView
 * inflates li_report_option only when it gets no recycled view, and keeps the row's text view in a
 * ViewHolder in the view's tag so recycled rows skip findViewById.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.List;

/**
 * Rows of SearchLocation: the current-location row, then search history and default places.
 */
public class SearchLocationAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list is kept by reference, not copied, so getCount and getView read whatever it
	 * holds at call time.
	 */
	private List<String> locations;

	public SearchLocationAdapter(Context context, List<String> locations) {
		this.context = context;
		this.locations = locations;
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions, so an id does not follow a string when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View locationView, ViewGroup parent) {

		ViewHolder holder = null;

		// A null view means nothing can be recycled. A non-null view came from this method earlier
		// and already carries its ViewHolder tag.
		if(locationView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			locationView = inflater.inflate(R.layout.li_report_option, null);

			holder = new ViewHolder();
			holder.tvOption = (CustomFontTextView) locationView.findViewById(R.id.tvOption);

			locationView.setTag(holder);

		}else{
			holder = (ViewHolder) locationView.getTag();
		}
		holder.tvOption.setText(locations.get(position));
		return locationView;
	}

	private class ViewHolder{

		public TextView tvOption;
	}

}
