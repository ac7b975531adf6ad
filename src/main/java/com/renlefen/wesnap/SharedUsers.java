/*
 * Shows who an item was shared with. The caller passes a "count" and a serializable "users" list,
 * refreshView writes a summary line and binds the list, and tapping a row opens that user's
 * profile. The summary uses the passed count, not the list size, to choose between the one-person
 * wording and "Shared with N people".
 */
package com.renlefen.wesnap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class SharedUsers extends SherlockActivity
{
	private List<User> users=new ArrayList<User>();
	private CustomFontTextView descriptionTextView;
	private ListView listView;
	private int peopleCount;
	private UsersAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Becomes -1 when the caller sends no count, which sends the summary to the "N people"
		// wording.
		peopleCount=getIntent().getIntExtra("count", -1);
		users=(ArrayList<User>)getIntent().getSerializableExtra("users");
		setContentView(R.layout.activity_shared_users);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		assignInterfaceVariables();
		refreshView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}

	private void refreshView()
	{
		// Compares each user's Username with the signed-in account's stored username to tell
		// whether the current user is one of the recipients.
		String myUsername=AccountUtil.getDetail(this, "username");
		boolean includedMe=false;
		for (User u:users)
		{
			if (u.Username.equals(myUsername))
				includedMe=true;
		}
		// With a count of 1 the text is "Shared with you" if the current user is listed, otherwise
		// the first user's name, so that case needs a non-empty list. Any other count prints the
		// number, e.g. 3 gives "Shared with 3 people".
		if (includedMe)
		{
			if (peopleCount==1)
				descriptionTextView.setText("Shared with you");
			else
				descriptionTextView.setText("Shared with "+peopleCount+" people");
		}
		else
		{
			if (peopleCount==1)
				descriptionTextView.setText("Shared with "+users.get(0).Name);
			else
				descriptionTextView.setText("Shared with "+peopleCount+" people");
		}
		adapter=new UsersAdapter();
		listView.setAdapter(adapter);
	}

	private void assignInterfaceVariables()
	{
		descriptionTextView=(CustomFontTextView)findViewById(R.id.descriptionTextView);
		listView=(ListView)findViewById(R.id.lvUsers);
	}

	/**
	 * Inner class, so it reads the activity's users list directly; replacing that list needs a new
	 * adapter or notifyDataSetChanged before rows show it.
	 */
	public class UsersAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return users.size();
		}
		@Override
		public Object getItem(int position)
		{
			return users.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			View rowView;
			final UserHolder holder;
			// Rows are recycled: a new row keeps its views in a UserHolder set as its tag, so
			// reused rows skip the findViewById lookups.
			if (convertView==null)
			{
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView=inflater.inflate(R.layout.li_user_simple,null);
				holder=new UserHolder();
				holder.ivPhoto=(ImageView)rowView.findViewById(R.id.ivPhoto);
				holder.tvName=(CustomFontTextView)rowView.findViewById(R.id.tvName);
				rowView.setTag(holder);
			}
			else
			{
				rowView=convertView;
				holder=(UserHolder)rowView.getTag();
			}
			final User thisUser=users.get(position);
			holder.tvName.setText(thisUser.Name);
			// Photos are requested at 48dp converted to pixels. A memory-cache hit is shown
			// rounded at once; otherwise the default photo is set and ImageLoader fetches the
			// picture in the background into this ImageView. Every branch sets an image, so a
			// reused row does not go on showing the previous user's picture.
			if (thisUser.ProfilePictureURL!=null && !thisUser.ProfilePictureURL.equals(""))
			{
				int dp48=ViewUtil.dpToPixel((int)48,SharedUsers.this);
				Bitmap cachedImage=ImageLoader.getBitmapFromMemCache(thisUser.ProfilePictureURL,dp48);
				if (cachedImage!=null)
					holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage,999));
				else
				{
					holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
					new ImageLoader(SharedUsers.this,holder.ivPhoto,dp48,thisUser.ProfilePictureURL,true).execute("");
				}
			}
			else
				holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
			// The listener is attached again on every bind, so the captured thisUser always
			// matches the row's current position.
			rowView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent profileIntent=new Intent(SharedUsers.this,ProfileActivity.class);
					profileIntent.putExtra("username",thisUser.Username);
					startActivity(profileIntent);
				}
			});
			return rowView;
		}
		private class UserHolder
		{
			public ImageView ivPhoto;
			public CustomFontTextView tvName;
		}
	}
}
