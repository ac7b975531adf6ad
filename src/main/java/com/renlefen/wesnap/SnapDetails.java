/*
 * Shows one photo post: the image inside its mood frame, title, author, age, view count, like and
 * comment counts, its comments with a box for adding one, and a title bar with group info and a
 * drop-down menu. onCreate reads the snap id, registers its broadcast receivers, draws any snap
 * passed in the intent along with cached comments, then asks for full details. The receivers then
 * fill the screen, merge fresh comment lists, and roll back likes and comments that were shown
 * before a submit was confirmed. commentList is the shared model: posting, deleting and polling
 * all change it, and the comment views are rebuilt or extended to match it. While the activity is
 * resumed a handler polls for new comments, and connectivity changes enable or disable input and
 * slide a warning bar in or out.
 */
package com.renlefen.wesnap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.apiobject.CommentForm;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.apiobject.Opinion;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.asynctask.AsyncDeleteComment;
import com.renlefen.wesnap.asynctask.AsyncLikeComment;
import com.renlefen.wesnap.asynctask.AsyncRequestGroupDetails;
import com.renlefen.wesnap.asynctask.AsyncRequestNewComments;
import com.renlefen.wesnap.asynctask.AsyncRequestSnapDetails;
import com.renlefen.wesnap.asynctask.AsyncSubmitComment;
import com.renlefen.wesnap.asynctask.AsyncSubmitOpinion;
import com.renlefen.wesnap.asynctask.AsyncUnLikeComment;
import com.renlefen.wesnap.common.MoodFrameHandler;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.AnimatingImageView;
import com.renlefen.wesnap.widget.CustomFontTextView;
import com.renlefen.wesnap.widget.CustomOverscrollScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for most views, the checked-change listener for the like toggle, the
 * focus listener for the comment box and the swipe-refresh listener. onClick and onCheckedChanged
 * tell views apart by comparing references.
 */
