/*
 * Binds a list of notifications to list rows, giving each row a user photo, a second image, a text
 * line and a time label. getView sends every position to populateNotificationView, which reuses or
 * inflates a row, picks a builder method by the notification's TypeId, and then starts a
 * background task that records the notification as read. Each builder resets the row's images,
 * shows cached bitmaps at once or starts an ImageLoader for missing ones, fills a string
 * resource's placeholders from the notification, and sets a click listener that opens the matching
 * screen. The host Activity is shared by all of these for resources, the database and starting
 * screens.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.GroupSnaps;
import com.renlefen.wesnap.ProfileActivity;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SnapDetails;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.List;

/**
 * Rows are recycled, so every branch of the TypeId switch sets all four holder views and the click
 * listener. A new notification type must do the same, or a reused row keeps the previous item's
 * photo, text or click target.
 */
public class NotificationAdapter extends BaseAdapter {
	
	/**
	 * Used to inflate rows, read string resources and account details, reach the database, and
	 * start the screens opened on click.
	 */
	private Activity activity;
	/**
	 * The list passed to the constructor is kept as is. getCount and getItem read it on every
	 * call, so the adapter always reflects its current contents.
	 */
	private List<Notification> notifications;
	
	/**
	 * Placeholder tokens looked up in the notification string resources. String.replace swaps
	 * every occurrence of a token, not just the first.
	 */
	private final String USERNAME = "#username";
	private final String OWNER = "#owner";
	private final String MESSAGE = "#message";
	private final String TITLE = "#title";
	private final String GROUPNAME = "#groupname";
	/**
	 * The two tokens of the renamed-group text: GROUPANAME takes the previous group name and
	 * GROUPBNAME the new one.
	 */
	private final String GROUPANAME = "#groupaname";
	private final String GROUPBNAME = "#groupbname";
	
	/*------------------------------------ LifeCycle ---------------------------------*/
	public NotificationAdapter(Activity activity, List<Notification> data) {
		// No rows are built here. Rows are made lazily as the list asks getView for each position.
		this.activity = activity;
		this.notifications = data;
	}
	
	/**
	 * getCount and getItem both index the same list, so a position is valid only while it is below
	 * the list's current size.
	 */
	@Override
	public int getCount() { return notifications.size(); }
	@Override
	public Object getItem(int position) { return notifications.get(position); }
	/**
	 * The position doubles as the row id, so ids are not stable when items are added or removed.
	 */
	@Override
	public long getItemId(int position) { return position; }
	

	/*-------------------------------------- View -------------------------------------*/
	private final int ITEM_NOTIFICATION = 0;
	
	/**
	 * With one view type, every convertView passed back comes from populateNotificationView and
	 * carries a NotificationHolder tag.
	 */
	@Override
	public int getViewTypeCount() {	return 1; }
	
	/**
	 * Always ITEM_NOTIFICATION, so every position goes to populateNotificationView.
	 */
	@Override
	public int getItemViewType(int position) { return ITEM_NOTIFICATION; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The switch maps the view type to a builder. The default branch returns an empty
		// LinearLayout for any other type.
		int viewType = getItemViewType(position);
		View rowView;
		switch (viewType) {
		case ITEM_NOTIFICATION:
			rowView = populateNotificationView(convertView, position);
			break;
		default:
			rowView = new LinearLayout(activity);
			break;
		}
		
		return rowView;
	}
	
	
	/*----------------------------------- Populate Views ---------------------------------*/
	public View populateNotificationView(View convertView, int position) {
		View rowView;
		NotificationHolder holder;
		// A null convertView means there is no row to reuse. A fresh row is inflated, and its four
		// child views are looked up once and cached in a holder.
		if (convertView == null) {
			// we need to create one
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_notification, null);
			
			// create holder and cache views
			holder = new NotificationHolder();
			holder.ivUserPhoto = (ImageView) rowView.findViewById(R.id.ivUserPhoto);
			holder.tvDescription = (CustomFontTextView) rowView.findViewById(R.id.tvDescription);
			holder.tvDateTime = (CustomFontTextView) rowView.findViewById(R.id.tvDateTime);
			holder.ivSnapPhoto = (ImageView) rowView.findViewById(R.id.ivSnapPhoto);
			
			// The holder stored as the tag is what the else branch reads back, so later binds of a
			// recycled row skip the findViewById lookups.
			rowView.setTag(holder);
			
		} else {
			rowView = convertView;
			// The cast relies on every row coming from this method, which the single view type
			// ensures.
			holder = (NotificationHolder) convertView.getTag();
		}
		
