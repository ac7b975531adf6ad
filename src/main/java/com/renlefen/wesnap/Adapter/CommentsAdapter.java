/*
 * Feeds the SnapComments list with comment rows plus an optional "load more" row at the top. While
 * includeLoadMore is set, position 0 is that row and every comment sits one position lower;
 * showLoading and hideLoading flip the flag and redraw. Comment rows show a rounded avatar, author
 * name with relative time, the message and a like count. Tapping the avatar or name opens the
 * author's profile, a long press on the user's own comment offers deletion, and the like control
 * flips the like state locally before sending an async like or unlike request. Deletions remove
 * the comment from the list passed to the constructor.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.ProfileActivity;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SnapComments;
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.asynctask.AsyncDeleteComment;
import com.renlefen.wesnap.asynctask.AsyncLikeComment;
import com.renlefen.wesnap.asynctask.AsyncUnLikeComment;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.Date;
import java.util.List;

public class CommentsAdapter extends BaseAdapter {
	
	private SnapComments context;
	private List<Comment> comments;
	
	/**
	 * When true, comment i is shown at position i + 1; every index conversion in this class
	 * depends on it.
	 */
	private boolean includeLoadMore;
	
	/**
	 * ListView needs view types in the range 0 to getViewTypeCount() - 1, which these two values
	 * fill.
	 */
	private final int TYPE_COMMENT = 0, TYPE_LOAD = 1;
	
	public CommentsAdapter(SnapComments context, List<Comment> comments, boolean includeLoadMore) {
		this.context = context;
		this.comments = comments;
		this.includeLoadMore = includeLoadMore;
	}

	@Override
	public int getCount() {
		// For example, 5 comments with the extra row give a count of 6.
		if(includeLoadMore)
			return comments.size() + 1;
		else
			return comments.size();
	}

	@Override
	public Object getItem(int position) {
		// With the extra row shown, position 0 has no comment and the rest are offset by one.
		if(includeLoadMore)
			return position == 0 ? null : comments.get(position - 1);
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// With two types, ListView only passes each populate method a recycled row of its own
		// layout, so the holder casts on getTag are sound.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		if(includeLoadMore && position == 0) {
			return TYPE_LOAD;
		} else {
			return TYPE_COMMENT;
		}
	}
	
	private View populateMoreView(View convertView) {
		
		View rowView = convertView;
		MoreHolder holder;
		
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_more, null);
			
			holder = new MoreHolder();
			holder.moreTextView = (CustomFontTextView) rowView.findViewById(R.id.moreTextView);
			
			rowView.setTag(holder);
		} else {
			holder = (MoreHolder) rowView.getTag();
		}
		
		// Resets the label on every bind because a click swaps it for the loading text.
		holder.moreTextView.setText(context.getString(R.string.more_comment));
		
		rowView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the holder from the clicked view's tag rather than capturing it, so the
				// listener stays valid when the row is recycled.
				MoreHolder holder = (MoreHolder) v.getTag();
				holder.moreTextView.setText(context.getString(R.string.loading));
				// The activity fetches older comments; the label keeps the loading text until this
				// row is bound again.
				context.requestMoreComments();
			}
			
		});
		
		return rowView;
	}
	
	private View populateCommentView(View convertView, int position) {
		
		View rowView = convertView;
		CommentHolder holder;
		
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_comment, null);
			
			holder = new CommentHolder();
			holder.userPhotoImageView = (ImageView) rowView.findViewById(R.id.userPhotoImageView);
			holder.nameTimeTextView = (CustomFontTextView) rowView.findViewById(R.id.nameTimeTextView);
			holder.messageTextView = (CustomFontTextView) rowView.findViewById(R.id.messageTextView);
			
			rowView.setTag(holder);
		} else {
			holder = (CommentHolder) rowView.getTag();
		}
		
		Comment comment;
		if(includeLoadMore) {
			// Undoes the one-row shift; for example, position 3 maps to comments index 2.
			comment = comments.get(position - 1);
		} else {
			comment = comments.get(position);
		}
		final Comment comment1 = comment;
		User thisUser = comment.User;
		
		// Cleared on every bind so a recycled view keeps no tag from its previous comment.
		holder.userPhotoImageView.setTag("");
		if(thisUser.ProfilePictureURL != null && !thisUser.ProfilePictureURL.equals("")) {
			// 48dp is turned into pixels for this screen and used for both the cache lookup and
			// the loader, so both work with the same size.
			int dp48 = ViewUtil.dpToPixel(48, context);
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisUser.ProfilePictureURL, dp48);
			if(cachedImage != null) {
				holder.userPhotoImageView.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
			} else {
				// The default photo stays in place until the loader finishes.
				holder.userPhotoImageView.setImageResource(R.drawable.ic_default_photo);
				new ImageLoader(context, holder.userPhotoImageView, dp48, thisUser.ProfilePictureURL, true).execute("");
			}
		} else {
			holder.userPhotoImageView.setImageResource(R.drawable.ic_default_photo);
		}
		
		// The avatar and the name line both open ProfileActivity with the author's username.
		holder.userPhotoImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(context, ProfileActivity.class);
				profileIntent.putExtra("username", comment1.User.Username);
				context.startActivity(profileIntent);
			}
			
		});
		
		holder.nameTimeTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(context, ProfileActivity.class);
				profileIntent.putExtra("username", comment1.User.Username);
				context.startActivity(profileIntent);
			}
			
		});
		
		// The timestamp is read as milliseconds since the epoch, which is what the Date(long)
		// constructor expects.
		holder.nameTimeTextView.setText(comment.User.Name + " / " + Utility.getDiffText(new Date(comment.timestamp)));
		holder.messageTextView.setText(comment.msg);
		
		// Only comments whose author username equals the stored username get the delete action;
		// otherwise the listener is cleared, because a recycled row could still carry one.
		String myUsername = AccountUtil.getDetail(context, "username");
		if(comment.User.Username.equals(myUsername)) {
			rowView.setLongClickable(true);
			rowView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final String[] options = {context.getString(R.string.yes), context.getString(R.string.no)};
					final CustomPopupDialog dialog = new CustomPopupDialog(context, context.getString(R.string.warning), context.getString(R.string.confirm_remove_comment), options);
					OnClickListener[] listeners = new OnClickListener[options.length];
					// Builds one listener per option in the same order as options, choosing delete
					// or dismiss by comparing the label with the "yes" string.
					for(int i = 0; i < options.length; i++) {
						if(options[i].equalsIgnoreCase(context.getString(R.string.yes))) {
							listeners[i] = new OnClickListener() {

								@Override
								public void onClick(View v) {
									String authKey = AccountUtil.getDetail(context, "auth_key");
									Comment delComment = new Comment();
									delComment.auth = authKey;
									delComment.commentId = comment1.ID;
									// The delete request runs in the background, and the comment
									// leaves the list at once without waiting for its result.
									new AsyncDeleteComment(context, null, delComment).execute("");
									comments.remove(comment1);
									notifyDataSetChanged();
									dialog.dismiss();
								}
								
							};
						} else {
							listeners[i] = new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
								
							};
						}
					}
					dialog.assignOnClick(listeners);
					dialog.show();
					return true;
				}
				
			});
		} else {
			rowView.setLongClickable(false);
			rowView.setOnLongClickListener(null);
		}
		
		TextView likeComments = (TextView) rowView.findViewById(R.id.likeCommentTextView);
		likeComments.setClickable(true);
		
		// Captured at bind time for the label set further down; the click handler reads the live
		// count from comment1 instead.
		final int currLikeCount = comment.likeCount;
		
		if(comment.isLiked) {
    		likeComments.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_red, 0, 0);
    	} else {
    		likeComments.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_grey, 0, 0);
    		likeComments.setClickable(false);
    	}
		
		// Toggles the state on the shared Comment object so a later rebind shows it. For example,
		// 3 likes while not liked becomes 4 and red, and a second tap goes back to 3 and grey.
		likeComments.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// to like
				if(!comment1.isLiked) {
					
					TextView tv = (TextView) v;
					
					tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_red, 0, 0);
					comment1.likeCount = comment1.likeCount + 1;
					comment1.isLiked = true;
					tv.setText(String.valueOf(comment1.likeCount));
					
					String authKey = AccountUtil.getDetail(context, "auth_key");
					// The request object carries only the auth key and the comment id.
					Comment comments = new Comment();
					comments.auth = authKey;
					comments.commentId = comment1.ID;
					
					new AsyncLikeComment(context, null, comments).execute("");
					context.showProcessing();
				}
				// to unlike
				else if(comment1.isLiked) {
					
					TextView tv = (TextView) v;
					
					tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_grey, 0, 0);
					comment1.likeCount = comment1.likeCount - 1;
					comment1.isLiked = false;
					tv.setText(String.valueOf(comment1.likeCount));
					
					String authKey = AccountUtil.getDetail(context, "auth_key");
					Comment comments = new Comment();
					comments.auth = authKey;
					comments.commentId = comment1.ID;
					
					new AsyncUnLikeComment(context, null, comments).execute("");
					context.showProcessing();
				}
			}
		});
		
		likeComments.setText(String.valueOf(currLikeCount));
		
		// Clears any row-level tap listener; only long press is used on comment rows.
		rowView.setOnClickListener(null);
		
		return rowView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		int viewType = this.getItemViewType(position);
		View rowView = null;
		
		switch(viewType) {
		
			case TYPE_COMMENT:
				rowView = populateCommentView(convertView, position);
				break;
			case TYPE_LOAD:
				rowView = populateMoreView(convertView);
				break;
			default:
				// getItemViewType only returns the two types above, so this branch is not reached.
				rowView = new LinearLayout(context);
		
		}
		
		return rowView;
	}
	
	public void hideLoading() {
		// Hiding the row shifts every comment back up by one position.
		this.includeLoadMore = false;
		notifyDataSetChanged();
	}
	
	public void showLoading() {
		this.includeLoadMore = true;
		notifyDataSetChanged();
	}
	
	public boolean isShowingLoading() {
		return includeLoadMore;
	}
	
	private class CommentHolder {
		public ImageView userPhotoImageView;
		public CustomFontTextView nameTimeTextView, messageTextView;
	}
	
	private class MoreHolder {
		public CustomFontTextView moreTextView;
	}
	
}
