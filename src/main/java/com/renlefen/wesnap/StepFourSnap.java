/*
 * Finishes posting a snap: the image paths, title, mood and frame come from the launching intent,
 * a default audience group is chosen, and the user can toggle location, Facebook and Twitter
 * sharing or change the target group or inbox users. When the confirm action is pressed,
 * validateAndPostComplaint either uploads the image first with AsyncUploadImage, which stores the
 * returned URL in urlToImage and then calls validation again, or submits the SnapForm through
 * AsyncSubmitSnap. The result comes back as a local "snap_posted" broadcast handled by
 * statusBroadcastReceiver. That receiver refreshes feeds, remembers the last target, shares the
 * framed image to the checked social sites and closes the screen. selectedGroup and postToUsers
 * are shared by the menu, the adapter and the post builder.
 */
package com.renlefen.wesnap;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.renlefen.wesnap.Model.LocationModel;
import com.renlefen.wesnap.actionprovider.StepFourActionProvider;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.SnapForm;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncSubmitSnap;
import com.renlefen.wesnap.common.Constant;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomMultipartEntity;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class StepFourSnap extends SherlockFragmentActivityController implements CompoundButton.OnCheckedChangeListener{

	//Request Code
	private static final int REQUEST_LOCATION = 1;
	/**
	 * Request codes are told apart in onActivityResult; REQUEST_USER is started from the
	 * REQUEST_GROUP branch when the inbox target is chosen.
	 */
	private static final int REQUEST_GROUP = 2;
	private static final int REQUEST_USER = 3;

	/*These are the intent extras that we need to identify which processed image
	 * we are going to send to server.*/
	public static final String EXTRA_IMAGE_PATH = "extra_image_path";
	/**
	 * The framed image is what gets shared to Twitter and Facebook, while imagePath is what gets
	 * uploaded to the server.
	 */
	public static final String EXTRA_FRAMED_IMAGE_PATH = "extra_framed_image_path";
	public static final String EXTRA_MOOD_ID = "extra_mood_id";
	public static final String EXTRA_FRAME_ID = "extra_frame_id";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_GROUP_ID = "extra_group_id";

	/**
	 * Values of the "actionCode" extra carried by the "snap_posted" broadcast that
	 * statusBroadcastReceiver switches on.
	 */
	public static final int ACTION_OK = 1;
	public static final int ACTION_FAILED = 2;
	public static final int ACTION_LOGIN = 3;

	/**
	 * Stays null until an upload succeeds; once it is non-empty, validateAndPostComplaint submits
	 * the post instead of uploading again.
	 */
	private String urlToImage;

	private String imagePath;
	private String framedImagePath;
	private int moodId;
	private int frameId;
	private String title;
	
	private ToggleButton tbLocation;
	private ToggleButton tbFacebook;
	private ToggleButton tbTwitter;

	private Button btnPostPhotoTo;
	private TextView tvGroupName;
	private ListView lvSelectedUsers;
	/**
	 * Recipients for the inbox target only; the adapter shows this list and
	 * validateAndPostComplaint turns it into usernames for post.shareTo.
	 */
	private List<UserFriendModel> postToUsers = new ArrayList<UserFriendModel>();
	private PostTargetAdapter adapter = new PostTargetAdapter();

	/**
	 * While null, the confirm action is disabled in onPrepareOptionsMenu and validation refuses to
	 * post.
	 */
	private Group selectedGroup;
	/**
	 * Kept from the last opened Facebook session so postToFacebook has a fallback when there is no
	 * active session.
	 */
	private Session mSession;
	/**
	 * Publish permission that is requested when the Facebook toggle is switched on and the session
	 * does not already hold it.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private UiLifecycleHelper uiHelper;

	/**
	 * Forwards every Facebook session change from uiHelper to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Reads only the intent and stored data, not views, so it can run first; selectedGroup is
		// then known when the label and list visibility are set below.
		decideWhichGroupToPostTo();
		super.onCreate(savedInstanceState);

		// A missing image path, framed path or title, or a zero mood or frame, ends the activity
		// with a message.
		if(!presetValues()){
			Toast.makeText(this, getString(R.string.something_is_not_right), Toast.LENGTH_SHORT).show();
			this.finish();
		}

		setContentView(R.layout.artifact_activity_step_four_snap);

		// Must be registered before any submit can finish; it is unregistered in onDestroy.
		this.registerLocalReceiver(this.statusBroadcastReceiver, "snap_posted");
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The helper has to receive each lifecycle call (resume, pause, save state, activity
		// result, destroy) for the Facebook session to track this activity.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		/*
		 * Initializing User Interface
		 */
		assignInterfaceVariables();
		// Listeners are attached before the performClick calls below, so an automatic toggle still
		// runs onCheckedChanged and its link and permission checks.
		tbTwitter.setOnCheckedChangeListener(this);
		tbFacebook.setOnCheckedChangeListener(this);
		tbLocation.setOnCheckedChangeListener(this);

		btnPostPhotoTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(StepFourSnap.this, SelectGroup.class), REQUEST_GROUP);
			}
		});

		if(selectedGroup!=null){
			tvGroupName.setText(selectedGroup.Name);
		}

		// performClick flips the unchecked toggle to checked only when auto-share is enabled and a
		// Facebook token is stored.
		if(AccountUtil.isAutoSharable(this) && !AccountUtil.getDetail(this, "facebook_access_token").equals("")){
			tbFacebook.performClick();
		}

		if(AccountUtil.isAutoTweetable(this) && !AccountUtil.getDetail(this, "twitter_secret_key").equals("")){
			tbTwitter.performClick();
		}


		// 9223372036854775804L is the inbox target
		if(selectedGroup!=null && selectedGroup.GroupId==9223372036854775804L){
			lvSelectedUsers.setVisibility(View.VISIBLE);
			tvGroupName.setVisibility(View.GONE);
		}else{
			lvSelectedUsers.setVisibility(View.GONE);
			tvGroupName.setVisibility(View.VISIBLE);
		}

		// Replaces the adapter created at field initialisation; the list holds no rows until users
		// are picked.
		adapter = new PostTargetAdapter();
		lvSelectedUsers.setAdapter(adapter);
	}

	/**
	 * Returns true only when all five values are present. For example, a missing mood extra reads
	 * as 0 and fails the check.
	 */
	private boolean presetValues(){

		imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
		framedImagePath = getIntent().getStringExtra(EXTRA_FRAMED_IMAGE_PATH);
		title = getIntent().getStringExtra(EXTRA_TITLE);
		moodId = getIntent().getIntExtra(EXTRA_MOOD_ID, 0);
		frameId = getIntent().getIntExtra(EXTRA_FRAME_ID, 0);

		System.out.println("imagePath = "+imagePath);
		System.out.println("framedImagePath = "+framedImagePath);
		System.out.println("title = "+title);
		System.out.println("moodId = "+moodId);
		System.out.println("frameId = "+frameId);

		// Mood and frame default to 0 when absent, so zero is treated as missing.
		return notNullAndNotEmpty(imagePath) && notNullAndNotEmpty(framedImagePath) && notNullAndNotEmpty(title) && moodId!=0 && frameId!=0; 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		this.unregisterLocalReceiver(this.statusBroadcastReceiver);
		// Runs after the receiver is removed, so a late post result cannot reach an activity whose
		// working files are gone.
		Utility.cleanWeSnapDirectory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onBackPressed() {
		
		// Both working images are deleted when the user backs out, and a null path makes new File
		// throw, which the catch absorbs.
		try{
		File image = new File(imagePath);
        if(image.exists()){
        	image.delete();
        	// The media scanner is told about the deleted path so the gallery drops it.
        	this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image)));
        }

        File framedImage = new File(framedImagePath);
        if(framedImage.exists()){
        	framedImage.delete();
        	this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(framedImage)));
        }
		}catch(Exception e){
			e.printStackTrace(System.out);
		}

		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		uiHelper.onSaveInstanceState(savedInstanceState);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Only an opened session is kept; a closed state leaves the previous mSession in place.
		if (state.isOpened()) {
			System.out.println("Logged in...");
			mSession = session;
		} else if (state.isClosed()) {
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if(isChecked) {
			if(v==tbFacebook){
				// Auto-share is enabled before the token check. If no token is stored,
				// setChecked(false) re-enters this method with isChecked false, which calls
				// disallowAutoShare, so the stored setting ends up off and the link prompt is
				// shown.
				AccountUtil.allowAutoShare(this);
				if(AccountUtil.getDetail(this, "facebook_access_token").equals("")){
					tbFacebook.setChecked(false);
					Utility.promptUserToLinkFacebook(this);
				}else{
					try{
						Session session = Session.getActiveSession();
						List<String> permissions = session.getPermissions();
						// The permission request is made only when publish_actions is missing; a
						// null active session throws here and the catch absorbs it.
						if (!isSubsetOf(PERMISSIONS, permissions)) {
							Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
							session.requestNewPublishPermissions(newPermissionsRequest);
						}
					}catch(Exception e){
						e.printStackTrace(System.out);
					}

				}
			}else if(v==tbTwitter){
				AccountUtil.allowAutoTweet(this);
				if(AccountUtil.getDetail(this, "twitter_secret_key").equals("")){
					// Same as Facebook: unchecking re-enters this method and turns auto-tweet back
					// off before the link prompt.
					tbTwitter.setChecked(false);
					Utility.promptUserToLinkTwitter(this);
				}
			}else if(v==tbLocation){
				// Checking location opens the place picker; its result either sets the label or
				// unchecks the toggle in onActivityResult.
				Intent intent = new Intent(this, SearchLocation.class);
				startActivityForResult(intent, REQUEST_LOCATION);
			}
		}else{
			if(v==tbFacebook){
				AccountUtil.disallowAutoShare(this);
			}else if(v==tbTwitter){
				AccountUtil.disallowAutoTweet(this);
			}else if(v==tbLocation){
				// Unchecking restores the default label, so an old place name is not read later as
				// the location.
				changeTbLocationText(getString(R.string.title_activity_add_location));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to uiHelper first so Facebook login and permission results reach the
		// session.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		// A cancelled location pick unchecks the toggle; a cancelled group or user pick keeps the
		// previous choice.
		if(resultCode!=RESULT_OK){
			switch (requestCode) {
			case REQUEST_LOCATION:
				tbLocation.setChecked(false);
				break;
			}

			return;
		}

		switch (requestCode) {
		case REQUEST_LOCATION:
			try{
				LocationModel returnedLocation = (LocationModel) data.getSerializableExtra("locationModel");
				// The place name becomes the toggle text for both states, and
				// validateAndPostComplaint later reads it back with getTextOn.
				changeTbLocationText(returnedLocation.getName());
			}catch(Exception E){
				E.printStackTrace(System.out);
			}

			break;
		case REQUEST_GROUP:
			try {
				Group chosenGroup = (Group) data.getSerializableExtra("group");
				if(chosenGroup!=null){
					selectedGroup = chosenGroup;
					// Choosing the inbox target opens FriendList right away, and its recipients
					// return under REQUEST_USER.
					if(chosenGroup.GroupId==9223372036854775804L){
						lvSelectedUsers.setVisibility(View.VISIBLE);
						tvGroupName.setVisibility(View.GONE);
						supportInvalidateOptionsMenu();
						startActivityForResult(new Intent(this, FriendList.class), REQUEST_USER);
					}else{
						lvSelectedUsers.setVisibility(View.GONE);
						tvGroupName.setVisibility(View.VISIBLE);
						// Any other group drops previously picked inbox users so they are not sent
						// with the post.
						postToUsers.clear();
						adapter.notifyDataSetChanged();
						selectedGroup = chosenGroup;
						tvGroupName.setText(selectedGroup.Name);
						// Re-runs onPrepareOptionsMenu so the confirm action is enabled now that a
						// group is set.
						supportInvalidateOptionsMenu();
					}

				}else{
					return;
				}
			}catch(Exception e){
				e.printStackTrace(System.out);
			}
			// falls through: the returned data is also checked for selected users
		case REQUEST_USER:
			// The returned "users" list replaces the current recipients instead of being added to
			// them.
			ArrayList<UserFriendModel> selectedUser = (ArrayList<UserFriendModel>) data.getSerializableExtra("users");
			if(selectedUser!=null){
				postToUsers.clear();
				postToUsers.addAll(selectedUser);
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Setting all three texts keeps the same label whether the toggle is on or off.
	 */
	private void changeTbLocationText(String newText){
		tbLocation.setText(newText);
		tbLocation.setTextOn(newText);
		tbLocation.setTextOff(newText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.step_four_snap, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The confirm button lives in a custom action provider, so enablement and the click
		// handler are set here each time the menu is prepared.
		StepFourActionProvider stProv = (StepFourActionProvider) menu.findItem(R.id.confirmSnap).getActionProvider();
		stProv.setEnabled(selectedGroup!=null);
		stProv.setItemOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateAndPostComplaint();
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			onBackPressed();
			break;
		}
		return true;
	}

	/**
	 * Picks the initial target in order: a positive EXTRA_GROUP_ID found in the database,
	 * otherwise the last posted target. For example, a last target of Long.MAX_VALUE on a private
	 * account gives a group with id 9223372036854775806L named all_wesnap_friends.
	 */
	private void decideWhichGroupToPostTo(){
		long presetGroupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0L);
		if(presetGroupId>0){
			Group presetGroup = Database.getGroupById(presetGroupId, this);
			if(presetGroup!=null){
				selectedGroup = presetGroup;
			}
		}

		if(selectedGroup==null){
			long lastPostedGroupId = AccountUtil.lastPostedToGroup(this);
			if(lastPostedGroupId>0){
				// The receiver stores Long.MAX_VALUE for both Long.MAX_VALUE and
				// 9223372036854775806L, so the account's private setting decides which of the two
				// is rebuilt here.
				if(lastPostedGroupId == Long.MAX_VALUE){
					Group everyone = new Group();
		
					if(AccountUtil.isPrivate(this)){
						everyone.GroupId = 9223372036854775806L;
						everyone.Name = getString(R.string.all_wesnap_friends);
					}else{
						everyone.GroupId = Long.MAX_VALUE;
						everyone.Name = getString(R.string.everyone);
					}
					selectedGroup = everyone;
				}else if(lastPostedGroupId == 9223372036854775803L){
					Group onlyme = new Group();
					onlyme.GroupId = 9223372036854775803L;
					onlyme.Name = getString(R.string.only_me);
					selectedGroup = onlyme;
				}else if(lastPostedGroupId == 9223372036854775804L){
					Group inbox = new Group();
					inbox.GroupId = 9223372036854775804L;
					inbox.Name = getString(R.string.select_users_to_share);
					selectedGroup = inbox;
				}else{
					// An id that is not in the database leaves selectedGroup null, so the user
					// must pick a group before the confirm action is enabled.
					Group lastPostedGroup = Database.getGroupById(lastPostedGroupId, this);
					if(lastPostedGroup!=null){
						selectedGroup = lastPostedGroup;
					}
				}
			}
		}
	}

	/**
	 * The button and group label are cast to the custom font widgets that the layout is expected
	 * to contain.
	 */
	private void assignInterfaceVariables() {
		tbLocation = (ToggleButton) findViewById(R.id.tbLocation);
		tbFacebook = (ToggleButton) findViewById(R.id.tbFacebook);
		tbTwitter = (ToggleButton) findViewById(R.id.tbTwitter);
		btnPostPhotoTo = (CustomFontButton) findViewById(R.id.btnPostPhotoTo);
		tvGroupName = (CustomFontTextView) findViewById(R.id.tvGroupName); 
		lvSelectedUsers = (ListView) findViewById(R.id.lvSelectedUsers);
	}

	/**
	 * Checks run in order: a missing auth key opens LoginMain, then title, group and, for the
	 * inbox target, at least one recipient; only the first failing check reports.
	 */
	private void validateAndPostComplaint(){
		String auth = AccountUtil.getDetail(this, "auth_key"),
				titleInput;

		titleInput = title;

		// Validation
		if(auth==null||auth.equals("")){
			Intent intent = new Intent(this, LoginMain.class);
			startActivity(intent);
		}else if(titleInput==null||titleInput.trim().equals("")){
			Toast.makeText(StepFourSnap.this, getString(R.string.pls_enter_title), Toast.LENGTH_SHORT).show();
		}else if(selectedGroup==null){
			Toast.makeText(StepFourSnap.this, getString(R.string.pls_select_group), Toast.LENGTH_SHORT).show();
		}else if(selectedGroup.GroupId==9223372036854775804L && postToUsers.isEmpty()){
			Toast.makeText(StepFourSnap.this, getString(R.string.select_one_user_to_share), Toast.LENGTH_SHORT).show();
		}else{
			SnapForm post = new SnapForm();
			post.auth = auth;
			// Coordinates are always sent as zero; only the place name from the toggle carries
			// location.
			post.lat = 0.0;
			post.lng = 0.0;
			post.LocationName = null;
			post.PlaceTags = new ArrayList<String>();
			if(tbLocation.isChecked()){
				try{
					post.LocationName = tbLocation.getTextOn().toString().trim();
					post.PlaceTags.add(tbLocation.getTextOn().toString().trim());
				}catch(Exception e){
					e.printStackTrace(System.out);
				}

			}

			// The target id picks exactly one audience flag, and any id not matched below is sent
			// as a plain group id.
			if(selectedGroup.GroupId==Long.MAX_VALUE){
				post.isPrivate = false;
			}else if(selectedGroup.GroupId==9223372036854775806L){
				post.isPrivate = true;
			}else if(selectedGroup.GroupId==9223372036854775804L){
				post.isInbox = true;

				post.shareTo = new ArrayList<String>();
				for(UserFriendModel selectedFriend: postToUsers){
					post.shareTo.add(selectedFriend.Username);
				}

			}else if(selectedGroup.GroupId==9223372036854775803L){
				post.isOnlyMe = true;
			}else{
				post.groupId = selectedGroup.GroupId; //Used if the post is selected for specific group
			}	

			post.ImageURL = urlToImage;
			post.MoodId = moodId;
			post.FrameId = frameId;
			post.Title = titleInput;
			post.Description = titleInput;
			post.fb = tbFacebook.isChecked();
			post.tw = tbTwitter.isChecked();

			// shareTo is never null in the submitted form, even for non-inbox targets.
			if(post.shareTo==null)
				post.shareTo = new ArrayList<String>();

			post.HashTags = composeHashedTags(titleInput);

			// Two passes: the first call has no URL and starts the upload; its onPostExecute sets
			// urlToImage and calls this method again, which then submits.
			if(urlToImage!=null && !urlToImage.equals("")){
				AsyncSubmitSnap submit = new AsyncSubmitSnap(this, post);
				submit.execute("");
			}else{
				new AsyncUploadImage(this, imagePath).execute("");
			}
		}
	}

	/**
	 * Collects unique tags without the leading '#', keeping only tags at the start of the text or
	 * after a space. For example, "Sunset #beach at#night #beach" yields just ["beach"].
	 */
	private List<String> composeHashedTags(String descInput){
		List<String> tags = new ArrayList<String>();

		String[] links = {"#[\\w]+"};

		for(String link:links){
			Pattern mpattern = Pattern.compile(link);
			Matcher mmatch = mpattern.matcher(descInput);

			while(mmatch.find()){
				int x = mmatch.start();
				int y = mmatch.end();

				// x+1 skips the '#' so the stored tag is only the word characters.
				String hashTag = descInput.substring(x+1,y);
				if(x>0 && descInput.charAt(x-1)!=' '){
					//do nothing. This is not appropriate hash tag
				}else if(!tags.contains(hashTag)){
					tags.add(hashTag);
				}
			}
		}

		return tags;
	}

	/**
	 * On success it chooses which feed to refresh and stores the target for
	 * decideWhichGroupToPostTo; the inbox target stores its id but sends no refresh broadcast, and
	 * a specific group refreshes through an action named after GroupSnapsFragment and the group
	 * id.
	 */
	private BroadcastReceiver	statusBroadcastReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int actionCode = intent.getIntExtra("actionCode", 0);
			switch(actionCode){
			case ACTION_OK:
				Intent broadcastIntent = null;
				if(selectedGroup.GroupId == Long.MAX_VALUE){
					broadcastIntent = new Intent("recent_snaps_broadcast");
					broadcastIntent.putExtra("actionCode", 3);
					AccountUtil.setLastPostTo(StepFourSnap.this, Long.MAX_VALUE);
				}else if(selectedGroup.GroupId == 9223372036854775806L){
					broadcastIntent = new Intent("recent_snaps_broadcast");
					broadcastIntent.putExtra("actionCode", 3);
					AccountUtil.setLastPostTo(StepFourSnap.this, Long.MAX_VALUE);
				}else if(selectedGroup.GroupId == 9223372036854775803L){
					broadcastIntent = new Intent("recent_snaps_broadcast");
					broadcastIntent.putExtra("actionCode", 3);
					AccountUtil.setLastPostTo(StepFourSnap.this, 9223372036854775803L);
				}else if(selectedGroup.GroupId == 9223372036854775804L){
					AccountUtil.setLastPostTo(StepFourSnap.this, 9223372036854775804L);
				}else{
					broadcastIntent = new Intent(GroupSnapsFragment.class.getSimpleName()+"_"+selectedGroup.GroupId);
					broadcastIntent.putExtra("actionCode", 3);
					AccountUtil.setLastPostTo(StepFourSnap.this, selectedGroup.GroupId);
				}
				
				if(broadcastIntent!=null){
					LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
				}

				// Social sharing starts only after the server confirms the post, and before finish
				// closes the screen.
				shareFramedImageToSocialSite();

				finish();
				break;
			case ACTION_FAILED:
				Toast.makeText(context, getString(R.string.unable_post_snap), Toast.LENGTH_SHORT).show();
				// After a failure the menu is prepared again, which re-runs onPrepareOptionsMenu
				// for the confirm action.
				supportInvalidateOptionsMenu();
				break;
			case ACTION_LOGIN:
				Utility.promptUserToLogin(StepFourSnap.this);
				supportInvalidateOptionsMenu();
				break;
			}
		}
	};

	/**
	 * Uploads the image as a multipart "data" part, shows progress in a dialog and returns the
	 * trimmed response body, or null on any error.
	 */
	private class AsyncUploadImage extends AsyncTask<String, Integer, String> {

		private long	totalSize;
		private ProgressDialog pd;
		private String pathToImage;
		private Context context;

		public AsyncUploadImage(Context context, String pathToImage) {
			super();
			this.context = context;
			this.pathToImage = pathToImage;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.uploading_photo));
			// The dialog cannot be cancelled, so the user stays on the screen until the upload
			// ends.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String uti) {
			pd.dismiss();
			if(uti!=null && !uti.equals("")){
				StepFourSnap.this.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(new File(pathToImage))));
				// Drops the first and last characters of the response; for example, a quoted body
				// "abc" becomes abc.
				urlToImage = uti.substring(1, uti.length()-1);

				// Re-enters validation, which now finds urlToImage set and submits the post.
				validateAndPostComplaint();
			}else{
				Toast.makeText(context, getString(R.string.unable_upload_photo), Toast.LENGTH_SHORT).show();
				supportInvalidateOptionsMenu();
			}

		}

		@Override
		protected String doInBackground(String... unused) {
			String returnString = null;
			HttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost("https://api.photoshare.example/api/upload?v2");

			try {

				CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Converts bytes sent to a percentage; for example, 512 of 2048 bytes
						// gives 25.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});

				File sourceFile = new File(pathToImage);
				// Adding file data to http body
				entity.addPart("data", new FileBody(sourceFile, "image/jpeg"));

				// totalSize is set before the request runs, so the progress listener divides by
				// the full length.
				totalSize = entity.getContentLength();
				httpPost.setEntity(entity);

				HttpResponse response = httpclient.execute(httpPost, localContext);

				// Any exception or non-success status leaves returnString null, which onPostExecute
				// treats as a failed upload.
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode>=200 && statusCode<300){
					returnString = EntityUtils.toString(response.getEntity()).trim();
				}
				System.out.println("Server returns "+returnString);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return returnString;
		}
	}

	/**
	 * Shows the picked inbox recipients; tapping a row's remove button or its checkbox area takes
	 * that user out of postToUsers.
	 */
	public class PostTargetAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return postToUsers.size();
		}

		@Override
		public Object getItem(int pos) {
			return postToUsers.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;
			FriendViewHolder holder;
			UserFriendModel currentConfiguration = postToUsers.get(position);

			// Rows are reused through the holder stored as the row's tag, so views are looked up
			// only when a row is first inflated.
			if(row==null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.li_friend, null);

				holder = new FriendViewHolder();
				holder.ivProfileImage = (ImageView) row.findViewById(R.id.ivProfileImage);
				holder.tvName = (CustomFontTextView) row.findViewById(R.id.tvName);
				holder.tvUsername = (CustomFontTextView) row.findViewById(R.id.tvUsername);
				holder.llCheckBox = (LinearLayout) row.findViewById(R.id.llCheckBox);
				holder.ibRemove = (ImageButton) row.findViewById(R.id.ibUnfriend);

				row.setTag(holder);
			}else{
				holder = (FriendViewHolder)convertView.getTag();
			}

			Bitmap bitmapDefault = BitmapFactory.decodeResource(getResources(),R.drawable.ic_default_photo);
			if(currentConfiguration.ProfilePictureURL!=null && !currentConfiguration.ProfilePictureURL.equals("")){
				// Looks for a cached 48dp bitmap; on a miss the default picture is shown while
				// ImageLoader fetches the real one into the same view.
				Bitmap cacheBitmap = ImageLoader.getBitmapFromMemCache(currentConfiguration.ProfilePictureURL, ViewUtil.dpToPixel(48, StepFourSnap.this));
				if(cacheBitmap!=null){
					// A corner radius of 999 rounds the picture fully.
					holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cacheBitmap, 999));
				}else{
					holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(bitmapDefault, 999));			
					ImageLoader imageLoader = new ImageLoader(StepFourSnap.this, holder.ivProfileImage, ViewUtil.dpToPixel(48, StepFourSnap.this), currentConfiguration.ProfilePictureURL, true);
					imageLoader.execute("");
				}
			}else{
				holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(bitmapDefault, 999));
			}

			holder.tvName.setText(currentConfiguration.Name);
			holder.tvUsername.setText("@"+currentConfiguration.Username);

			holder.ibRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position captured at bind time is used; notifyDataSetChanged rebinds the
					// rows so the remaining ones get listeners with their new positions.
					postToUsers.remove(position);
					notifyDataSetChanged();
				}
			});

			holder.llCheckBox.setTag(holder);
			holder.llCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FriendViewHolder vh = (FriendViewHolder) v.getTag();
					// The checkbox area delegates to the remove button, so both remove the same
					// user.
					vh.ibRemove.performClick();
				}
			});

			return row;
		}

		private class FriendViewHolder
		{
			public ImageView ivProfileImage;
			public TextView tvName;
			public TextView tvUsername;
			public LinearLayout llCheckBox;
			public ImageButton ibRemove;
		}
	}

	/**
	 * Shares the framed image, not the uploaded plain one, with the title followed by the promote
	 * text, to each site whose toggle is checked.
	 */
	private void shareFramedImageToSocialSite(){
		if(tbTwitter.isChecked()){
			//share on Twitter
			new AsyncTweetComplaint(new File(framedImagePath), title+getString(R.string.promote_text)).execute("");
		}

		if(tbFacebook.isChecked()){
			//share on Facebook
			this.postToFacebook( new File(framedImagePath), title+getString(R.string.promote_text));
		}

	}

	/**
	 * Builds a Twitter client from the stored access key pair and the app's consumer credentials,
	 * then posts the message with the image attached; errors are only printed and the result is
	 * never used.
	 */
	private class AsyncTweetComplaint extends AsyncTask<String, Integer, String>{
		private File file;
		private String message;

		public AsyncTweetComplaint(File file, String message){
			this.file = file;
			this.message = message;
		}

		@Override
		protected String doInBackground(String... unused) {
			Twitter twitter = new TwitterFactory().getInstance();
			AccessToken accessToken = new AccessToken(AccountUtil.getDetail(StepFourSnap.this, "twitter_access_key"), 
					AccountUtil.getDetail(StepFourSnap.this, "twitter_secret_key"));

			twitter.setOAuthConsumer(Constant.TWITTER_CONSUMER_KEY, Constant.TWITTER_CONSUMER_SECRET);
			twitter.setOAuthAccessToken(accessToken);

			try {
				StatusUpdate status = new StatusUpdate(message);
				if(file!=null){
					status.setMedia(file); // set the image to be uploaded
				}

				twitter.updateStatus(status);
			} catch (TwitterException e) {
				e.printStackTrace(System.out);
			}

			return null;
		}		
	}

	private void postToFacebook(File fileUri, String desc){
		try {
			// Falls back to the session kept in onSessionStateChange when there is no active
			// session; if both are missing, the request fails inside the catch.
			Session session = Session.getActiveSession();
			if(session==null){
				session = mSession;
			}

			Request request = Request.newUploadPhotoRequest(session, fileUri, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {

				}
			});

			Bundle param = request.getParameters();
			// The message is set on the request's parameters before it is sent, and the empty
			// callback means the outcome is ignored.
			param.putString("message", desc);
			request.executeAsync();

		}catch(Exception e){
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Returns true when every subset item is in superset, so an empty subset always passes; for
	 * example, ["publish_actions"] against ["email"] returns false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
}
