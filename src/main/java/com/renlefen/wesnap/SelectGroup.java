/*
 * Shows the locally cached groups in a list through GroupSelectionAdapter; the cache is read once
 * in onCreate, so later changes to it appear only when the activity is created again.
 */
package com.renlefen.wesnap;

import android.os.Bundle;
import android.widget.ListView;

import com.renlefen.wesnap.Adapter.GroupSelectionAdapter;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.database.Database;

import java.util.List;

public class SelectGroup extends SherlockFragmentActivityController
{
	private ListView lvGroups;
	private GroupSelectionAdapter adapter;
	private List<Group> groups;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_select_group);
		lvGroups=(ListView)findViewById(R.id.lvGroups);
		groups=Database.getCachedGroups(this);
		adapter=new GroupSelectionAdapter(this,groups);
		lvGroups.setAdapter(adapter);
	}
}
