/*
 * Feeds a ListView with Snap rows taken from a caller-owned list, optionally followed by one
 * spinner row at the end. getCount adds that extra row while includeLoadMore is set,
 * getItemViewType gives the spinner its own type and every snap a type from its frame index, and
 * getView dispatches on that type. Rendering the snap three rows before the end calls requestMore
 * so the owner can append data. Each snap render also starts a download of the next snap's image.
 * hideLoading drops the spinner row and refreshes the list.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renlefen.wesnap.Interface.RequestMore;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SnapsFragment;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.common.MoodFrameHandler;
import com.renlefen.wesnap.executor.ImageDownloader;
import com.renlefen.wesnap.util.ViewUtil;

import java.util.List;

public class SnapsAdapter extends BaseAdapter{

	/**
	 * Android needs view types in 0..getViewTypeCount()-1, so with 32 types this is the highest
	 * legal value; a frame index of 31 would be drawn as the spinner.
	 */
	private final int ITEM_LOAD_MORE = 31;

	private Activity activity;
	private SnapsFragment snapsFragment;
	private RequestMore requestMore;
	/**
	 * Held by reference, so appending to this list changes the rows shown once
	 * notifyDataSetChanged is called.
	 */
	private List<Snap> complaints;
	private boolean includeLoadMore, showGroupName, addTopPadding;
	/**
	 * Stays null and groupId stays 0 with the shorter constructor; both are passed through to
	 * ViewUtil.composeGeneralSnapItem.
	 */
	private ListView lvSnaps = null;
	private long groupId = 0;
	
	public SnapsAdapter(Activity activity, SnapsFragment snapsFragment, RequestMore requestMore, List<Snap> complaints
			, boolean includeLoadMore, boolean showGroupName, boolean addTopPadding) {
		this.activity = activity;
		this.snapsFragment = snapsFragment;
		this.requestMore = requestMore;
		this.complaints = complaints;
		this.includeLoadMore = includeLoadMore;
		this.showGroupName = showGroupName;
		this.addTopPadding = addTopPadding;
	}
	
	public SnapsAdapter(Activity activity, SnapsFragment snapsFragment, RequestMore requestMore, List<Snap> complaints
			, boolean includeLoadMore, boolean showGroupName, boolean addTopPadding, ListView lvSnaps, long groupId) {
		this.activity = activity;
		this.snapsFragment = snapsFragment;
		this.requestMore = requestMore;
		this.complaints = complaints;
		this.includeLoadMore = includeLoadMore;
		this.showGroupName = showGroupName;
		this.addTopPadding = addTopPadding;
		this.lvSnaps = lvSnaps;
		this.groupId = groupId;
	}
	  
	@Override
    public int getCount() {
        // Example: 10 snaps with the spinner enabled give 11 rows, and row 10 is the spinner.
        if (includeLoadMore) {
        	return complaints.size() + 1;
        } else {
        	return complaints.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Only valid for snap rows; the spinner position equals complaints.size() and is out of
        // range here.
        return complaints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        return 32;
    }
    
    @Override
    public int getItemViewType(int position) {
    	
    	//load more view should be at last item
    	if (includeLoadMore && position==getCount()-1) { //when the view come to last item
    		return ITEM_LOAD_MORE;
    	} else {
    		Snap thisSnap = (Snap)getItem(position);
    		
    		// A FrameId of 0 falls back to MoodId, and the snap is changed in place, so later
    		// calls and other readers see the copied value.
    		if (thisSnap.FrameId == 0 )
    		{
    			thisSnap.FrameId = thisSnap.MoodId;
    			
    		}
    		
    		int frameIndex = MoodFrameHandler.getFrameIndexByFrameId(thisSnap.FrameId);
    		return frameIndex;
    	}
    	//there is many item type there
    	//each snap's frame must have one item type
    	//item type must smaller than maxViewType
    }
    
	public View populateMoreView(View convertView) {
        View rowView = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.li_spinner, null);
        } else {
            rowView = convertView;
        }
        return rowView;
    }
	
	public View populateSnapView(View convertView, int position) {
		// With 20 snaps this fires when row 17 is rendered, each time it is rendered, and only
		// while the spinner row is included.
		if(position == complaints.size() - 3 && includeLoadMore) {
			requestMore.requestMore();
		}

		Snap thisSnap = (Snap) getItem(position);
		// position == 0 tells the composer this is the first row; recycling of convertView is
		// handled there.
		View rowView = ViewUtil.composeGeneralSnapItem(convertView, thisSnap, position == 0, showGroupName, activity, snapsFragment,
				addTopPadding, lvSnaps, position, groupId);
		
		// Prefetches the following snap's image; skipped for the last snap so position + 1 stays
		// inside the list.
		if(position + 1 != complaints.size()) {
			Snap nextSnap = (Snap) getItem(position+1);
			new ImageDownloader(nextSnap.ImageURL).execute("");
		}
		
		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {	
		View rowView = null;
		
		// Every type other than the spinner's is a frame index, so the default branch covers all
		// snap rows.
		int viewType = getItemViewType(position);
		
		switch(viewType){
			case ITEM_LOAD_MORE:{
				rowView = populateMoreView(convertView);
				break;
			}
			default:{
				rowView = populateSnapView(convertView, position);
				break;
			}
		}
		return rowView;
	}
	

	/**
	 * Also stops requestMore from firing, because populateSnapView only calls it while
	 * includeLoadMore is true.
	 */
	public void hideLoading() {
		this.includeLoadMore = false;
		notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list for the row count to
	 * change.
	 */
	public void setIncludeLoadMore(boolean includeLoadMore)
	{
		this.includeLoadMore = includeLoadMore;
	}
	
	/**
	 * Smoothly scrolls so the given row sits at the top over 300 ms; does nothing when no ListView
	 * was supplied.
	 */
	private void scrollItem(int position) {
		if(lvSnaps != null)
			lvSnaps.smoothScrollToPositionFromTop(position, 0, 300);
	}
}