public class SnapDetails extends SherlockFragmentActivityController implements OnClickListener, OnCheckedChangeListener,
OnFocusChangeListener, SwipeRefreshLayout.OnRefreshListener
{
	public static final String ACTION_UPDATE_NOTIFICATIONS = "update_notifications";
	/**
	 * Request code used when opening group details. onActivityResult does not check request codes,
	 * so any RESULT_OK reloads the snap.
	 */
	public static final int REQUEST_GROUP_DETAILS = 1; 
	/**
	 * ID given to a comment shown locally before the server accepts it. Merges in
	 * newCommentListBroadcastReceiver match on ID, so this entry only matches a received comment
	 * that also carries -1.
	 */
	public static final int TEMP_COMMENT_ID = -1;
	
	/**
	 * Action codes read from the "actionCode" extra by detailsBroadcastReceiver,
	 * commentDeletedReceiver and groupDetailsBroadcastReceiver. The opinion and comment-submit
	 * receivers switch on the literals 0, 1 and 2 instead.
	 */
	public static final int ACTION_REFRESH = 1;
	public static final int ACTION_FAIL = 2;
	public static final int ACTION_LOGIN = 3;
	
	/**
	 * Set only by checkInternetConnection; the like toggle reads it before it sends anything.
	 */
	private boolean isConnectedInternet = false;
	/**
	 * State of the no-connection bar. The bar counts as hidden at first, and the two animating
	 * flags stop a second animation from starting while one is still running.
	 */
	private boolean mWarnerIsAtTop = true;
	private boolean mAnimatingToTop = false;
	private boolean mAnimatingToBottom = false;
	private CustomOverscrollScrollView swipe_container;
	private LinearLayout	filterLayout, loadingLayout, detailsContainerLayout, commentsLayout;
	private TextView		emptyTextView, titleTextView, userNicknameTextView,
							timestampTextView, viewCountTextView, commentEmptyTextView;
	private ImageView 		moodImageView, likeImageView1, likeImageView2;
	private AnimatingImageView snapImageView;
	private EditText  		commentEditText;
	private ScrollView 		detailsScrollView;
	private Button			postButton, supportCountButton, commentsCountButton, btnMenu_newGroup,
							btnMenu_myFriends, btnMenu_profile, btnMenu_settings;
	private RelativeLayout btnMenu_notification;
	private LinearLayout supportButtonLayout, llTitleBar, llGroupInfo, llTopMenu, llSnapCommentDetail;
	private ImageView ivTitleGroupPic, ivBtnCamera;
	private TextView tvTitleGroupName, tvTitleGroupMembers, tvNoInternetConnection, tvNotifCount, tvNotificationLabel, tvMySnap;
	private ToggleButton supportButton, tbMoreButton;
	private ProgressBar	commentLoader;
	/**
	 * Side of the square photo: screen width minus 10dp of margin on each side. If 10dp is 30px, a
	 * 1080px-wide screen gives 1020.
	 */
	private int snapPhotoDimension;
	/**
	 * Counts shown on screen. They change as soon as the user acts, before any server reply, and
	 * are rolled back by the failure receivers.
	 */
	private int currSupportCount, currCommentCount;
	private String username;
	/**
	 * Latest snap received by detailsBroadcastReceiver. It stays null until then, and
	 * promptPhotoMenuOptions does nothing while it is null.
	 */
	private Snap snapResponse;
	private View viewOnTop;
	private long snapId, groupId;
	/**
	 * Last like state known to the server (1 = liked). revertOpinionUpdate restores the toggle and
	 * count from it.
	 */
	private int opinionStatus;
	/**
	 * Comments in ascending timestamp order, so the last entry is the newest. It stays null until
	 * the cache, the details or a post fills it, and both pollers skip work while it is null.
	 */
	private List<Comment> commentList;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before setContentView, which this method calls
		// further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
        super.onCreate(savedInstanceState);
        snapId = getIntent().getLongExtra("snapId", 0);
        
        // An id of 0 means the extra is absent. The activity then closes without inflating its
        // layout or registering anything.
        if(snapId == 0)
        	finish();
        else
        {
        	groupId = getIntent().getLongExtra("groupId", 0);
        	boolean cameFromNotification = getIntent().getBooleanExtra("cameFromNotification", false);
        	
        	// Opening from a notification counts as reading it, so the stored unread count drops
        	// by one (never below zero). The refresh broadcast is delayed 1.5 s, by which time
        	// this activity's own "notification_updated" receiver, registered below, is in place
        	// to redraw the badge.
        	if(cameFromNotification)
        	{
        		int unreadNotificationCount = AccountUtil.getUnreadNotifCount(SnapDetails.this); 
        		
        		if(unreadNotificationCount > 0)
        		{
        			unreadNotificationCount -= 1;
        			AccountUtil.setUnreadNotifCount(SnapDetails.this, unreadNotificationCount);
        			
        			new Handler().postDelayed(new Runnable() 
        			{
            			@Override
						public void run() 
            			{
            				LocalBroadcastManager.getInstance(SnapDetails.this).sendBroadcast(new Intent("notification_updated"));
            			}
        			}, 1500);
        		}
        	}
        	
    		setContentView(R.layout.activity_snap_details);
    		// The connectivity receiver is registered with the system, while the rest go through
    		// the local broadcast manager. onDestroy has to unregister each one the same way.
    		registerReceiver(networkStatusBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registerLocalReceiver(detailsBroadcastReceiver, Snap.class.getSimpleName());
            registerLocalReceiver(submitCommentBroadcastReceiver, CommentForm.class.getSimpleName());
            registerLocalReceiver(opinionBroadcastReceiver, Opinion.class.getSimpleName());
            registerLocalReceiver(newCommentBroadcastReceiver, "comment_updated");
            registerLocalReceiver(newCommentListBroadcastReceiver, "new_comment_list");
            registerLocalReceiver(groupDetailsBroadcastReceiver, "group_details");
            registerLocalReceiver(commentDeletedReceiver, "comment_deleted");
            registerLocalReceiver(notificationUpdatedBroadcastReceiver, "notification_updated");
            
            // The order matters: the photo size must be known before doLayout applies it, and the
            // views must be looked up before checkInternetConnection and refreshView touch them.
            calculateImageLayoutParams();
            assignInterfaceVariables();
            checkInternetConnection();
            doLayout();
        	// refreshView starts in the loading state and wires the listeners. checkCachedModel
        	// may then replace the loading view at once if a snap came with the intent.
        	refreshView();
        	
        	if(groupId != 0)
	    		updateGroupInfo(groupId);
        	
        	boolean loadedCache = checkCachedModel();
        	
        	// Cached comments are shown only when a snap model came with the intent. Otherwise
        	// commentList stays null until the details arrive.
        	if(loadedCache)
        	{
        		getCommentsFromCache();
        		rePopulateComments();
        	}
        	
        	llTitleBar.setOnClickListener(this);
        	ivBtnCamera.setOnClickListener(this);
        	viewOnTop.setOnClickListener(this);
        	btnMenu_notification.setOnClickListener(this);
        	btnMenu_newGroup.setOnClickListener(this);
        	btnMenu_myFriends.setOnClickListener(this);
        	btnMenu_profile.setOnClickListener(this);
        	btnMenu_settings.setOnClickListener(this);
        	
        	// The menu toggle shows the drop-down together with the full-screen viewOnTop overlay,
        	// whose click closes the menu again. Opening the menu also hides the small
        	// notification badge.
        	tbMoreButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(buttonView.isChecked())
					{
						show(llTopMenu, viewOnTop);
						hide(tvNotifCount);
					}
					else
					{
						hide(llTopMenu, viewOnTop);
					}
				}
			});
        	
            // Putting initial focus on the photo keeps it off the comment box, so the box keeps
            // its hint. onFocusChange clears the hint whenever the box gains focus.
            snapImageView.setFocusable(true);
            snapImageView.setFocusableInTouchMode(true);
            snapImageView.requestFocus();
            
        	// Full details are always requested, even after a cached snap was drawn. The reply
        	// replaces counts, likes and comments.
        	new AsyncRequestSnapDetails(SnapDetails.this, snapId).execute("");
        	
        	loadNotifications();
        	
        	boolean cameFromSnapThumbnail = getIntent().getBooleanExtra("cameFromSnapThumbnail", false);
        	
        	
        	// When the user came from their own thumbnail, the group header is replaced by
        	// tvMySnap. INVISIBLE keeps the group block's space in the layout, while the picture
        	// is removed with GONE.
        	if(cameFromSnapThumbnail)
        	{
        		hide(ivTitleGroupPic);
        		llGroupInfo.setVisibility(View.INVISIBLE);
        		show(tvMySnap);
        	}
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
        {
        	// The action-bar home button reports a cancel and then leaves the screen the same way
        	// as the back key.
        	case android.R.id.home:
	        	setResult(RESULT_CANCELED);
	        	onBackPressed();
	        	break;
        }
		
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// When this is the only activity in its task, as after opening from a notification, Main
		// is started first so that going back does not leave the app.
		if(isTaskRoot())
			startActivity(new Intent(SnapDetails.this, Main.class));
		
		super.onBackPressed();
		// Zero resources turn off the exit transition.
		overridePendingTransition( 0, 0 );
	}
	
	@Override
    protected void onDestroy() 
    {
		super.onDestroy();
        
        unregisterLocalReceiver(detailsBroadcastReceiver);
        unregisterLocalReceiver(submitCommentBroadcastReceiver);
        unregisterLocalReceiver(opinionBroadcastReceiver);
        unregisterLocalReceiver(newCommentBroadcastReceiver);
        unregisterLocalReceiver(newCommentListBroadcastReceiver);
        unregisterLocalReceiver(groupDetailsBroadcastReceiver);
        unregisterLocalReceiver(commentDeletedReceiver);
        
        if(snapId != 0)
        	unregisterReceiver(networkStatusBroadcastReceiver);
        unregisterLocalReceiver(notificationUpdatedBroadcastReceiver);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Polling runs only while the activity is in the foreground. newCommentChecker re-posts
		// itself every refreshGap ms until onPause removes it.
		mHandler.postDelayed(newCommentChecker, refreshGap);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mHandler.removeCallbacks(newCommentChecker);
	}
	
	private void promptPhotoMenuOptions()
    {
    	// The menu depends on the loaded snap, so a long press before the details arrive does
    	// nothing.
    	if(snapResponse != null)
    	{

    		boolean isGroupPhoto = (snapResponse.groupName != null) ? true : false;
    		
    		final String[] firstOptions = 
    		{ 
    			getString(R.string.save_photo), 
    			getString(R.string.report_photo), 
    			"Cancel" 
    		};
    		
    		final String[] secondOptions = 
    		{ 
    			getString(R.string.report_photo), 
    			"Cancel" 
    		};
    		
    		final String[] thirdOptions = 
    		{ 
    			getString(R.string.edit_post),
    			"Cancel" 
    		};
    		
    		String myUsername = AccountUtil.getDetail(SnapDetails.this, "username");
    		// The author gets only Edit. Anyone else gets Save plus Report for a group photo
    		// (groupName not null), or Report alone otherwise.
    		final String[] feedbackType = (snapResponse != null && snapResponse.User.Username.equals(myUsername)) ? thirdOptions : ((isGroupPhoto) ? firstOptions : secondOptions);
    		
    		final CustomPopupDialog dialog = new CustomPopupDialog(this, "Photo Options", feedbackType);
    		
    		OnClickListener[] listeners = new OnClickListener[feedbackType.length];

    		// Each listener is chosen by matching the option's label text, so listeners[i] lines
    		// up with the i-th button. "Cancel" and any unmatched label only dismiss the dialog.
    		for(int i = 0; i < feedbackType.length; i++)
    		{
    			if(feedbackType[i].equalsIgnoreCase(getString(R.string.save_photo)))
    			{
    				listeners[i] = new OnClickListener() {

					    public void onClick(View v) 
					    {
						    downloadPhoto();
						    dialog.dismiss();
					    }
				    };
    			}
    			else if(feedbackType[i].equalsIgnoreCase(getString(R.string.report_photo)))
    			{
    				listeners[i] = new OnClickListener() {

					    public void onClick(View v) 
					    {
						    reportPhoto();
						    dialog.dismiss();
					    }
				    };
    			}
    			else if(feedbackType[i].equalsIgnoreCase(getString(R.string.edit_post)))
    			{ 
    				listeners[i] = new OnClickListener() {

					    public void onClick(View v) 
					    {
					    	Intent editPostIntent = new Intent(SnapDetails.this, EditPost.class);
							editPostIntent.putExtra("snapResponse", snapResponse);
							// onActivityResult ignores request code 71 itself. It reloads on
							// RESULT_OK and closes this screen on result code -11.
							startActivityForResult(editPostIntent, 71);
						    dialog.dismiss();
					    }
				    };
    			}
    			else
    			{
    				listeners[i] = new OnClickListener() {

					    public void onClick(View v) 
					    {
						    dialog.dismiss();
					    }
				    };
    			}
    		}
    		
    		dialog.assignOnClick(listeners);
    		dialog.show();
    	}
    }
	
	private void downloadPhoto()
	{
		// Uses the image URL stored as the photo view's tag, which populateDetails has always set
		// by the time this menu can open, along with the current title text. A null result shows a
		// failure prompt.
		File destFile = Utility.saveCachedImageToDownload(SnapDetails.this, (String) snapImageView.getTag(), titleTextView.getText().toString());
		
		if(destFile == null)
			Prompter.promptUnableProcess(this);
		else
			Prompter.promptImageSaved(this, destFile.getAbsolutePath());
	}
	
	private void reportPhoto()
	{
		Intent reportPage = new Intent(SnapDetails.this, ReportPhoto.class);
		reportPage.putExtra("extra_snap_id", snapId);
		startActivity(reportPage);
	}
	
	private void postComment()
	{
		long tempTimestamp = System.currentTimeMillis();
		String authKey = AccountUtil.getDetail(SnapDetails.this, "auth_key");
			    	
		// An empty auth key means no logged-in user, so the login prompt is shown instead of
		// posting.
		if(authKey.equals(""))
			Utility.promptUserToLogin(SnapDetails.this);
		else
    	{
	    	try
	    	{
	    		// Whitespace-only input is ignored and the text stays in the box.
	    		if(!commentEditText.getText().toString().trim().equals(""))
		    	{
		    		String inputComment = commentEditText.getText().toString().trim();
		    		
		    		// The comment is added and drawn before the request is sent. Its creation time
		    		// is passed along so that a failure broadcast with the same "timestamp" lets
		    		// submitCommentBroadcastReceiver find and remove it.
		    		Comment newComment = new Comment();
		    		newComment.ID = TEMP_COMMENT_ID;
		    		newComment.msg = inputComment;
		    		newComment.timestamp = tempTimestamp;
		    		newComment.User = new User();
		    		newComment.User.Name = AccountUtil.getDetail(SnapDetails.this, "name");
		    		newComment.User.Username = AccountUtil.getDetail(SnapDetails.this, "username");
		    		newComment.User.ProfilePictureURL = AccountUtil.getDetail(SnapDetails.this, "image_url");
		    		
		    		// commentList is still null if neither the cache nor the details have filled
		    		// it yet.
		    		if(commentList == null)
		    			commentList = new ArrayList<Comment>();
		    		
		    		commentList.add(newComment);
		    		rePopulateComments();
		    		
		    		CommentForm cf = new CommentForm();
		    		cf.auth = authKey;
		    		cf.msg = inputComment;
		    		cf.snapId = snapId;
		            
		            new AsyncSubmitComment(SnapDetails.this, cf, snapId, tempTimestamp, newComment).execute("");
		            
		            currCommentCount++;
		            updateCommentCountText();
		            
		            // The full-comments button is enabled only past six comments. Going from 6 to
		            // 7 here enables it, and nothing in this method disables it again.
		            if(currCommentCount > 6)
		            {
						commentsCountButton.setEnabled(true);
						commentsCountButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_next_green, 0);
		            }
		            
		            commentEditText.setText("");
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace(System.out);
	    	}
    	}
	}
	
	public void onClick(View v)
	{
        // Views are matched by reference against the fields set in assignInterfaceVariables.
        if(v == commentsCountButton)
        {
        	Intent commentIntent = new Intent(SnapDetails.this, SnapComments.class);
        	commentIntent.putExtra("snapId", snapId);
        	startActivity(commentIntent);
        }
        else if(v == supportCountButton)
        {
        	// With no likes, a toast appears instead of opening an empty list. The avatar branch
        	// below does nothing in that case.
        	if(currSupportCount == 0)
        		Toast.makeText(SnapDetails.this, getString(R.string.no_support_yet), Toast.LENGTH_SHORT).show();
        	else
        	{
	        	Intent supportIntent = new Intent(SnapDetails.this, SnapSupport.class);
				supportIntent.putExtra("snapId", snapId);
				supportIntent.putExtra("count", currSupportCount);
				startActivity(supportIntent);
        	}
        }
        else if(v == likeImageView1 || v == likeImageView2)
        {
        	if(currSupportCount != 0)
        	{
	        	Intent supportIntent = new Intent(SnapDetails.this, SnapSupport.class);
				supportIntent.putExtra("snapId", snapId);
				supportIntent.putExtra("count", currSupportCount);
				startActivity(supportIntent);	
        	}
        }
        else if(v == postButton)
        {
        	postComment();
        }
        else if(v == userNicknameTextView)
        {
        	Intent profileIntent = new Intent(SnapDetails.this, ProfileActivity.class);
        	profileIntent.putExtra("username", username);
        	startActivity(profileIntent);
        }
        else if(v == llTitleBar)
        {
        	onBackPressed();
        }
        else if(v == ivBtnCamera)
        {
        	// performClick on a checked menu toggle runs its listener, which hides the menu and
        	// overlay before the camera opens.
        	if(tbMoreButton.isChecked())
        		tbMoreButton.performClick();
        	
        	Intent intent = new Intent(getApplicationContext(), CameraActivityNew.class);
        	intent.putExtra("extra_group_id", groupId);
			startActivity(intent);
        }
        else if(v == viewOnTop)
        {
        	tbMoreButton.performClick();
        }
        else if(v == btnMenu_notification)
        {
        	// Each menu item opens its screen and then toggles the menu closed. The notification
        	// item also hides both badges at once, since the unread list is being opened.
        	Intent intent = new Intent(getApplication(), NotificationActivity.class);
			startActivity(intent);	
			tbMoreButton.performClick();
			
			hide(tvNotifCount, tvNotificationLabel);
        }
        else if(v == btnMenu_newGroup)
        {
        	Intent intent = new Intent(getApplication(), AddGroup.class);
        	startActivity(intent);
        	tbMoreButton.performClick();
        }
        else if(v == btnMenu_myFriends)
        {
        	Intent intent = new Intent(getApplication(), MyFriendsActivity.class);
        	startActivity(intent);
        	tbMoreButton.performClick();
        	
        }
        else if(v == btnMenu_profile)
        {
        	Intent intent = new Intent(getApplication(), MyProfileActivity.class);
        	startActivity(intent);
        	tbMoreButton.performClick();
        }
        else if(v == btnMenu_settings)
        {
        	Intent intent = new Intent(getApplication(), Settings.class);
        	startActivity(intent);
        	tbMoreButton.performClick();
        }
    }
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Only the like toggle is handled here. autoCheck and autoUncheck detach this listener, so
        // state set by code never reaches this method.
        if(buttonView == supportButton)
        {
        	checkInternetConnection();
        	
        	if(!isConnectedInternet)
        	{
        		if(isChecked)
        			autoUncheck(supportButton);
        		else
        			autoCheck(supportButton);
        	}
        	else
        	{
        		String authKey = AccountUtil.getDetail(SnapDetails.this, "auth_key");
        		
        		// Without a login, the toggle is unchecked silently so its state matches the
        		// unchanged like.
        		if(authKey.equals(""))
        		{
        			Utility.promptUserToLogin(SnapDetails.this);
        			autoUncheck(supportButton);
        		}
        		else
        		{
	        		Opinion support = new Opinion();
					support.auth = authKey;
					// respond is 1 for a like and 0 for an unlike. The count moves at once, and
					// opinionBroadcastReceiver calls revertOpinionUpdate if the server reports
					// failure or asks for login.
					support.respond = (isChecked) ? 1 : 0;
					support.snapId = snapId;
					
					new AsyncSubmitOpinion(SnapDetails.this, support).execute("");
					
					if(isChecked)
						currSupportCount++;
					else
						currSupportCount--;
					
					updateSupportNonsenseCountText();
        		}
        	}
        }
    }
	
	public void onFocusChange(View v, boolean hasFocus)
    {
		if(v == commentEditText)
		{
			// The hint is removed while the box has focus and put back when focus leaves.
			if(hasFocus)
				commentEditText.setHint(null);
			else
				commentEditText.setHint(getString(R.string.comment_hint));
		}
    }
	
	private void doLayout()
    {
        // The square size is applied only when it is positive, for example not on a display
        // narrower than 20dp. Image and frame share one params object, so they always stay the
        // same size.
        if(snapPhotoDimension > 0)
        {
    		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(snapPhotoDimension, snapPhotoDimension);
    		
    		snapImageView.setLayoutParams(layoutParams);
    		filterLayout.setLayoutParams(layoutParams);
        }
    }
    
    private void calculateImageLayoutParams()
    {
    	Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		
		// Deprecated Display.getWidth gives the full display width in pixels.
		snapPhotoDimension = width - (ViewUtil.dpToPixel(10, SnapDetails.this) * 2);
    }
	
	private void populateDetails(Snap snap)
    {
		LayoutInflater inflator = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Old frame views are cleared first so that repeated refreshes do not stack frames.
		filterLayout.removeAllViews();
		
		// A FrameId of 0 means no frame was chosen, so the mood id picks the frame. This writes to
		// the snap object itself, which is also snapResponse.
		if(snap.FrameId == 0)
			snap.FrameId = snap.MoodId;
			
		int frameResId = MoodFrameHandler.getTFrameLayoutIdByFrameId(snap.FrameId);
		View filterView = inflator.inflate(frameResId, null);
		filterLayout.addView(filterView);

		// These two are looked up only after the frame layout is added to filterLayout, so ids
		// defined inside that frame can be found too.
		titleTextView = (TextView) findViewById(R.id.complaint_title);
		moodImageView = (ImageView) findViewById(R.id.ivMood);
		
		// The memory cache is keyed by URL and target size. The URL tag is set on both paths
		// because downloadPhoto reads it later.
		Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snap.ImageURL, snapPhotoDimension);
		
		if(cachedImg != null)
		{
			snapImageView.setTag(snap.ImageURL);
			snapImageView.setImageBitmap(cachedImg);
		}
		else
		{
			snapImageView.setTag(snap.ImageURL);
			new ImageLoader(this, snapImageView, snapPhotoDimension, snap.ImageURL).execute("");
		}
		
		titleTextView.setText(snap.Title);
		
		int dp48 = ViewUtil.dpToPixel(48, SnapDetails.this);
		
		String profilePictureUrl = snap.User.ProfilePictureURL;
		username = snap.User.Username;
		String name = snap.User.Name;
		
		userNicknameTextView.setText(name);
			
		timestampTextView.setText(Utility.getDiffText(new Date(snap.Timestamp)));
		moodImageView.setImageResource(MoodFrameHandler.getMoodResIdByMoodId(snap.MoodId));
		
		// Count labels use singular and plural text: 0 and 1 give "0 Like" and "1 Like", and 5
		// gives "5 Likes".
		if(snap.CountSupport == 0)
			supportCountButton.setText("0 Like");
		else if(snap.CountSupport == 1)
			supportCountButton.setText("1 Like");
		else
			supportCountButton.setText(snap.CountSupport + " Likes");
		
		// One like fills the first avatar slot and more than one fills both. SupporterImageURL
		// must hold at least that many URLs (up to two). With zero likes neither slot is touched.
		if(snap.CountSupport == 1)
		{
			likeImageView1.setImageResource(R.drawable.ic_default_photo);
			cachedImg = ImageLoader.getBitmapFromMemCache(snap.SupporterImageURL.get(0), dp48);
			
			// A radius of 999 on a 48dp bitmap rounds it into a circle.
			if(cachedImg != null)
				likeImageView1.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			else
			{
				likeImageView1.setTag(snap.SupporterImageURL.get(0));
				new ImageLoader(this, likeImageView1, dp48, snap.SupporterImageURL.get(0), true).execute("");
			}
		}
		else if(snap.CountSupport > 1)
		{
			likeImageView1.setImageResource(R.drawable.ic_default_photo);
			cachedImg = ImageLoader.getBitmapFromMemCache(snap.SupporterImageURL.get(0), dp48);
			
			if(cachedImg != null)
				likeImageView1.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			else
			{
				likeImageView1.setTag(snap.SupporterImageURL.get(0));
				new ImageLoader(this, likeImageView1, dp48, snap.SupporterImageURL.get(0), true).execute("");
			}
			
			likeImageView2.setImageResource(R.drawable.ic_default_photo);
			cachedImg = ImageLoader.getBitmapFromMemCache(snap.SupporterImageURL.get(1), dp48);
			
			if(cachedImg != null)
				likeImageView2.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImg, 999));
			else
			{
				likeImageView2.setTag(snap.SupporterImageURL.get(1));
				new ImageLoader(this, likeImageView2, dp48, snap.SupporterImageURL.get(1), true).execute("");
			}
		}
		
		if(snap.Viewed == 0)
			viewCountTextView.setText("0 View");
		else if(snap.Viewed == 1)
			viewCountTextView.setText("1 View");
		else
			viewCountTextView.setText(snap.Viewed + " Views");
		
		show(commentsCountButton);
		boolean hasComments = false;
		
		// With no comments the empty text shows at once. Otherwise the spinner shows until
		// rePopulateComments swaps in the list.
		if(snap.CountComment == 0)
		{
			commentsCountButton.setText("0 Comment");
			hide(commentsLayout, commentLoader);
			show(commentEmptyTextView);
			hasComments = false;
		}
		else if(snap.CountComment == 1)
		{
			commentsCountButton.setText("1 Comment");
			hide(commentsLayout, commentEmptyTextView);
			show(commentLoader);
			hasComments = true;
		}
		else
		{
			commentsCountButton.setText(snap.CountComment + " Comments");
			hide(commentsLayout, commentEmptyTextView);
			show(commentLoader);
			hasComments = true;
		}
			
		// Past six comments the count button becomes a link to the full list. For example, 7
		// comments enables it and shows the arrow.
		if(snap.CountComment > 6)
		{
			commentsCountButton.setEnabled(true);
			commentsCountButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_next_green, 0);
		}
		
		if(hasComments)
		{
			// commentList becomes the snap's own list, sorted oldest first. This lets both pollers
			// use the last entry's timestamp as the point from which to fetch newer comments.
			commentList = snap.Comments;
			Collections.sort(commentList, new CommentsComparator());
			
			rePopulateComments();
				
			// The sorted list is copied to the database cache off the UI thread.
			// getCommentsFromCache reads it back on a later visit.
			new AsyncCacheComments().execute("");
		}
		else
			commentList = new ArrayList<Comment>();
		
		// Only 1 counts as liked. The toggle is set through autoCheck or autoUncheck so that
		// showing server state does not submit an opinion.
		switch(snap.Supporting)
		{
			case 1:
				autoCheck(supportButton);
			break;

			default:
				autoUncheck(supportButton);
		}
		
		// These become the baseline that later optimistic changes and reverts work from.
		opinionStatus = snap.Supporting;
		currSupportCount = snap.CountSupport;
		currCommentCount = snap.CountComment;
		
		// A long press on the photo opens the photo options menu, attached only now that
		// snapResponse is set.
		snapImageView.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v) 
			{
				promptPhotoMenuOptions();
				return true;
			}
        });
    }
	
	private void updateCommentCountText()
	{
		// Uses the same wording as populateDetails but reads the local counter after a post or a
		// rollback.
		show(commentsCountButton);
		
		if(currCommentCount == 0)
			commentsCountButton.setText("0 Comment");
		else if(currCommentCount == 1)
			commentsCountButton.setText("1 Comment");
		else
			commentsCountButton.setText(currCommentCount + " Comments");
	}
	
	private void updateSupportNonsenseCountText()
	{
		// This label is always plural, unlike populateDetails, so a count of 1 reads "1 Likes".
		supportCountButton.setText(String.valueOf(currSupportCount) + " Likes");	
	}
	
	/**
	 * Undoes an optimistic like change. For example, opinionStatus 0 and count 5: the user likes,
	 * so the count is 6 and newOpinion is 1. On failure the count goes to 5 and the toggle is
	 * unchecked. Another example, opinionStatus 1 and count 5: the user unlikes, so the count is
	 * 4. On failure the toggle is checked and the count goes back to 5.
	 */
	private void revertOpinionUpdate(int newOpinion)
	{
		if(newOpinion == 1)
			currSupportCount--;
		
		if(opinionStatus == 1)
		{
			autoCheck(supportButton);
			currSupportCount++;
		}
		else if(opinionStatus == 0)
			autoUncheck(supportButton);
		
		updateSupportNonsenseCountText();
	}
	
	private BroadcastReceiver notificationUpdatedBroadcastReceiver = new BroadcastReceiver()
    {
    	public void onReceive(Context context, Intent intent)
        {
    		loadNotifications();
        }
    };
	
	private BroadcastReceiver commentDeletedReceiver = new BroadcastReceiver()
    {
    	public void onReceive(Context context, Intent intent)
        {
    		if(intent != null)
    		{
    			int actionCode = intent.getIntExtra("actionCode", -1);
    			
    			// The comment was already removed from commentList when the user confirmed the
    			// delete. On success only the database cache is rewritten to match.
    			switch(actionCode)
    			{
    				case ACTION_REFRESH:
	    				new AsyncCacheComments().execute("");
    				break;
    			}
    		}
        }
    };
	
	private BroadcastReceiver groupDetailsBroadcastReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			if(intent != null)
			{
				int actionCode = intent.getIntExtra("actionCode", -1);
				
				switch(actionCode)
				{
					// Code 0 carries the group details. They are applied only when they belong to
					// the group shown in the title bar.
					case 0:
						try
						{
							GroupDetail groupDetails = (GroupDetail) intent.getSerializableExtra("groupDetails");
							
							if(groupDetails.Group.GroupId == groupId)
							{
								// Redraws the name and picture from the local database, then
								// writes the member text from this broadcast over whatever that
								// call set.
								updateGroupInfo(groupDetails.Group.GroupId);
								tvTitleGroupMembers.setText("" + groupDetails.Members.size());
								
								String myUsername = AccountUtil.getDetail(getApplicationContext(), "username");
								
								// A single member is shown as "you" or as that member's name.
								// Otherwise up to six names are joined, since the loop stops once
								// i passes 5: eight members show the first six.
								if(groupDetails.Members.size() == 1)
								{
									User theOnlyUser = groupDetails.Members.get(0);
									
									if(theOnlyUser.Username.equals(myUsername))
										tvTitleGroupMembers.setText(R.string.you);
									else
										tvTitleGroupMembers.setText(theOnlyUser.Name);
								}
								else
								{
									String members = "";
									int i = 0;
									
									for(User m : groupDetails.Members)
									{
										if(i > 5)
											break;
										
										if(i == 0)
											members = m.Name;
										else
											members += ", " + m.Name;

										i++;
									}
									
									tvTitleGroupMembers.setText(members);
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace(System.out);
						}
					break;
					
					case ACTION_FAIL:
						long intentGroupId = intent.getLongExtra("groupId", 0);
						
						// A failure is acted on only when it is for the group shown here.
						if(intentGroupId == groupId)
						{
							if(getApplicationContext() instanceof GroupSnaps)
								Prompter.requestGroupDetailsFailed((Activity) getApplicationContext());
						}
					break;
				}
			}
		}
	};
	
	private BroadcastReceiver newCommentListBroadcastReceiver = new BroadcastReceiver() 
	{
		// synchronized keeps two deliveries from merging at once. commentList must be non-null
		// here, because the ID check loops over it.
		public synchronized void onReceive(Context context, Intent intent) 
		{
			// This local variable shadows the field, hence the explicit SnapDetails.this.snapId in
			// the comparison.
			long snapId = intent.getLongExtra("snapId", 0);
			
			if(snapId == SnapDetails.this.snapId)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Comment> newCommentList = (ArrayList<Comment>) intent.getSerializableExtra("list");
				
				if(notNullAndNotEmpty(newCommentList))
				{
					// The scroll position is sampled before anything is added, so the view follows
					// new comments only if the user was already near the bottom.
					boolean scrollViewWasAtBottom = scrollViewIsAtBottom();
					boolean listIsModified = false;
					
					// Duplicates are found by comparing IDs with every existing entry, so a list
					// the poller fetches twice adds nothing. New entries are appended after the
					// existing ones.
					for(Comment newComment : newCommentList)
					{
						boolean existed = false;
						
						for(Comment existingComment : commentList)
						{
							if(existingComment.ID == newComment.ID)
								existed = true;
						}
						
						if(!existed)
						{
							commentList.add(newComment);
							
							// The first comment needs a full redraw to swap the empty-state text
							// for the list. Later ones are appended as a single row.
							if(commentList.size() == 1)
								rePopulateComments();
							else
								appendCommentViewUsingComment(newComment);
							
							listIsModified = true;
						}
					}

					if(listIsModified && scrollViewWasAtBottom)
						scrollToBottom();
				}
			}
		}
	};
	
	private BroadcastReceiver newCommentBroadcastReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			long intentSnapId = intent.getLongExtra("snapId", 0);
			
			// Skipped until commentList exists. It fetches at once with the same arguments the
			// periodic checker uses: 1 as the starting timestamp when the list is empty, otherwise
			// the newest comment's timestamp.
			if(intentSnapId == snapId && snapId != 0 && commentList != null)
			{
				if(commentList.isEmpty())
					new AsyncRequestNewComments(SnapDetails.this, snapId, 99, 1).execute("");
				else
					new AsyncRequestNewComments(SnapDetails.this, snapId, 99, commentList.get(commentList.size()- 1).timestamp).execute("");
			}
		}
	};
	
	private BroadcastReceiver opinionBroadcastReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			int actionCode = intent.getIntExtra("actionCode", 0);
			// newOpinion defaults to -1 when absent. revertOpinionUpdate then takes no like off
			// and only restores the last confirmed state.
			int newOpinion = intent.getIntExtra("newOpinion", -1);
			long broadcastSnapId = intent.getLongExtra("snapId", 0L);
			
			if(broadcastSnapId != 0L && broadcastSnapId == snapId)
			{
				switch(actionCode)
				{
					// 0 is success: the submitted state becomes the new baseline. 1 is failure
					// with a toast, and 2 means a login is needed. Both roll back the toggle and
					// the count.
					case 0:
						opinionStatus = newOpinion;
					break;
					
					case 1:
						Toast.makeText(SnapDetails.this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
						revertOpinionUpdate(newOpinion);
						updateSupportNonsenseCountText();
					break;
					
					case 2:
						Utility.promptUserToLogin(SnapDetails.this);
						revertOpinionUpdate(newOpinion);
						updateSupportNonsenseCountText();
					break;
				}
			}
		}
	};
	
	private BroadcastReceiver submitCommentBroadcastReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			int actionCode = intent.getIntExtra("actionCode", 0);
			long broadcastSnapId = intent.getLongExtra("snapId", 0L);
			// The timestamp identifies the optimistic comment that postComment added with the same
			// value.
			long broadcastTimestamp = intent.getLongExtra("timestamp", 0L);
			
			if(broadcastSnapId != 0L && broadcastSnapId == snapId)
			{
				switch(actionCode)
				{
					// 1 is failure and 2 means a login is needed. Both remove the temporary
					// comment and lower the count. No other code is handled here, so on any other
					// code the temporary entry stays in commentList with ID -1.
					case 1:
						Toast.makeText(SnapDetails.this, getString(R.string.unable_to_submit_comment), Toast.LENGTH_SHORT).show();
						removeCommentAtTimestamp(broadcastTimestamp);
						rePopulateComments();
						
						currCommentCount--;
						updateCommentCountText();
					break;
					
					case 2:
						Utility.promptUserToLogin(SnapDetails.this);
						removeCommentAtTimestamp(broadcastTimestamp);
						rePopulateComments();
						
						currCommentCount--;
						updateCommentCountText();
					break;
				}
			}
		}
	};
	
	private BroadcastReceiver detailsBroadcastReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			int actionCode = intent.getIntExtra("actionCode", 0);
			long broadcastSnapId = intent.getLongExtra("snapId", 0L);
			
			if(broadcastSnapId != 0L && broadcastSnapId == snapId)
			{
				switch(actionCode)
				{
					// A refresh that carries no snap shows the empty view instead of the details.
					case ACTION_REFRESH:
						snapResponse = (Snap) intent.getSerializableExtra("snap");
						// supportInvalidateOptionsMenu asks the action bar to rebuild its options
						// menu now that a snap has arrived.
						supportInvalidateOptionsMenu();
						
						if(snapResponse != null)
						{
							show(detailsScrollView);
							hide(loadingLayout, emptyTextView);
							populateDetails(snapResponse);
						}
						else
						{
							show(emptyTextView);
							hide(loadingLayout, detailsScrollView);
						}
					break;
					
					// When the request needs a login, the page is left empty and the login prompt
					// is shown.
					case ACTION_LOGIN:
						show(emptyTextView);
						hide(loadingLayout, detailsScrollView);
						Utility.promptUserToLogin(SnapDetails.this);
					break;
				}
			}
		}
	};
	
	private BroadcastReceiver networkStatusBroadcastReceiver = new BroadcastReceiver()
    {		
		public void onReceive(Context context, Intent intent)
		{
			// Runs on every connectivity change and only re-checks availability. The checked
			// method decides whether the bar actually moves.
			checkInternetConnection();
		}
    };
	
	private void getCommentsFromCache()
	{
		// Replaces commentList with the cached rows for this snap. The count button shows
		// "Loading..." and stays disabled until populateDetails sets the real count.
		commentList = Database.getCommentsCache(SnapDetails.this, snapId);
		
		show(commentsCountButton);
	    commentsCountButton.setText("Loading...");
		hide(commentsLayout, commentLoader);
		// The empty text is shown here, and onCreate's following rePopulateComments call swaps it
		// for the list when the cache held any rows.
		show(commentEmptyTextView);
		commentsCountButton.setEnabled(false);
	}
	
	private void removeCommentAtTimestamp(long timestamp)
	{
		Comment cmToRelease = null;
		
		// Stops at the first comment with that timestamp. If none matches, null is passed to
		// remove and no comment with that timestamp is removed.
		for(Comment cm : commentList)
		{
			if(cm.timestamp == timestamp)
			{
				cmToRelease = cm;
				break;
			}
		}
		
		commentList.remove(cmToRelease);
	}
	
	private void rePopulateComments()
	{
		if(commentList != null && !commentList.isEmpty())
		{
			hide(commentLoader, commentEmptyTextView);
			show(commentsLayout);
			
			// The whole list view is rebuilt from commentList, so every comment row is inflated
			// again. Appending single rows is cheaper when only new comments arrive.
			commentsLayout.removeAllViews();
			
			for(Comment comment : commentList)
				appendCommentViewUsingComment(comment);
		}
		else
		{
			hide(commentLoader, commentsLayout);
			show(commentEmptyTextView);
		}
	}
	
	private class AsyncCacheComments extends AsyncTask<String, Integer, String>
    {	
		// Copied on the UI thread when the task is created, so the background thread never reads
		// the live list.
		private final List<Comment> commentsToCache = new ArrayList<Comment>(commentList);
		
		@Override
	    protected String doInBackground(String... strings) 
		{
			// The cache for this snap is cleared before the insert, so it always ends up mirroring
			// commentList at the time the task was created.
			Database.removeCommentsCache(SnapDetails.this, snapId);
			Database.insertCommentsCache(SnapDetails.this, snapId, commentsToCache);
			
			return null;
		}
    }
	
	private void appendCommentViewUsingComment(final Comment comment)
	{
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View rowView = (View) inflater.inflate(R.layout.li_comment, null);
		
		ImageView userPhotoImageView = (ImageView) rowView.findViewById(R.id.userPhotoImageView);
		TextView nameTimeTextView = (TextView) rowView.findViewById(R.id.nameTimeTextView);
		TextView messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);
		TextView likeTextView = (TextView) rowView.findViewById(R.id.likeCommentTextView);
		
		// A missing or empty picture URL gets the default avatar. Otherwise the default shows
		// until the loader finishes. Size 0 is passed both as the cache key and as the load size.
		if(comment.User.ProfilePictureURL == null || comment.User.ProfilePictureURL.equals(""))
		{
			userPhotoImageView.setImageResource(R.drawable.ic_default_photo);
		}
		else
		{
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(comment.User.ProfilePictureURL, 0);
		
			if(cachedImage != null)
				userPhotoImageView.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
			else
			{
				userPhotoImageView.setImageResource(R.drawable.ic_default_photo);
				new ImageLoader(SnapDetails.this, userPhotoImageView, 0, comment.User.ProfilePictureURL, true).execute("");
			}
		}
		
		// Tapping the avatar or the name line opens the commenter's profile.
		userPhotoImageView.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v)
			{
				Intent profileIntent = new Intent(SnapDetails.this, ProfileActivity.class);
				profileIntent.putExtra("username", comment.User.Username);
				startActivity(profileIntent);
			}
        });
		
		nameTimeTextView.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v)
			{
				Intent profileIntent = new Intent(SnapDetails.this, ProfileActivity.class);
				profileIntent.putExtra("username", comment.User.Username);
				startActivity(profileIntent);
			}
        });
		
        nameTimeTextView.setText(comment.User.Name + " / " + Utility.getDiffText(new Date(comment.timestamp)));
        messageTextView.setText(comment.msg);
        
        String myUsername = AccountUtil.getDetail(SnapDetails.this, "username");
        
        // Only the signed-in user's own comments can be long-pressed for deletion. Views get an
        // explicit null listener in the other case.
        if(comment.User.Username.equals(myUsername))
        {
        	rowView.setLongClickable(true);
        	rowView.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {

					final String[] options =
					{
						getString(R.string.yes),
						getString(R.string.no)
					};
					
					final CustomPopupDialog dialog = new CustomPopupDialog(SnapDetails.this, getString(R.string.warning), getString(R.string.confirm_remove_comment), options);
		    		
		    		OnClickListener[] listeners = new OnClickListener[options.length];
		    		
		    		for(int i = 0; i < options.length; i++)
		    		{
		    			if(options[i].equalsIgnoreCase(getString(R.string.yes)))
		    			{
		    				listeners[i] = new OnClickListener() 
		    				{

							    public void onClick(View v) 
							    {
							    	String authKey = AccountUtil.getDetail( SnapDetails.this, "auth_key" );
							    	Comment delComment = new Comment();
									delComment.auth = authKey;
									delComment.commentId = comment.ID;
							    	// The delete request is sent and the row disappears at once.
							    	// commentDeletedReceiver then rewrites the cache when the
							    	// server confirms.
							    	new AsyncDeleteComment(SnapDetails.this, SnapDetails.this, delComment).execute("");
									
									commentList.remove(comment);
									rePopulateComments();
							    	
							    	dialog.dismiss();
						    	}
					    	};
		    			}
		    			else
		    			{
		    				listeners[i] = new OnClickListener() 
		    				{

							    public void onClick(View v) 
							    {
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
        }
        else
        {
        	rowView.setLongClickable(false);
        	rowView.setOnLongClickListener(null);
        }
        
        likeTextView.setClickable(true);
        
        int currLikeCount = comment.likeCount;
        
        if(comment.isLiked)
        	likeTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_red, 0, 0);
        else
        	likeTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_grey, 0, 0);
        
        likeTextView.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Offline taps are ignored. Online, the like state, icon and count change right
				// away and the matching like or unlike request is sent; this listener does not
				// roll them back.
				if(Utility.isNetworkAvailable(getApplicationContext()))
				{
					if(!comment.isLiked)
		        	{
			        	TextView tv = (TextView) v;
						tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_red, 0, 0);
			        	comment.likeCount++;
			        	comment.isLiked = true;
			        	tv.setText(String.valueOf(comment.likeCount));
					
				    	String authKey = AccountUtil.getDetail( SnapDetails.this, "auth_key" );
				    	Comment comments = new Comment();
						comments.auth = authKey;
						comments.commentId = comment.ID;
				    	new AsyncLikeComment(SnapDetails.this, SnapDetails.this, comments).execute("");
					}
					else
					{
						if(comment.isLiked)
						{
							TextView tv = (TextView) v;
							tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_like_grey, 0, 0);
			            	comment.likeCount--;
			            	comment.isLiked = false;
			            	tv.setText(String.valueOf(comment.likeCount));
							
			            	String authKey = AccountUtil.getDetail( SnapDetails.this, "auth_key" );
					    	Comment comments = new Comment();
							comments.auth = authKey;
							comments.commentId = comment.ID;
					    	new AsyncUnLikeComment(SnapDetails.this, SnapDetails.this, comments).execute("");
				    	}
					}
				}
			}
        });
        
        // The initial text uses the count read before any tap. Later taps write comment.likeCount
        // straight into the view.
        likeTextView.setText(String.valueOf(currLikeCount));
    	// Each row carries its Comment as the tag.
    	rowView.setTag(comment);
    	commentsLayout.addView(rowView);		
	}
	
	private boolean checkCachedModel()
	{
		boolean loaded = false;
		// A snap passed in the intent is drawn at once as a preview, without likes or comments,
		// while the full request runs. The like label reads "0 Like" and the toggle is unchecked
		// until populateDetails sets the real values.
		Snap cachedSnap = (Snap) getIntent().getSerializableExtra("snapModel");
		
		if(cachedSnap != null)
		{
			show(detailsScrollView);
			hide(loadingLayout, emptyTextView);
			
			LayoutInflater inflator = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			filterLayout.removeAllViews();
			
			// Uses the same frame fallback as populateDetails. The field may also be rewritten
			// there once the server copy arrives.
			if(cachedSnap.FrameId == 0)
				cachedSnap.FrameId = cachedSnap.MoodId;
			
			View filterView = inflator.inflate(MoodFrameHandler.getTFrameLayoutIdByFrameId(cachedSnap.FrameId), null);
			filterLayout.addView(filterView);

			titleTextView = (TextView) findViewById(R.id.complaint_title);
			moodImageView = (ImageView) findViewById(R.id.ivMood);
			
			Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(cachedSnap.ImageURL, snapPhotoDimension);
			
			// Unlike populateDetails, the URL tag is set only when the image is not in the memory
			// cache. populateDetails sets it on both paths before the photo menu can be opened.
			if(cachedImg != null)
				snapImageView.setImageBitmap(cachedImg);
			else
			{
				snapImageView.setTag(cachedSnap.ImageURL);
				new ImageLoader(this, snapImageView, snapPhotoDimension, cachedSnap.ImageURL).execute("");
			}
			
			titleTextView.setText(cachedSnap.Title);
			
			int dp48 = ViewUtil.dpToPixel(48, SnapDetails.this);
			
			String profilePictureUrl = cachedSnap.User.ProfilePictureURL;
			username = cachedSnap.User.Username;
			String name = cachedSnap.User.Name;
			
			userNicknameTextView.setText(name);
				
			// This call passes the raw timestamp, whereas populateDetails wraps it in a Date.
			timestampTextView.setText(Utility.getDiffText(cachedSnap.Timestamp));
			moodImageView.setImageResource(MoodFrameHandler.getMoodResIdByMoodId(cachedSnap.MoodId));
			
			supportCountButton.setText("0 Like");
			autoUncheck(supportButton);
			
			loaded = true;
		}
		
		return loaded;
	}
	
	private void refreshView()
	{
		// The loading state hides both the details and the empty text until a receiver or
		// checkCachedModel decides which one to show.
		show(loadingLayout);
		hide(detailsScrollView, emptyTextView);

		supportButtonLayout.setFocusable(true);
		// The comment count button stays hidden and disabled until real counts arrive, and its
		// listener is attached now so that enabling it later is enough.
		hide(commentsCountButton);
		commentsCountButton.setEnabled(false);
		commentsCountButton.setOnClickListener(this);
        supportButtonLayout.setOnClickListener(this);
        supportCountButton.setOnClickListener(this);
        likeImageView1.setOnClickListener(this);
        likeImageView2.setOnClickListener(this);
        supportButton.setOnCheckedChangeListener(this);
        commentEditText.setOnFocusChangeListener(this);
        
        hide(commentsLayout, commentEmptyTextView);
        show(commentLoader);
        
        postButton.setOnClickListener(this);
        swipe_container.setOnRefreshListener(this);
        
        userNicknameTextView.setClickable(true);
        userNicknameTextView.setOnClickListener(this);
        
        // A tap on the photo closes the screen with no transition. A long press, added in
        // populateDetails, opens the photo options menu instead.
        snapImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
	
	private void assignInterfaceVariables()
	{
		swipe_container = (CustomOverscrollScrollView) findViewById(R.id.swipe_container);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		emptyTextView = (TextView) findViewById(R.id.emptyTextView);
		detailsScrollView = swipe_container;
		detailsContainerLayout = (LinearLayout) findViewById(R.id.detailsContainerLayout);
		filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
		snapImageView = (AnimatingImageView) findViewById(R.id.complaintPhotoImageView);
		userNicknameTextView = (TextView) findViewById(R.id.userNicknameTextView);
		timestampTextView = (TextView) findViewById(R.id.timestampTextView);
		viewCountTextView = (TextView) findViewById(R.id.viewCountTextView);
		supportButtonLayout = (LinearLayout) findViewById(R.id.supportButtonLayout);
		supportButton = (ToggleButton) findViewById(R.id.supportButton);
		supportCountButton = (Button) findViewById(R.id.supportCountButton);
		commentsCountButton = (Button) findViewById(R.id.commentsCountButton);
		commentLoader = (ProgressBar) findViewById(R.id.commentLoader);
		commentEmptyTextView = (TextView) findViewById(R.id.commentEmptyTextView);
		commentsLayout = (LinearLayout) findViewById(R.id.commentsLayout);
		commentEditText = (EditText) findViewById(R.id.commentEditText);
		postButton = (Button) findViewById(R.id.postButton);
		likeImageView1 = (ImageView) findViewById(R.id.userPhotoImageView1);
		likeImageView2 = (ImageView) findViewById(R.id.userPhotoImageView2);
		// The no-connection bar. Its layout params must be RelativeLayout.LayoutParams for
		// setTopMargin.
		tvNoInternetConnection = (CustomFontTextView) findViewById(R.id.tvNoInternetConnection);
		llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
		ivTitleGroupPic = (ImageView) findViewById(R.id.ivTitleGroupPic);
		tvTitleGroupName = (TextView) findViewById(R.id.tvTitleGroupName);
		tvTitleGroupMembers = (TextView) findViewById(R.id.tvTitleGroupMembers);
		llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
		llGroupInfo = (LinearLayout) findViewById(R.id.llGroupInfo);
		llTopMenu = (LinearLayout) findViewById(R.id.llTopMenu);
		ivBtnCamera = (ImageView) findViewById(R.id.ivBtnCamera);
		tbMoreButton = (ToggleButton) findViewById(R.id.tbMoreButton);
		viewOnTop = (View) findViewById(R.id.viewOnTop);
		btnMenu_notification = (RelativeLayout) findViewById(R.id.btnMenu_notification);
		btnMenu_newGroup = (Button) findViewById(R.id.btnMenu_newGroup);
		btnMenu_myFriends = (Button) findViewById(R.id.btnMenu_myFriends);
		btnMenu_profile = (Button) findViewById(R.id.btnMenu_profile);
		btnMenu_settings = (Button) findViewById(R.id.btnMenu_settings);
		llSnapCommentDetail = (LinearLayout) findViewById(R.id.llSnapCommentDetail);
		tvNotifCount = (TextView) findViewById(R.id.tvNotifCount);
		tvNotificationLabel = (TextView) findViewById(R.id.tvNotificationLabel);
		tvMySnap = (TextView) findViewById(R.id.tvMySnap);
		
		// The comment panel slides up once when the layout is first set up. The listener does
		// nothing.
		Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);
		animFadein.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		llSnapCommentDetail.startAnimation(animFadein);  
	}
	
	private void autoCheck(ToggleButton tb)
    {
    	// The listener is detached around setChecked so that state set by code does not trigger
    	// onCheckedChanged and send an opinion. Only the like toggle is passed in.
    	tb.setOnCheckedChangeListener(null);
    	tb.setChecked(true);
    	tb.setOnCheckedChangeListener(this);
    }
    
    private void autoUncheck(ToggleButton tb)
    {
    	tb.setOnCheckedChangeListener(null);
    	tb.setChecked(false);
    	tb.setOnCheckedChangeListener(this);
    }
	
	
	private void hide(View... vs)
	{
		// GONE also frees the view's space in the layout, unlike INVISIBLE.
		for(View v : vs)
			v.setVisibility(View.GONE);
	}
	
	private void show(View... vs)
	{
		for(View v : vs)
			v.setVisibility(View.VISIBLE);
	}
	
	public boolean scrollViewIsAtBottom() 
    {
        // Counts as at the bottom when the content's bottom is within 100px of the viewport's
        // bottom. For example, content 2000, scrollY 1200 and height 750 give 1950, and 2000 <=
        // 2050, so the result is true. It relies on measured heights from the last layout pass.
        int layoutHeight = detailsContainerLayout.getMeasuredHeight();
        int scrollViewBottomY = detailsScrollView.getScrollY() + detailsScrollView.getHeight();
        
        System.out.println("layoutHeight :" + layoutHeight);
        System.out.println("scrollViewBottomY :" + scrollViewBottomY);
        
        return (layoutHeight <= scrollViewBottomY + 100);
    }
	
	public void scrollToBottom()
    {
		// Scrolls past the end on purpose, and the scroll view stops at its maximum position.
		detailsScrollView.smoothScrollTo(0, detailsContainerLayout.getMeasuredHeight());
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any RESULT_OK, for example from editing the post or from group details, shows the
		// loading state and fetches the snap again.
		if(resultCode == RESULT_OK)
		{			
			show(loadingLayout);
			hide(emptyTextView, detailsScrollView);
			new AsyncRequestSnapDetails(SnapDetails.this, snapId).execute("");
			supportInvalidateOptionsMenu();
		}
		
		// -11 is a custom result code. It closes this screen too.
		if(resultCode == -11) {
			finish();
		}
	}

	@Override
	public void onRefresh() {
		new AsyncRequestSnapDetails(SnapDetails.this, snapId).execute("");
	}
	
	private void checkInternetConnection()
	{
		// Comment entry, posting and liking are enabled only while a network is available. Each
		// control's state is changed only when it differs from the target.
		if(Utility.isNetworkAvailable(this))
		{
			if(supportButton.isEnabled() == false)
				supportButton.setEnabled(true);
			
			if(commentEditText.isEnabled() == false)
				commentEditText.setEnabled(true);
			
			if(postButton.isEnabled() == false)
				postButton.setEnabled(true);
			
			isConnectedInternet = true;
			hideConnectionWarning();
		}
		else
		{
			if(supportButton.isEnabled() == true)
				supportButton.setEnabled(false);
			
			if(commentEditText.isEnabled() == true)
				commentEditText.setEnabled(false);
			
			if(postButton.isEnabled() == true)
				postButton.setEnabled(false);
			
			isConnectedInternet = false;
			showConnectionWarning();
		}
	}

	private void hideConnectionWarning()
	{
		// The bar moves up only when it is down and not already animating up. Repeated
		// connectivity broadcasts therefore do not restart the animation.
		if(!mAnimatingToTop && !mWarnerIsAtTop)
			moveUpWarnerBar();
	}
	
	private void showConnectionWarning()
	{
		// The bar moves down only from its hidden position and never while it is already moving
		// down.
		if(!mAnimatingToBottom && mWarnerIsAtTop)
			moveDownWarnerBar();
	}
	
	private void moveUpWarnerBar()
	{
		TranslateAnimation upAnimation = makeUpAnimation();
		tvNoInternetConnection.startAnimation(upAnimation);
	}
	
	private void moveDownWarnerBar()
	{
		TranslateAnimation downAnimation = makeDownAnimation();
		tvNoInternetConnection.startAnimation(downAnimation);
	}

	private TranslateAnimation makeUpAnimation()
	{
		final int dp48 = ViewUtil.dpToPixel(48, this);
		// Any running animation is cleared before the new one starts.
		tvNoInternetConnection.clearAnimation();
		
		// Slides the bar up 48dp over 250 ms with an overshoot. When it ends, the top margin is
		// set to -48dp so the laid-out position matches where the animation left the bar.
		TranslateAnimation animation = new TranslateAnimation( 0.0f, 0.0f, 0.0f, -dp48 );
	    animation.setDuration( 250 ); 
	    animation.setInterpolator( new OvershootInterpolator() );
	
	    animation.setAnimationListener(new AnimationListener()
	    {
	        public void onAnimationEnd( Animation animation )
	        {
	        	setTopMargin(-dp48);
	        	mWarnerIsAtTop = true;
	    		mAnimatingToTop = false;
	        }
	
	        public void onAnimationRepeat( Animation animation ){}
	        public void onAnimationStart( Animation animation )
	        {
	    		mAnimatingToTop = true;
	        }
	    });
	
	    return animation;
	}
	
	private TranslateAnimation makeDownAnimation()
	{
		final int dp48 = ViewUtil.dpToPixel(48, this);
		tvNoInternetConnection.clearAnimation();
		
		// Slides down 48dp. On end the animation is cleared and the margin set to 0, which places
		// the bar at the position the animation ended on.
		TranslateAnimation animation = new TranslateAnimation( 0.0f, 0.0f, 0.0f, dp48 );
	    animation.setDuration( 250 ); 
	    animation.setInterpolator( new DecelerateInterpolator() );
	    animation.setAnimationListener( new AnimationListener()
	    {
	        public void onAnimationEnd( Animation animation )
	        {
	        	tvNoInternetConnection.clearAnimation();
	        	setTopMargin(0);
	        	mWarnerIsAtTop = false;
	    		mAnimatingToBottom = false;
	        }
	
	        public void onAnimationRepeat( Animation animation ){}
	        public void onAnimationStart( Animation animation )
	        {
	    		mAnimatingToBottom = true;
	        }
	    });
	
	    return animation;
	}
	
	private void setTopMargin(int newMargin)
	{
		// The cast requires the bar's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams lpMoodPanel = (RelativeLayout.LayoutParams) tvNoInternetConnection.getLayoutParams();    
		lpMoodPanel.setMargins(0, newMargin, 0, 0);
		tvNoInternetConnection.setLayoutParams(lpMoodPanel);
		tvNoInternetConnection.requestLayout();
	}
	
	@SuppressLint("DefaultLocale")
	private void updateGroupInfo(long groupId)
	{
		// The title bar is filled from the local database. If the group is not stored there, it is
		// requested from the server, and groupDetailsBroadcastReceiver calls back into this method
		// once details for this groupId arrive.
		final Group thisGroup = Database.getGroupById(groupId, getApplicationContext());
		
		if(thisGroup != null)
		{
			if(thisGroup.ImageURL == null || thisGroup.ImageURL.equals(""))
			{
				ivTitleGroupPic.setImageResource(R.drawable.bg_albumcover_default);
			}
			else
			{
				ivTitleGroupPic.setImageResource(R.drawable.bg_albumcover_default);
				
				Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisGroup.ImageURL, ViewUtil.dpToPixel(48, getApplicationContext()));
				
				if(cachedImage != null)
				{
					ivTitleGroupPic.setImageBitmap(cachedImage);
				}
				else
				{				
					new ImageLoader(this, ivTitleGroupPic, ViewUtil.dpToPixel(48, getApplicationContext()), thisGroup.ImageURL, false).execute("");
				}
			}
			
			// Upper-casing uses the default locale, which the DefaultLocale lint suppression above
			// allows.
			tvTitleGroupName.setText(thisGroup.Name.toUpperCase());
			
			List<User> savedMembers = Database.getGroupMembers(getApplicationContext(), groupId);
			
			// With no stored members, "Loading" is shown and the details are requested. The
			// receiver then writes the member names.
			if(savedMembers.isEmpty())
			{
				tvTitleGroupMembers.setText(R.string.loading);
				new AsyncRequestGroupDetails(SnapDetails.this, groupId).execute("");
			}
			else
			{
				String myUsername = AccountUtil.getDetail(getApplicationContext(), "username");
				
				// One member reads "you" or that member's name. More members are listed six at
				// most, as in groupDetailsBroadcastReceiver.
				if(savedMembers.size() == 1)
				{
					User theOnlyUser = savedMembers.get(0);
					
					if(theOnlyUser.Username.equals(myUsername))
						tvTitleGroupMembers.setText(R.string.you);
					else
						tvTitleGroupMembers.setText(theOnlyUser.Name);
				}
				else
				{
					User selectedUser = savedMembers.get(0);
					
					if(selectedUser.Username.equals(myUsername))
						selectedUser = savedMembers.get(1);
					
					String members = "";
					int i = 0;
					
					for(User m : savedMembers)
					{
						if(i > 5)
							break;
						
						if(i == 0)
							members = m.Name;
						else
							members += ", " + m.Name;

						i++;
					}
					
					tvTitleGroupMembers.setText(members);
				}
			}
		}
		else
			new AsyncRequestGroupDetails(SnapDetails.this, groupId).execute("");
		
		// The click handler captures the group found at call time. If it was not in the database,
		// the click does nothing until this method runs again.
		llGroupInfo.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v)
			{
				if(thisGroup == null)
					return;
				
				Intent intent = new Intent(SnapDetails.this, GroupDetails.class);
				intent.putExtra("extra_group_id", thisGroup.GroupId);
				intent.putExtra("extra_title", thisGroup.Name);
				SnapDetails.this.startActivityForResult(intent, REQUEST_GROUP_DETAILS);
			}
        });
	}
	
	private void loadNotifications() 
	{
		// Both badges show the stored unread count, and both are hidden when it is zero or below.
		int unread = AccountUtil.getUnreadNotifCount(this);
		
		if(unread > 0)
		{
			tvNotifCount.setText(unread +"");
			tvNotificationLabel.setText(unread + "");
			show(tvNotifCount, tvNotificationLabel);
		}
		else
			hide(tvNotifCount, tvNotificationLabel);
	}
	
	/**
	 * Created on the UI thread during construction, so posted runnables run on the main thread.
	 */
	private Handler 	mHandler 		= new Handler();
	// Polls for comments newer than the last one shown, every refreshGap ms
    private Runnable	newCommentChecker = new Runnable()
	{
        public void run()
        {
        	// Skipped until commentList exists. It passes 1 as the starting timestamp when the
        	// list is empty, otherwise the newest comment's timestamp.
        	if(snapId != 0 && commentList != null)
        	{
				if(commentList.isEmpty())
					new AsyncRequestNewComments(SnapDetails.this, snapId, 99, 1).execute("");
				else
					new AsyncRequestNewComments(SnapDetails.this, snapId, 99, commentList.get(commentList.size()- 1).timestamp).execute("");
        	}
        	
			// Re-posts itself on every run. onPause removes the pending callback, which stops the
			// loop.
			mHandler.postDelayed( newCommentChecker, refreshGap);
        }
	};
	
	/**
	 * 10000 ms, so new comments are checked every 10 seconds.
	 */
	private int refreshGap = 10000;
	
	private class CommentsComparator implements Comparator<Comment>
	{
	  public int compare(Comment c1, Comment c2)
	  {
		  // Sorts by ascending timestamp. Comparing instead of subtracting avoids the overflow
		  // that casting a long difference to int could cause.
		  return	(c1.timestamp > c2.timestamp) ? 1 : 
						(c1.timestamp == c2.timestamp) ? 0 : -1;
	  }
	}
	
}
