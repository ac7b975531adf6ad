/*
 * Shows a fixed list of report reasons. Each entry is a string resource id that getItem resolves
 * to text through the context, and getView places that text in a reused li_report_option row whose
 * ViewHolder is kept in the view tag.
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

public class ReportOptionAdapter extends BaseAdapter {

	/**
	 * The order of these ids sets the row order. getItemId returns the position, so a position
	 * maps straight to an index in this array.
	 */
	public static int[]	reportingOptions = {R.string.report_spam,
											R.string.report_impersonation,
											R.string.report_harrasment,
											R.string.report_privacy_breach,
											R.string.report_harm_promotion,
											R.string.report_hateful,
											R.string.report_nudity,
											R.string.others,
	};
	
	private Context context;
	
	public ReportOptionAdapter(Context context){
		this.context = context;
	}

	@Override
	public int getCount() {
		return reportingOptions.length;
	}

	@Override
	public Object getItem(int position) {
		return context.getString(reportingOptions[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View optionView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		// A new row is inflated and its holder stored as the tag only when there is no view to
		// recycle. Otherwise the stored holder is reused.
		if(optionView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			optionView = inflater.inflate(R.layout.li_report_option, null);
			
			holder = new ViewHolder();
			holder.tvOption = (CustomFontTextView) optionView.findViewById(R.id.tvOption);
			
			optionView.setTag(holder);
			
		}else{
			holder = (ViewHolder) optionView.getTag();
		}
		holder.tvOption.setText((String) getItem(position));
		return optionView;
	}
	
	@SuppressWarnings("unused")
	private class ViewHolder{
		
		public TextView tvOption;
	}

}
