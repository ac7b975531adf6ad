/*
 * Builds the square-ish cells of a grid of groups, each sized from the pixel width given to the
 * constructor. An ordinary group shows its name, an unread marker, up to three recent comments, a
 * shortened snap count and a picture taken from the memory cache or fetched by ImageLoader. An
 * entry named "_lastItem_" shows a separate layout instead. A click on the final position opens
 * AddGroup; other clicks open GroupSnapsView, clear the group's unread count in memory and in
 * Database, send a local "refresh_home_page" broadcast, and drop the group's comments so the cell
 * redraws without them.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlefen.wesnap.AddGroup;
import com.renlefen.wesnap.GroupSnapsView;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.HomeGridGroupComment;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;

import java.util.Iterator;
import java.util.List;

public class HomeGridViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
	/**
	 * Cell width in pixels; it is also used as the side of the square image views and the size key
	 * for image cache lookups.
	 */
	private int width;
	private Activity context;
	private List<Group> group;
	
	public HomeGridViewAdapter(Activity context, int width, List<Group> group) {
		inflater = LayoutInflater.from(context);
		this.width = width;
		this.group = group;
		this.context =context;
	}
	
	@Override
	public int getCount() {
		return group.size();
	}

	@Override
	public Object getItem(int position) {
		return group.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView;
		// A recycled view keeps whatever the previous position set, so the branches below set
		// visibility and content again for the group at this position.
		if (convertView == null) {
			itemView = inflater.inflate(R.layout.grid_list_item, null);
		} else {
			itemView = convertView;
		}
		final LinearLayout llLastGroupItem 	 = (LinearLayout) itemView.findViewById(R.id.llLastGroupItem);
		final LinearLayout llGroupDetails	 = (LinearLayout) itemView.findViewById(R.id.llGroupDetails);
		LinearLayout llparent				 = (LinearLayout) itemView.findViewById(R.id.llParent);
		LinearLayout llPinkUnderline		 = (LinearLayout) itemView.findViewById(R.id.llPinkUnderline);
		TextView tvGroupName				 = (TextView) 	  itemView.findViewById(R.id.tvGroupName);
		TextView tvSnapCount				 = (TextView) 	  itemView.findViewById(R.id.tvSnapCount);
		TextView tvComment1					 = (TextView) 	  itemView.findViewById(R.id.tvComment1);
		TextView tvComment2					 = (TextView) 	  itemView.findViewById(R.id.tvComment2);
		TextView tvComment3					 = (TextView) 	  itemView.findViewById(R.id.tvComment3);
		ImageView ivGroupPic  				 = (ImageView) 	  itemView.findViewById(R.id.ivGroupPic);
		ImageView ivAlbumCover  			 = (ImageView) 	  itemView.findViewById(R.id.ivAlbumCover);
		View ivPinkRound 					 =  			  itemView.findViewById(R.id.vPinkRound);
		View vBackground					 =				  itemView.findViewById(R.id.vBackground);
		LinearLayout llTextBalloon			 = (LinearLayout) itemView.findViewById(R.id.llTextBalloon);
		// The cell is forced to the given width, and both image views become width-by-width
		// squares.
		llparent.setLayoutParams(new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT));
		ivAlbumCover.setLayoutParams(new RelativeLayout.LayoutParams(width,width));
		ivGroupPic.setLayoutParams(new RelativeLayout.LayoutParams(width,width));
		
		// The margin and the height of the lower background strip are in dp. On a 320 dpi screen
		// they become 4 px and 150 px.
		int padding = (int) convertDpToPixel(2,context);
		int lowerBgHeight=(int) convertDpToPixel(75,context);
		vBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,lowerBgHeight));
		// The params are read back so the strip can be pinned to the parent's bottom and given the
		// 2 dp margin on every side.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vBackground.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(padding, padding, padding, padding);
		vBackground.setLayoutParams(params);
		
		
		final Group thisGroup = (Group) group.get(position);
		// The sentinel entry is recognised only by its name, compared ignoring case.
		if(!thisGroup.Name.equalsIgnoreCase("_lastItem_")){
			llLastGroupItem.setVisibility(View.GONE);
			llGroupDetails.setVisibility(View.VISIBLE);
			vBackground.setVisibility(View.VISIBLE);
			
			tvGroupName.setText(thisGroup.Name.toUpperCase());
			
			// The unread marker and underline are set only for groups that have a GroupId.
			if(thisGroup.GroupId != null) {
				if(thisGroup.unreadCount == 0) {
					ivPinkRound.setVisibility(View.INVISIBLE);
					llPinkUnderline.setBackgroundResource(R.drawable.bg_pink_noline);
				} else {
					ivPinkRound.setVisibility(View.VISIBLE);
					llPinkUnderline.setBackgroundResource(R.drawable.bg_pink_underlined);
				}
			}
			
			// The three comment rows are hidden first, so slots with no comment stay gone. The
			// first comment fills tvComment1 and the second fills tvComment2. Every later comment
			// overwrites tvComment3, so with five comments it ends up showing the fifth.
			if(thisGroup.GroupComment != null && thisGroup.GroupComment.size() != 0) {
				llTextBalloon.setVisibility(View.VISIBLE);
				tvComment1.setVisibility(View.GONE);
				tvComment2.setVisibility(View.GONE);
				tvComment3.setVisibility(View.GONE);
				int i=0;
				for (Iterator iterator = thisGroup.GroupComment.iterator(); iterator.hasNext();) {
					HomeGridGroupComment comment = (HomeGridGroupComment) iterator.next();
					
					switch(i){
						case 0:
							tvComment1.setText(comment.name + ": " + comment.msg);
							tvComment1.setVisibility(View.VISIBLE);
							break;
						case 1:
							tvComment2.setText(comment.name + ": " + comment.msg);
							tvComment2.setVisibility(View.VISIBLE);
							break;
						default :
							tvComment3.setText(comment.name + ": " + comment.msg);
							tvComment3.setVisibility(View.VISIBLE);
							break;
					}
					i++;
				}
			}else{
				llTextBalloon.setVisibility(View.GONE);
				tvComment1.setVisibility(View.GONE);
				tvComment2.setVisibility(View.GONE);
				tvComment3.setVisibility(View.GONE);
			}
			
			// Counts above 1000 are shown in whole thousands by integer division: 2500 becomes
			// "2k" and 1999 becomes "1k". Exactly 1000 is shown as "1000".
			if (thisGroup.SnapCount > 1000) {
				int sCount = (int) thisGroup.SnapCount / 1000;
				tvSnapCount.setText(sCount + "k");
			} else {
				tvSnapCount.setText(thisGroup.SnapCount + "");
			}
			
			// The default cover is shown while ImageLoader fetches the image. The cache is looked
			// up by both URL and cell width.
			if (thisGroup.ImageURL != null && !thisGroup.ImageURL.equals("")) {
				Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisGroup.ImageURL, width);
				if (cachedImage != null) {
					ivGroupPic.setImageBitmap(cachedImage);
				} else {
					ivGroupPic.setImageResource(R.drawable.bg_albumcover_default);
					new ImageLoader(context, ivGroupPic, width, thisGroup.ImageURL, false).execute("");
				}
			} else {
				ivGroupPic.setImageResource(R.drawable.bg_albumcover_default);
			}
		}else if(thisGroup.Name.equalsIgnoreCase("_lastItem_")){
			
			llLastGroupItem.setVisibility(View.VISIBLE);
			
			// The add-group cell is made a width-by-width square to match the image area of the
			// other cells.
			llLastGroupItem.setLayoutParams(new RelativeLayout.LayoutParams(width,width));
			llGroupDetails.setVisibility(View.GONE);
			vBackground.setVisibility(View.GONE);
			
		}
		// The click action is chosen by position, not by the sentinel name, so whatever group sits
		// last always opens AddGroup.
		if(group == null || position == group.size()-1){
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AddGroup.class);
					context.startActivity(intent);
				}
			});
		}else{
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("clicked");
					if(thisGroup.GroupId != null){
						Intent intent = new Intent(context, GroupSnapsView.class);
						intent.putExtra("groupId", thisGroup.GroupId);
						context.startActivity(intent);
						
						// The unread count is cleared in memory and in the database, and the
						// broadcast is sent, only when there was something unread. A repeat click
						// therefore sends nothing.
						if(thisGroup.unreadCount != 0) {
							thisGroup.unreadCount = 0;
							Database.resetGroupUnreadCount(context,thisGroup.GroupId);
							
							Intent intentMain = new Intent("refresh_home_page");
					        LocalBroadcastManager.getInstance(context).sendBroadcast(intentMain);
						}
						// Nulling the comments and notifying makes this cell redraw through the
						// else branch above, which hides the balloon.
						if(thisGroup.GroupComment != null && thisGroup.GroupComment.size() != 0) {
							thisGroup.GroupComment = null;
							notifyDataSetChanged();
						}
					}
				}
			});
		}
		return itemView;
	}
	
	/**
	 * px = dp × densityDpi / 160. Dividing by the float 160f keeps the fraction, so 75 dp at 240
	 * dpi gives 112.5. Callers cast the result to int.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
}