		// Ids not listed below fall to the default case, which clears the text, images and click
		// listener that a recycled row kept from whatever notification it showed before.
		Notification n = (Notification) getItem(position);
		// notification type ids as sent by the server
		switch (n.TypeId) {
		// TypeId picks the builder: 1 post, 2 like, 3 comment, 4 mention, 5 follow, 6 joined, 7
		// group invite, 9 group rename, 10 comment like, 11 group icon, 13 friend request, 14
		// request accepted, 15 share. Case 10 is listed out of numeric order, which has no effect
		// on the result.
		case 1:
			makePostNotificationView(holder, n, rowView);
			break;
		case 2:
			makeLikeNotificationView(holder, n, rowView);
			break;
		case 3:
			makeCommentNotificationView(holder, n, rowView);
			break;
		case 4:
			makeMentionNotificationView(holder, n, rowView);
			break;
		case 5:
			makeFollowedYouNotificationView(holder, n, rowView);
			break;
		case 10:
			makeLikeCommentNotificationView(holder, n, rowView);
			break;
		case 6:
			makeJoinWesnapNotificationView(holder, n, rowView);
			break;
		case 9:
			makeUpdateGroupNameNotificationView(holder, n, rowView);
			break;
		case 11:
			makeUpdateGroupIconNotificationView(holder, n, rowView);
			break;
		case 7:
			makeInvitedToGroupNotificationView(holder, n, rowView);
			break;
		case 13:
			makeFriendRequestNotificationView(holder, n, rowView);
			break;
		case 14:
			makeFriendRequestAcceptedNotificationView(holder, n, rowView);
			break;
		case 15:
			makeSharePostNotificationView(holder, n, rowView);
			break;
		default:
			// Any other id, for example 8 or 12, gets the default photo, no second image, empty
			// text and no click action.
			holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
			holder.ivSnapPhoto.setImageBitmap(null);
			holder.tvDescription.setText("");
			holder.tvDateTime.setText("");
			rowView.setOnClickListener(null);
			break;
		} // switch
		
		// check to mark read
		if (!Database.isNotificationRead(activity, n.ID)) {
			// Only notifications the database still reports unread reach this block. A new
			// AsyncMarkRead is started each time such a row is bound. A row rebound before the
			// background write finishes therefore starts another task for the same ID.
			if (n.SnapId > 0 && Database.isSnapRead(activity, n.SnapId, n.Timestamp)) {
				// the snap's read state is queried but not acted upon
			}
			// Mark notification as read here
			new AsyncMarkRead(n.ID).execute("");
		}
		
