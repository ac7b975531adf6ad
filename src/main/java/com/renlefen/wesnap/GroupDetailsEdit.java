/*
 * Edits a group's title and icon. onCreate reads the group id, current title and image URL from
 * intent extras, fills the title field, and sets up a 20-character limit, a remaining-character
 * counter and the save button. Saving checks the title and then either submits straight away or
 * first uploads the displayed bitmap through the inner AsyncUploadImage task, whose result feeds
 * submitEdits. submitEdits sends only the fields that differ from the originals through
 * AsyncUpdateGroupInfo. Tapping the title bar acts as Back.
 */
package com.renlefen.wesnap;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlefen.wesnap.apiobject.GroupUpdateForm;
import com.renlefen.wesnap.asynctask.AsyncUpdateGroupInfo;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomMultipartEntity;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class GroupDetailsEdit extends SherlockFragmentActivityController{
	/**
	 * Extra keys read in onCreate: the group id as a long, and the title and image URL as strings.
	 */
	public static final String EXTRA_TITLE="extra_title";
	public static final String EXTRA_IMAGEURL="extra_imageurl";
	public static final String EXTRA_ID="extra_id";
	
	private long groupId;
	
	private LinearLayout llTitleBar;
	
	private EditText etTitle;
	
	private TextView tvCharCount;
	
	private Button btnSave;
	
	/**
	 * When non-null, saving uploads this bitmap before it submits the edits.
	 */
	private Bitmap currentlyDisplayingBitmap;
	private boolean mEdited = false;
	
	/**
	 * Originals from the intent, replaced with "" when missing so they are never null after
	 * onCreate. submitEdits compares against them to decide which fields changed.
	 */
	private String oldName = "";
	private String oldImageUrl = "";
	
	private BroadcastReceiver createBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before the content view is set, so this
		// comes ahead of super.onCreate and setContentView.
		requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_details_edit);
		
		// initWidgets runs before the extras are read, so the setText below triggers the text
		// watcher, which updates the counter and the save button for the original title.
		initWidgets();
	
		groupId = getIntent().getLongExtra(EXTRA_ID, 0);
		oldName = getIntent().getStringExtra(EXTRA_TITLE);
		oldImageUrl = getIntent().getStringExtra(EXTRA_IMAGEURL);
		
		if( oldName==null )
			oldName = "";
		
		if( oldImageUrl==null )
			oldImageUrl = "";
		
		etTitle.setText(oldName);
	
		ViewUtil.dpToPixel(48, this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterLocalReceiver(createBroadcastReceiver);
	}

	public void validateAndSubmitEdits(){
		// First, check the title.
		String inputTitle = etTitle.getText().toString().trim();
		
		// If no input for title for group, prompt user to input group title.
		if( inputTitle.length()==0 ){
			// The title is trimmed first, so a title made only of spaces counts as empty and
			// triggers this prompt.
			Utility.requestGroupTitleInput(this);
		}else{
			if( currentlyDisplayingBitmap==null ){
				// No new icon, just submit using existing iconUrl
				submitEdits(null);
			}else{
				// The icon is changed, need to save and upload the new icon.
				File photoFile = Utility.saveGroupIcon(currentlyDisplayingBitmap);
				
				// The bitmap is first written to a file for upload, and submitEdits then runs from
				// the task's onPostExecute instead of here.
				new AsyncUploadImage(this, photoFile.getAbsolutePath()).execute("");
			}
		}
	}
	
	/**
	 * Nothing is sent when neither field changed. For example, an unchanged title with iconUrl
	 * null makes no request and shows no message.
	 */
	private void submitEdits(String iconUrl){
		boolean changed = false;
		
		// Get auth key
		String auth = AccountUtil.getDetail(this, "auth_key");
		String titleInput = etTitle.getText().toString().trim();
		
		GroupUpdateForm form = new GroupUpdateForm();
		form.auth = auth;
		form.groupId = groupId;
		
		if( !titleInput.equals(oldName)){
			form.name = titleInput;
			changed = true;
		}
		
		// We've provided another icon, and we want to replace it.
		if( iconUrl!=null && !iconUrl.equals("") && !iconUrl.equals(oldImageUrl) ){
			form.imageURL = iconUrl;
			changed = true;
		}
		
		if( changed ){
			new AsyncUpdateGroupInfo(GroupDetailsEdit.this, form).execute("");
		}
	}
	
	private void initWidgets(){
		assignInterfaceVariables();
				
		// The counter starts at the same 20 used by the LengthFilter, and the watcher subtracts
		// the current length from it.
		tvCharCount.setText(String.valueOf(20));
		etTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
		
		etTitle.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Show how many more chars allowed:
				int currTextLength = s.toString().length();
				// For example, "Trip" shows 16. The filter keeps the length at 20 or less, so the
				// value never drops below zero.
				int availableCharLeft = 20-currTextLength;
				
				tvCharCount.setText(String.valueOf(availableCharLeft));
				
				// Check if this is same as previous
				mEdited = false;
				// Becomes true only when the text differs from the original or a bitmap is set,
				// and the field is not empty.
				if( (!s.toString().equals(oldName)
						||
						(currentlyDisplayingBitmap!=null))
						&&
						s.toString().length()!=0 ){
					mEdited=true;
				}
				
				btnSave.setEnabled(mEdited);
				// Rebuilds the action-bar menu so that it reflects the new edit state.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		// btnSave must be assigned before the watcher first fires. That first firing is the
		// setText in onCreate, which runs after initWidgets returns.
		btnSave = (Button) findViewById(R.id.btnSave);
		llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
		
		btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				validateAndSubmitEdits();
			}
		});
		
		btnSave.setEnabled(this.mEdited);
		
		llTitleBar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				GroupDetailsEdit.this.onBackPressed();
			}
		});
	}
	
	private void assignInterfaceVariables(){
		etTitle = (CustomFontEditText) findViewById(R.id.etTitle);
		
		tvCharCount = (CustomFontTextView) findViewById(R.id.tvCharCount);
	}
	
	/**
	 * Sends the image file as a multipart part named "data" with type image/jpeg, behind a
	 * horizontal progress dialog that cannot be cancelled. The trimmed response body is then
	 * passed to submitEdits.
	 */
	private class AsyncUploadImage extends AsyncTask< String, Integer, String > {
		private Context context;
		private String pathToImage;
		/**
		 * Set from the entity's length before sending, so progress callbacks during the send
		 * divide by the real size.
		 */
		private long totalSize;
		private ProgressDialog pd;
		
		public AsyncUploadImage(Context context, String pathToImage){
			this.context = context;
			this.pathToImage = pathToImage;
		}
		
		@Override
		protected void onPreExecute(){
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.uploading_photo));
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			pd.setProgress((int)(progress[0]));
		}

		@Override
		protected void onPostExecute(String uti) {
			pd.dismiss();
			
			if( uti==null || uti.equals("") ){
				Toast.makeText(context, getString(R.string.unable_upload_photo), Toast.LENGTH_SHORT).show();
			}else{
				// Drops the first and last characters of the response. For example, a 12-character
				// reply passes on the 10 characters between them.
				submitEdits(uti.substring(1,uti.length()-1));
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... arg0) {
			String urlToImage = null;
			
			// Start preparing to upload
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			
			HttpPost httpPost = new HttpPost("https://upload-api.example/api/upload?v2");
			
			try{
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener(){
						@Override
						public void transferred(long num) {
							// For example, 512 of 2048 bytes gives 25, which updates the progress
							// bar.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
				
				// We use FileBody to transfer an image
				multipartContent.addPart("data", new FileBody(new File(pathToImage), "image/jpeg"));
				totalSize = multipartContent.getContentLength();
				
				// Send it
				httpPost.setEntity(multipartContent);
				
				// Get response.
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				// If any exception occurs, this stays null, and onPostExecute then shows the
				// unable-to-upload toast.
				urlToImage = EntityUtils.toString(response.getEntity()).trim();
				
				System.out.println("Server returns "+urlToImage);
			}catch(Exception e){
				System.out.println(e);
			}finally{
				httpClient.getConnectionManager().shutdown();
			}
			
			return urlToImage;
		}
	}
}
