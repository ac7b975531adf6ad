/*
 * Runs the screen where a user creates a group: a title of up to 20 characters, a member list
 * filled from the AddGroupMember picker, and an optional round icon taken from the camera or
 * gallery and then cropped. Saving with an icon writes it to a file and uploads it through
 * AsyncUploadImage, whose returned URL goes to submitGroupInfo; without an icon submitGroupInfo is
 * called directly with an empty URL. submitGroupInfo builds a GroupForm and starts
 * AsyncCreateGroup, and the outcome comes back as a local broadcast handled by
 * createBroadcastReceiver. mSubmitting blocks repeated saves while a request runs, and the member
 * list and camera file path are kept across activity recreation through the saved-instance bundle.
 */
package com.renlefen.wesnap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.renlefen.wesnap.Adapter.AddGroupMemberAdapter;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupForm;
import com.renlefen.wesnap.apiobject.GroupMember;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.asynctask.AsyncCreateGroup;
import com.renlefen.wesnap.asynctask.AsyncSyncGroups;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomMultipartEntity;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.FBChat;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AddGroup extends SherlockFragmentActivityController implements OnClickListener
{
	/**
	 * Values of the "actionCode" extra read by createBroadcastReceiver; a broadcast without that
	 * extra reads as 0 and matches no case.
	 */
	public static final int ACTION_SUCCESS = 1;
	public static final int ACTION_FAIL = 2;
	public static final int ACTION_LOGIN = 3;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String EXTRA_PHOTO_PATH = "extra_photo_path";
	private static final String EXTRA_SELECTED_FRIENDS = "extra_selected_friends";
	
	/**
	 * Request codes dispatched in onActivityResult; camera and gallery results both go on to the
	 * crop step, and only the REQUEST_CROP result sets the icon.
	 */
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_CROP = 3;
	private static final int REQUEST_MEMBER = 4;
	
	/**
	 * Result code handed to the calling activity once the server confirms the new group.
	 */
	public static final int RESULT_GROUP_CREATED = 888;

	/**
	 * True while an icon upload or group creation is in flight; createGroup returns at once while
	 * it is set, so a second Save tap sends nothing.
	 */
	private boolean mSubmitting = false;

	/**
	 * Facebook read permissions that checkForXmppPermission requests when the active session lacks
	 * any of them.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("xmpp_login");
	
	private Button
		btnAddMember,
		btnCancel,
		btnSave;
	
    private EditText
    	etTitle;
    
	private AddGroupMemberAdapter adapter;
	
	private ImageView
		ivGroupIcon;

    private ListView
    	lvSelectedFriends;
    
	private LinearLayout
		llSave,
		llTitleBar;
	
    /**
     * Absolute path of the temp file handed to the camera; it is saved in the bundle so
     * processCapturedPhoto can still find the file if this activity is recreated while the camera
     * runs.
     */
    private String photoPath;

    private TextView 
    	tvCharCount,
    	tvParticipantCount;

    /**
     * Backing list shared with the adapter; it is only changed in place (add, clear, addAll) so
     * the adapter always sees the current members.
     */
    private ArrayList<FacebookFriend> selectedFriends = new ArrayList<FacebookFriend>();

	// Cropped group icon currently shown, null when the default icon is displayed
	private Bitmap currentlyDisplayingBitmap;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Window features have to be requested before setContentView, so this comes ahead of
		// super.onCreate and the layout.
		super.requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
        super.onCreate(savedInstanceState);
        
        //Retrieves value when user change orientation of screen
        if(savedInstanceState!=null)
        {
        	// Restoring before initWidgets means the adapter built there wraps the restored list
        	// and the participant count shows its size.
        	ArrayList<FacebookFriend> history = 
        			(ArrayList<FacebookFriend>)savedInstanceState.getSerializable(
        					EXTRA_SELECTED_FRIENDS);
        	if(history != null)
        	{
        		selectedFriends.addAll(history);
        	}
        	
        	photoPath = savedInstanceState.getString(EXTRA_PHOTO_PATH);
        }
        
        // Receives the outcome of AsyncCreateGroup; it is unregistered in onDestroy.
        super.registerLocalReceiver(this.createBroadcastReceiver, Group.class.getSimpleName());

        AddGroup.this.setContentView(R.layout.activity_add_group);

        this.initWidgets();
        
        // Retrieves any possible passing information from previous activity, e.g. preselected users
        String intentTitle = this.getIntent().getStringExtra("title");
        if(intentTitle != null)
        {
        	etTitle.setText(intentTitle);
        }

        // Preselected members are applied only on first creation; after a rotation the restored
        // list already holds them and adding them again would duplicate rows. Each user becomes a
        // FacebookFriend with hasJoined false, so later code treats it by fbId rather than
        // username.
        Serializable intentMembers = this.getIntent().getSerializableExtra("members");
        if(savedInstanceState == null && intentMembers != null && intentMembers instanceof ArrayList)
        {
        	ArrayList<User> preselectedUsers = (ArrayList<User>)intentMembers;
        	for(User user : preselectedUsers)
        	{
        		FacebookFriend ff = new FacebookFriend();
        		ff.fbId = user.FbId;
        		ff.fbName = user.Name;
        		ff.imageURL = user.ProfilePictureURL;
        		ff.hasJoined = false;
        		ff.isFriend = false;
        		ff.isChecked = false;
        		
        		selectedFriends.add(ff);
        	}
        	
        	// Refresh UI
        	adapter.notifyDataSetChanged();
        	this.refreshMemberCount();
        	// Members were added, so the Facebook session is checked for the xmpp_login
        	// permission.
        	this.checkForXmppPermission();
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled or failed results are ignored, leaving the icon and members unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            switch(requestCode)
            {
	            case REQUEST_CAMERA:
	            	this.processCapturedPhoto();
	            	break;
	            case REQUEST_GALLERY:
	            	this.processPickedImage(data);
	            	break;
	            case REQUEST_CROP:
            		// The crop intent asks for return-data, so the cropped bitmap arrives in the
            		// "data" extra; keeping it here lets createGroup upload it and lets an icon
            		// tap clear it.
            		currentlyDisplayingBitmap = (Bitmap)data.getExtras().getParcelable("data");
            		ivGroupIcon.setImageBitmap(ViewUtil.getRoundedCornerBitmap(currentlyDisplayingBitmap, 999));
            		ivGroupIcon.setScaleType(ScaleType.FIT_XY);
	            	break;
	            case REQUEST_MEMBER:
	            	ArrayList<FacebookFriend> resultList = 
	            			(ArrayList<FacebookFriend>)data.getSerializableExtra("pickedList");
	            	// The picker returns the complete selection, so the list is replaced rather
	            	// than merged.
	            	selectedFriends.clear();
	            	selectedFriends.addAll(resultList);

	            	// Refresh UI
	            	adapter.notifyDataSetChanged();
	            	this.refreshMemberCount();
	            	this.checkForXmppPermission();
	            	break;
            }
        }
    }
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
        // Unregister broadcast event
        super.unregisterLocalReceiver(createBroadcastReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// photoPath is saved only when a camera capture has set it; onCreate reads back null
		// otherwise.
		if(this.selectedFriends != null)
		{
			outState.putSerializable(EXTRA_SELECTED_FRIENDS, this.selectedFriends);
		}
		
		if(this.photoPath != null)
		{
			outState.putString(EXTRA_PHOTO_PATH, this.photoPath);
		}
	
	    super.onSaveInstanceState(outState);
	}
	
	/**************************************************************************************
	 ** EVENT HANDLERS
	 **************************************************************************************/
	public void onClick(View v) 
	{
		// An icon tap toggles: a chosen icon is dropped back to the default image, and only the
		// default state opens the camera or gallery prompt.
		if(v == ivGroupIcon)
		{
			if(currentlyDisplayingBitmap != null)
			{
				currentlyDisplayingBitmap = null;
				ivGroupIcon.setImageResource(R.drawable.profilepic_default);
			}
			else
			{
				this.promptPhotoMethods();
			}
		}
		else if(v == btnAddMember)
		{
			Intent intent = new Intent(this, AddGroupMember.class);
			
			// Current members are split by hasJoined, joined users by username and the rest by
			// Facebook id, so the picker can show them already selected.
			ArrayList<String> selectedWesnapUsers = new ArrayList<String>();
			ArrayList<String> selectedFacebookFriends = new ArrayList<String>();
			
			for(FacebookFriend friend : this.selectedFriends)
			{
				if(friend.hasJoined)
					selectedWesnapUsers.add(friend.username);
				else
					selectedFacebookFriends.add(friend.fbId);
			}
			
			intent.putExtra("selectedWesnapUsers", selectedWesnapUsers);
			intent.putExtra("selectedFacebookFriends", selectedFacebookFriends);

			startActivityForResult(intent, REQUEST_MEMBER);
		}
		else if(v == btnCancel 
				|| v == llTitleBar)
		{
			this.finish();
		}
		else if(v == btnSave)
		{
			this.createGroup();
		}
	}
	
	private void checkForXmppPermission()
	{
		try
		{
			// Any exception here is printed and the permission request is skipped, so screen setup
			// continues.
			Session session = Session.getActiveSession();
			List<String> permissions = session.getPermissions();
	
			// Check for permission relationship here for preventing repeated grant permission indefinitely
			if(!this.isSubsetOf(PERMISSIONS, permissions))
			{
		    	Session.NewPermissionsRequest newPermissionsRequest = 
		    			new Session.NewPermissionsRequest(this, PERMISSIONS);
		    	session.requestNewReadPermissions(newPermissionsRequest);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Returns true when every element of subset is in superset, and true for an empty subset; for
	 * example ["xmpp_login"] against ["email"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
	    for (String string : subset) 
	    {
	        if (!superset.contains(string)) 
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	private void promptPhotoMethods()
	{
		final CustomPopupDialog dialog;
		String[] optionList = {"Camera", "Gallery"};
		dialog = new CustomPopupDialog(this, "What would you like to use?", optionList);
		
		// Listeners are indexed to match optionList, which is the order the dialog's options
		// appear in.
		OnClickListener listeners[] = new OnClickListener[optionList.length];
		for(int i=0; i < optionList.length; i++)
		{
			if(optionList[i].equalsIgnoreCase("Camera"))
			{
				listeners[i] = new OnClickListener()
				{
					public void onClick(View view)
					{
						// The path is recorded before the camera starts because
						// processCapturedPhoto opens this same file when the result returns.
						File file = Utility.makeTempImageFile();
						photoPath = file.getAbsolutePath();

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						
						startActivityForResult(intent, REQUEST_CAMERA);
						dialog.dismiss();
					}
				};
			}
			else if(optionList[i].equalsIgnoreCase("Gallery"))
			{
				listeners[i] = new OnClickListener()
				{
					public void onClick(View view)
					{
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						
						startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GALLERY);
						dialog.dismiss();
					}
				};
			}
		}
		dialog.assignOnClick(listeners);
		dialog.show();
	}
	
	private void processCapturedPhoto()
	{
		// The rotated file from Utility.rotateCapturedImage, not the raw capture, is what gets
		// cropped.
		File file = new File(photoPath);
		Uri uri = Uri.fromFile(Utility.rotateCapturedImage(file));
		
		this.cropThisPhoto(uri);
	}
	
	private void processPickedImage(Intent data)
	{
		Uri uri = data.getData();
		this.cropThisPhoto(uri);
	}
	
	/**
	 * Asks for a square 1:1 crop scaled to 300 by 300 and returned as a bitmap extra; if no
	 * activity handles the action the exception is printed and the icon stays as it was.
	 */
	private void cropThisPhoto(Uri uri)
	{
		try
		{
	        // call the standard crop action intent (the user device may not support it)
	    	Intent intent = new Intent("com.android.camera.action.CROP");
	        
	    	// indicate image type and Uri
	    	intent.setDataAndType(uri, "image/*");
	        
	        // Set crop properties
	    	intent.putExtra("crop", "true");
	        // Indicate aspect of desired crop
	    	intent.putExtra("aspectX", 1);
	    	intent.putExtra("aspectY", 1);
	        // Indicate output X and Y
	    	intent.putExtra("outputX", 300);
	    	intent.putExtra("outputY", 300);
	        // Retrieve data on return
	    	intent.putExtra("return-data", true);
	        // Start the activity - we handle returning in onActivityResult
	    	startActivityForResult(intent, REQUEST_CROP);
		}
		// respond to users whose devices do not support the crop action
		catch (Exception ex)
		{      
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Checks in order: a title that is empty after trimming prompts for one, an empty member list
	 * prompts for members, and only then does submission start.
	 */
	public void createGroup()
	{
		if(mSubmitting)
			return;

		String inputTitle = etTitle.getText().toString().trim();
		if(inputTitle.length() == 0)
		{
			Utility.requestGroupTitleInput(this);
		}
		else if(selectedFriends.size() == 0)
		{
			Utility.requestMemberSelection(this);
		}
		else
		{
			if(currentlyDisplayingBitmap == null)
			{
				this.submitGroupInfo("");
			}
			else
			{
				// Set before the upload starts so taps during the upload are ignored;
				// onPostExecute clears it if the upload fails.
				mSubmitting = true;
				File file = Utility.saveGroupIcon(currentlyDisplayingBitmap);
				
				AsyncUploadImage uploader = new AsyncUploadImage(this, file.getAbsolutePath());
				uploader.execute("");
			}
		}
	}
	
	/**
	 * Uploads the icon file as the multipart "data" part, shows percentage progress in a
	 * non-cancelable dialog, and on success continues the group creation with the returned URL.
	 */
	private class AsyncUploadImage extends AsyncTask<String, Integer, String>
	{
		private Context context;
		/**
		 * Full multipart length, set before the request runs and used as the progress denominator.
		 */
		private long totalSize;
		private String pathToImage;
		private ProgressDialog progressDialog;

		public AsyncUploadImage(Context context, String pathToImage)
		{
			this.context = context;
			this.pathToImage = pathToImage;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(AddGroup.this.getString(R.string.uploading_photo));
            progressDialog.setCancelable(false);
            progressDialog.show();
		}
		
        protected void onProgressUpdate(Integer... progress) 
        {
            progressDialog.setProgress((int)progress[0]);
        }  

        @Override
        protected void onPostExecute(String result) 
        {
        	progressDialog.dismiss();
        	if(result != null && !result.equals(""))
        	{
        		// Trim the double quote from the string response
        		String imageUrl = result.substring(1, result.length() - 1);
        		submitGroupInfo(imageUrl);
        	}
        	else
        	{
				mSubmitting = false;
				Toast.makeText(context, 
						AddGroup.this.getString(R.string.unable_upload_photo), 
						Toast.LENGTH_SHORT).show();
        	}
        }

        @Override
        protected String doInBackground(String... params) 
        {
            String serverResponse = null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
    		HttpPost httpPost = 
    				new HttpPost("https://api.photo-groups.example/api/upload?v2");

            try
            {
            	CustomMultipartEntity entity =
	                new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() 
	                {
	                    @Override
	                    public void transferred(long num) 
	                    {
	                        // Converts bytes sent to a percentage, for example 51200 of 204800
	                        // bytes gives 0.25 times 100, which is 25.
	                        publishProgress((int) ((num / (float) totalSize) * 100));
	                    }
	                });
                entity.addPart("data", new FileBody(new File(pathToImage), "image/jpeg"));

                // Read after the file part is added so the length includes the image; the listener
                // fires only during execute.
                totalSize = entity.getContentLength();
                httpPost.setEntity(entity);

                HttpResponse res = httpclient.execute(httpPost, localContext);
                int statusCode = res.getStatusLine().getStatusCode();
                // Read the response body as a string
                String body = EntityUtils.toString(res.getEntity()).trim();
                // Only a 2xx body is kept; any other status leaves the result null, which
                // onPostExecute treats as a failed upload.
                if(statusCode >= 200 && statusCode < 300)
                	serverResponse = body;
                System.out.println("Server returns " + serverResponse);
            }
            catch (Exception ex)
            {
                System.out.println(ex);
            }
            finally
            {
                // Runs on both success and failure, releasing the client's connections.
                httpclient.getConnectionManager().shutdown();
            }
           
            // Null when the request throws or the server returns an error status, which
            // onPostExecute reports as an upload failure.
            return serverResponse;
        }
	}
	
	private void submitGroupInfo(String iconUrl)
	{
		// Set before the request starts and cleared only on upload failure or on failure or login
		// broadcasts.
		mSubmitting = true;

		//Retrieves auth_key and title
		String auth = AccountUtil.getDetail(this, "auth_key");
		String title = etTitle.getText().toString().trim();

		//Split the selected members into Wesnap usernames and Facebook ids
		List<String> selectedWesnapUsernames = new ArrayList<String>();
		List<Long> selectedFacebookIds = new ArrayList<Long>();
		
		// Joined members go in by username; the rest are sent by Facebook id parsed as a long, and
		// an id that fails to parse is printed and left out while the group is still created with
		// the others.
		for(FacebookFriend ff : this.selectedFriends)
		{
			if(ff.hasJoined)
			{
				selectedWesnapUsernames.add(ff.username);
			}
			else
			{
				try
				{
					selectedFacebookIds.add(Long.parseLong(ff.fbId));
				}
				catch(Exception ex)
				{
					ex.printStackTrace(System.out);
				}
			}
		}

		GroupForm groupCreateForm = new GroupForm();
		groupCreateForm.auth = auth;
		groupCreateForm.name = title;
		groupCreateForm.imageURL = iconUrl;
		groupCreateForm.add = new GroupMember();
		groupCreateForm.add.ws = selectedWesnapUsernames;
		groupCreateForm.add.fb = selectedFacebookIds;
		
		// Submit group creation
		AsyncCreateGroup asyncCreateGroup = new AsyncCreateGroup(this, groupCreateForm);
		asyncCreateGroup.execute("");
	}

	/**
	 * Shows the member count against 50 and makes Save visible and enabled only with a non-empty
	 * title and at least one adapter row. The title is not trimmed here, so a title of only spaces
	 * enables Save, but createGroup still prompts for a title.
	 */
	public void refreshMemberCount() 
	{
		tvParticipantCount.setText("Participants: (" + adapter.getCount() + "/50)");
		
		// Enable save button if there is at least 1 character and 1 user
		if(etTitle.getText().toString().length() > 0
			&& adapter.getCount() > 0)
		{
			llSave.setVisibility(View.VISIBLE);
			btnSave.setEnabled(true);
		}
		else
		{
			llSave.setVisibility(View.GONE);
			btnSave.setEnabled(false);
		}
	}

	/**************************************************************************************
	 ** LOCAL BROADCAST RECEIVER
	 **************************************************************************************/
	private BroadcastReceiver createBroadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)        
		{
			// A broadcast missing the extra yields 0 and falls through every case.
			int actionCode = intent.getIntExtra("actionCode", 0);
			
			switch(actionCode)
			{
				case ACTION_SUCCESS:
					long groupId = intent.getLongExtra("groupId", 0);
					// Only a positive group id completes the creation; any other value leaves the
					// screen open.
					if(groupId > 0)
					{
						// Counts favourites as the stored favourite groups plus one each for the
						// public and follow flags; for example 3 groups plus public gives 4, so
						// the group is inserted, while 3 plus both flags gives 5 and it is not.
						int currentlyFavouritedCount = Database.getFavouriteGroups(context).size();
						if(AccountUtil.hasFavouritedPublic(context))
							currentlyFavouritedCount++;
						
						if(AccountUtil.hasFavouritedFollow(context))
							currentlyFavouritedCount++;

						// Insert the newly created group into local database only if favourites are 
						// still within limit
						if(currentlyFavouritedCount < 5)
						{
							Database.insertNewGroup(
								context,
								groupId,
								etTitle.getText().toString(),
								"",
								true,
								0,
								System.currentTimeMillis(),
								0);
						}
							
						// Notify previous screen that a new group has been created
						AddGroup.this.setResult(RESULT_GROUP_CREATED);
						// The result is set before finish so the caller receives
						// RESULT_GROUP_CREATED; the sync still starts with this activity as its
						// context.
						finish();
						
						// Synchronize group members
						AsyncSyncGroups syncGroups = new AsyncSyncGroups(AddGroup.this);
						syncGroups.execute(new String[] { "" });
					}
					break;
				case ACTION_FAIL:
					mSubmitting = false;
					Toast.makeText(context, 
							AddGroup.this.getString(R.string.unable_create_group), 
							Toast.LENGTH_SHORT).show();
					break;
				case ACTION_LOGIN:
					mSubmitting = false;
					Utility.promptUserToLogin(AddGroup.this);
					break;
			}
		}        
	};
	
	/**
	 * Sends the group_promote_text string through FBChat to each selected member who has not
	 * joined, addressed by Facebook id.
	 */
	public class AsyncSendMessage extends AsyncTask<Void, Integer, Void>
	{
		private ArrayList<FacebookFriend> selectedFriends;
		private Context context;
		
		public AsyncSendMessage(Context context, 
			ArrayList<FacebookFriend> selectedFriends, String groupTitle)
		{
			this.context = context;
			this.selectedFriends = selectedFriends;
		}
		
		protected Void doInBackground(Void... params)
		{
			String message = AddGroup.this.getString(R.string.group_promote_text);
			FBChat fbChat = FBChat.getChat(this.context);
			
			for(FacebookFriend ff : this.selectedFriends)
			{
				if(!ff.hasJoined)
					fbChat.SendMessage(ff.fbId, message);
			}

			return null;
		}
	}
	/**************************************************************************************
	 ** SETUP INTERFACE METHODS
	 **************************************************************************************/
	private void initWidgets()
	{
		assignInterfaceVariables();
    	
    	// Uses the list restored in onCreate, so after a rotation the count matches the members
    	// already shown.
    	if(selectedFriends == null)
			tvParticipantCount.setText("Participants: (0/50)");
    	else
    		tvParticipantCount.setText(
    				"Participants: (" + selectedFriends.size() + "/50)");
		
		// Assign on click listeners
		ivGroupIcon.setOnClickListener(this);
		llTitleBar.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// 20 is the title limit used both by the length filter and by the counter in
		// afterTextChanged, so the two must change together; a 3-character title shows 17.
		tvCharCount.setText(String.valueOf(20));
		etTitle.setFilters(
			new InputFilter[] 
			{
				new InputFilter.LengthFilter(20)
			}
		);
		etTitle.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				int currTextLength = s.toString().length();
				int availableCharLeft = 20 - currTextLength;
				
				AddGroup.this.tvCharCount.setText(String.valueOf(availableCharLeft));
			
				// Same Save rule as refreshMemberCount, plus a null check because this watcher is
				// attached before the adapter is created further down.
				boolean doRefresh = currTextLength > 0 ? true : false;
				
				// Enable save button if there is at least 1 character and 1 user
				if(doRefresh
					&& AddGroup.this.adapter != null
					&& AddGroup.this.adapter.getCount() > 0)
				{
					llSave.setVisibility(View.VISIBLE);
					btnSave.setEnabled(true);
				}
				else
				{
					llSave.setVisibility(View.GONE);
					btnSave.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		
		LayoutInflater inflater = (LayoutInflater)
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before setAdapter so the ListView includes it when the adapter is
		// attached.
		View footerView = inflater.inflate(R.layout.li_group_member_detail_footer, null, false);
		lvSelectedFriends.addFooterView(footerView);

		adapter = new AddGroupMemberAdapter(this, selectedFriends);
		lvSelectedFriends.setAdapter(adapter);
		
		// The add-member button is looked up here rather than in assignInterfaceVariables, before
		// its click listener is attached.
		btnAddMember = (Button)findViewById(R.id.btnAddMember);
		btnAddMember.setOnClickListener(this);
		
		// Hide save button and set to disabled as there is no member
		btnSave.setOnClickListener(this);
		// Save starts hidden and disabled; refreshMemberCount and the title watcher turn it on
		// once the title and member rules are met.
		llSave.setVisibility(View.GONE);
		btnSave.setEnabled(false);
	}
	
	private void assignInterfaceVariables()
	{
		// These lookups must run after setContentView, and each view is cast to the type its field
		// declares or to a subclass of it.
		ivGroupIcon				= (ImageView)findViewById(R.id.ivGroupIcon);
		etTitle					= (CustomFontEditText) findViewById(R.id.etTitle);
		tvCharCount				= (CustomFontTextView) findViewById(R.id.tvCharCount);
		lvSelectedFriends	= (ListView)findViewById(R.id.lvSelectedFriends);
		tvParticipantCount		= (TextView)findViewById(R.id.tvParticipantCount);
		llTitleBar				= (LinearLayout)findViewById(R.id.llTitleBar);
		btnCancel				= (Button)findViewById(R.id.btnCancel);
		llSave					= (LinearLayout)findViewById(R.id.llSave);
		btnSave					= (Button)findViewById(R.id.btnSave);
	}
}