		// The row is returned while image loads and the read-marking write may still be running.
		return rowView;
	}
	
	/**
	 * Builds a "posted a snap" row. The text names the poster, the snap title and the group. A
	 * click opens SnapDetails for the snap.
	 */
	public void makePostNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		// Both images are reset before any lookup. A recycled row then shows the default photo and
		// an empty second image until its own bitmaps arrive.
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		String snapPhotoUrl = notif.SnapImageURL;
		// The same 48dp pixel size goes to the memory-cache lookup and to the loader, so both work
		// with one target size per URL.
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			// The cache is checked first on the UI thread. Only a miss starts an ImageLoader task,
			// which fills the ImageView later.
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				// A cached user photo is rounded with radius 999 before display. The loader for
				// the user photo is given true as its last argument.
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo
		if (snapPhotoUrl != null && !snapPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snapPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivSnapPhoto.setImageBitmap(cachedImg);
			} else {
				// The snap image is loaded without the extra true argument and is shown without
				// rounding on a cache hit.
				new ImageLoader(activity, holder.ivSnapPhoto, dp48, snapPhotoUrl).execute("");
			}
		}
		
		/* text view */
		String message = activity.getString(R.string.ntf_post_a_snap);
		// The replace calls insert their text literally. Every replace call throws
		// NullPointerException when its value is null.
		message = message.replace(USERNAME, notif.ActionName);
		message = message.replace(TITLE, notif.Title);
		// A null GroupName is overwritten on the notification object itself, so the list item
		// keeps the text "Null" for every later bind. Title and ActionName get no such
		// substitution.
		if (notif.GroupName == null) { notif.GroupName = "Null";}
		message = message.replace(GROUPNAME, notif.GroupName);
		holder.tvDescription.setText(message);
		// Formatting of the timestamp is left to Utility.getNotificationTime with the activity as
		// context.
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(true);
		// The listener captures this notification, so when a row is reused, setting a new listener
		// replaces the old target.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SnapDetails.class);
				intent.putExtra("snapId", (long) notif.SnapId);
				// groupId is added only when GroupId is nonzero, so a post outside a group opens
				// SnapDetails with only the snapId extra.
				if (notif.GroupId != 0)
					intent.putExtra("groupId", (long) notif.GroupId);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a "liked your snap" row with the liker's name and the snap title. A click opens
	 * SnapDetails with only the snapId extra.
	 */
	public void makeLikeNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		String snapPhotoUrl = notif.SnapImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo
		if (snapPhotoUrl != null && !snapPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snapPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivSnapPhoto.setImageBitmap(cachedImg);
			} else {
				new ImageLoader(activity, holder.ivSnapPhoto, dp48, snapPhotoUrl).execute("");
			}
		}
		
		/* text view */
		String message = activity.getString(R.string.ntf_liked_your_snap);
		// Replacements run in order, and each one scans the result of the one before, so text
		// inserted for USERNAME is also searched for TITLE.
		message = message.replace(USERNAME, notif.ActionName);
		message = message.replace(TITLE, notif.Title);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(true);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SnapDetails.class);
				intent.putExtra("snapId", (long) notif.SnapId);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a comment row. The wording depends on whether the comment is on the logged-in user's
	 * post. Either way a click opens the snap.
	 */
	public void makeCommentNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		String snapPhotoUrl = notif.SnapImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo
		if (snapPhotoUrl != null && !snapPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snapPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivSnapPhoto.setImageBitmap(cachedImg);
			} else {
				new ImageLoader(activity, holder.ivSnapPhoto, dp48, snapPhotoUrl).execute("");
			}
		}
		
		/* text view */
		String message;
		// This is true only when the logged-in username equals TargetUsername. A null
		// TargetUsername gives false and picks the "commented on post" text, whose OWNER replace
		// then gets an empty value.
		boolean isOnMyPost = (AccountUtil.getDetail(activity, "username").equals(notif.TargetUsername)); // Check if comment is on mine or on someone else
		// The "your snap" text never uses OWNER, so TargetUsername is read only for the
		// comparison. For example, when the logged-in username equals TargetUsername, the row
		// shows the commenter and the message only.
		if (isOnMyPost) {
			message = activity.getString(R.string.ntf_commented_on_your_snap);
			message = message.replace(USERNAME, notif.ActionName);
			message = message.replace(MESSAGE, notif.Message);
		} else {
			message = activity.getString(R.string.ntf_commented_on_post);
			message = message.replace(USERNAME, notif.ActionName);
			message = message.replace(OWNER, notif.TargetUsername == null ? "" : notif.TargetUsername);
			message = message.replace(MESSAGE, notif.Message);
		}
		
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(true);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SnapDetails.class);
				intent.putExtra("snapId", (long) notif.SnapId);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Builds a mention row from the mentioner's name and the message. A click opens SnapDetails
	 * for the snap.
	 */
	public void makeMentionNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		String snapPhotoUrl = notif.SnapImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo
		if (snapPhotoUrl != null && !snapPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snapPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivSnapPhoto.setImageBitmap(cachedImg);
			} else {
				new ImageLoader(activity, holder.ivSnapPhoto, dp48, snapPhotoUrl).execute("");
			}
		}
		
		/* text view */
		String message = activity.getString(R.string.ntf_mentioned_you);
		message = message.replace(USERNAME, notif.ActionName);
		message = message.replace(MESSAGE, notif.Message);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(true);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SnapDetails.class);
				intent.putExtra("snapId", (long) notif.SnapId);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a group-invite row. The left image comes from ExtraMessage rather than the action
	 * user's photo, and the right one shows the group icon. A click opens GroupSnaps.
	 */
	public void makeInvitedToGroupNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ico_greygroup == 0 ? R.drawable.ic_default_photo : R.drawable.ic_default_photo);
		// Unlike the other builders, the second image starts as the grey group drawable. It stays
		// until a group photo replaces it.
		holder.ivSnapPhoto.setImageResource(R.drawable.ico_greygroup);
		
		/* photos */
		String targetUserPhotoUrl = notif.ExtraMessage;// in extramessage
		String groupPhotoUrl = notif.GroupImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (targetUserPhotoUrl != null && !targetUserPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(targetUserPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, targetUserPhotoUrl, true).execute("");
			}
		}
		
		// group photo
		if (groupPhotoUrl != null && !groupPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(groupPhotoUrl, dp48);
			if (cachedImg != null) {
				// The group photo is rounded on a cache hit, and its loader also gets true, as the
				// user photos do.
				holder.ivSnapPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivSnapPhoto, dp48, groupPhotoUrl, true).execute("");
			}
		}
		
		/* text view */
		String message;
		// When the logged-in user is the one invited, the row shows the invite text with the
		// inviter's name. Otherwise it shows the join text with the invited user's name.
		boolean iAmBeingInvited = (AccountUtil.getDetail(activity, "username").equals(notif.TargetUsername)); // Check if the current user is the one invited
		if (iAmBeingInvited) {
			message = activity.getString(R.string.ntf_invited_to_group);
			message = message.replace(USERNAME, notif.ActionName);
			message = message.replace(GROUPNAME, notif.GroupName);
		} else {
			message = activity.getString(R.string.ntf_joined_group);
			// TargetUsername is changed to "" when null so replace does not throw, but
			// GroupName gets no such guard.
			message = message.replace(USERNAME, notif.TargetUsername == null ? "" : notif.TargetUsername);
			message = message.replace(GROUPNAME, notif.GroupName);
		}
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(true);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GroupSnaps.class);
				intent.putExtra("extra_group_id", notif.GroupId);
				intent.putExtra("extra_title", notif.GroupName);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a "followed you" row with only the follower's photo and name. A click opens that
	 * user's profile.
	 */
	public void makeFollowedYouNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		/* text view */
		String message = activity.getString(R.string.ntf_followed_you);
		message = message.replace(USERNAME, notif.ActionName);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(false);
		// The text shows ActionName, but the profile is opened with ActionUsername.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(activity, ProfileActivity.class);
				// ProfileActivity receives the username under the extra key "username".
				profileIntent.putExtra("username", notif.ActionUsername); // actionUsername
				activity.startActivity(profileIntent);
			}
		});
	}
	
	/**
	 * Builds a row for a like on the user's comment, showing the liker's name and the comment
	 * text. A click opens the snap.
	 */
	public void makeLikeCommentNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		String snapPhotoUrl = notif.SnapImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo
		if (snapPhotoUrl != null && !snapPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snapPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivSnapPhoto.setImageBitmap(cachedImg);
			} else {
				new ImageLoader(activity, holder.ivSnapPhoto, dp48, snapPhotoUrl).execute("");
			}
		}
		
		/* text view */
		String message = activity.getString(R.string.ntf_liked_your_comment);
		message = message.replace(USERNAME, notif.ActionName);
		message = message.replace(MESSAGE, notif.Message);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(true);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SnapDetails.class);
				intent.putExtra("snapId", (long) notif.SnapId);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a "joined" row. There is no second image, so ivSnapPhoto stays cleared. A click opens
	 * the new member's profile.
	 */
	public void makeJoinWesnapNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo - no image
		
		/* text view */
		String message = activity.getString(R.string.ntf_joined_wesnap);
		message = message.replace(USERNAME, notif.ActionName);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener -- false */
		rowView.setFocusable(false);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(activity, ProfileActivity.class);
				profileIntent.putExtra("username", notif.ActionUsername); // actionUsername
				activity.startActivity(profileIntent);
			}
		});
	}

	/**
	 * Builds a group-rename row showing both the old and new names. A click opens GroupSnaps
	 * titled with the new name.
	 */
	public void makeUpdateGroupNameNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo - no image
		
		/* text view */
		String message = activity.getString(R.string.ntf_renamed_group);
		message = message.replace(USERNAME, notif.ActionName);
		// GroupNamePrev fills the old-name token and GroupName the new-name token. A template with
		// "#groupaname" and "#groupbname", a previous name "A" and a new name "B" reads "A" then
		// "B".
		message = message.replace(GROUPANAME, notif.GroupNamePrev);
		message = message.replace(GROUPBNAME, notif.GroupName);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener -- false */
		rowView.setFocusable(false);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GroupSnaps.class);
				intent.putExtra("extra_group_id", notif.GroupId);
				intent.putExtra("extra_title", notif.GroupName);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Builds a group-photo-changed row. Only the actor's photo is loaded; the new group icon is
	 * not shown. A click opens the group.
	 */
	public void makeUpdateGroupIconNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo - no image
		
		/* text view */
		String message = activity.getString(R.string.ntf_updated_group_photo);
		message = message.replace(USERNAME, notif.ActionName);
		message = message.replace(GROUPNAME, notif.GroupName);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener -- false */
		rowView.setFocusable(false);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GroupSnaps.class);
				intent.putExtra("extra_group_id", notif.GroupId);
				intent.putExtra("extra_title", notif.GroupName);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a friend-request row from the requester's name and photo. A click opens the
	 * requester's profile by ActionUsername.
	 */
	public void makeFriendRequestNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo - no image
		
		/* text view */
		String message = activity.getString(R.string.ntf_friend_request);
		message = message.replace(USERNAME, notif.ActionName);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener -- false */
		rowView.setFocusable(false);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(activity, ProfileActivity.class);
				profileIntent.putExtra("username", notif.ActionUsername); // actionUsername
				activity.startActivity(profileIntent);
			}
		});
	}
	
	/**
	 * Builds a row for an accepted friend request. Its layout and profile click match the
	 * friend-request row, with a different string resource.
	 */
	public void makeFriendRequestAcceptedNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo - no image
		
		/* text view */
		String message = activity.getString(R.string.ntf_friend_request_accepted);
		message = message.replace(USERNAME, notif.ActionName);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener -- false */
		rowView.setFocusable(false);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(activity, ProfileActivity.class);
				profileIntent.putExtra("username", notif.ActionUsername); // actionUsername
				activity.startActivity(profileIntent);
			}
		});
	}
	
	/**
	 * Builds a "shared with you" row showing the sharer and the snap image. Only USERNAME is
	 * filled, and a click opens the shared snap.
	 */
	public void makeSharePostNotificationView(NotificationHolder holder, final Notification notif, View rowView) {
		/* default */
		holder.ivUserPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivSnapPhoto.setImageBitmap(null);
		
		/* photos */
		String userPhotoUrl = notif.ActionUserImageURL;
		String snapPhotoUrl = notif.SnapImageURL;
		int dp48 = ViewUtil.dpToPixel(48, activity);
		// user photo 
		if (userPhotoUrl != null && !userPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(userPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivUserPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			} else {
				new ImageLoader(activity, holder.ivUserPhoto, dp48, userPhotoUrl, true).execute("");
			}
		}
		
		// snap photo
		if (snapPhotoUrl != null && !snapPhotoUrl.isEmpty()) {
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snapPhotoUrl, dp48);
			if (cachedImg != null) {
				holder.ivSnapPhoto.setImageBitmap(cachedImg);
			} else {
				new ImageLoader(activity, holder.ivSnapPhoto, dp48, snapPhotoUrl).execute("");
			}
		}
		
		/* text view */
		String message = activity.getString(R.string.ntf_share_with_you);
		message = message.replace(USERNAME, notif.ActionName);
		holder.tvDescription.setText(message);
		holder.tvDateTime.setText(Utility.getNotificationTime(activity, notif.Timestamp));
		
		/* listener */
		rowView.setFocusable(true);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SnapDetails.class);
				intent.putExtra("snapId", (long) notif.SnapId);
				activity.startActivity(intent);
			}
		});
	}
	/*------------------------------------- Holder -----------------------------------*/
	private class NotificationHolder {
		/**
		 * The views cached for one row, filled once when the row is inflated and reused on every
		 * later bind of that row.
		 */
		public ImageView ivUserPhoto;
		public ImageView ivSnapPhoto;
		public TextView tvDescription;
		public TextView tvDateTime;
	}
	
	/*------------------------------------ Async Task ---------------------------------*/
	// async task to mark read
	private class AsyncMarkRead extends AsyncTask<String, Integer, String> {

		/**
		 * The task keeps its own copy of the ID, so it records the right notification even if the
		 * row is rebound to another item first.
		 */
		private long notificationId;
		
		public AsyncMarkRead(long notificationId) {
			this.notificationId = notificationId;
		}
		
		/**
		 * The parameters passed to execute are ignored. The result is always null, and nothing
		 * runs back on the UI thread afterwards.
		 */
		@Override
		protected String doInBackground(String... params) {
			// The database write runs off the UI thread. The row's appearance does not change when
			// the notification becomes read.
			Database.markNotificationAsRead(activity, notificationId);
			return null;
		}
	}
}
