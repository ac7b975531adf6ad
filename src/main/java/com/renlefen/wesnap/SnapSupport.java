/*
 * Lists the users who responded positively to a snap and pages through older ones on demand.
 * onCreate checks the intent, registers opinionBroadcastReceiver for Popularity results and
 * requests the first page through AsyncRequestOpinions. Each result broadcast adds matching
 * entries to the shared popularities list that SnapLikesAdapter renders and switches between the
 * loading, list and empty views. requestMoreLikers uses the last entry's timestamp as the cursor
 * for the next page.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.Adapter.SnapLikesAdapter;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Popularity;
import com.renlefen.wesnap.asynctask.AsyncRequestOpinions;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class SnapSupport extends SherlockActivity {

	private long snapId;
	private int peopleCount;
	private ListView listView;
	private CustomFontTextView descriptionTextView;
	private CustomFontTextView emptyTextView;

	private LinearLayout loadingLayout;

	private List<Popularity> popularities = new ArrayList<Popularity>();

	private long pageCursor = Long.MAX_VALUE;

	private SnapLikesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		snapId = getIntent().getLongExtra("snapId", 0L);
		// A default of -1 marks a missing count, so 0 is still a valid count; a missing snap id or
		// count closes the screen before the receiver is registered.
		peopleCount = getIntent().getIntExtra("count", -1);
		if (snapId == 0 || peopleCount < 0) {
			finish();
			return;
		}
		
		LocalBroadcastManager.getInstance(this).registerReceiver(opinionBroadcastReceiver, new IntentFilter(Popularity.class.getSimpleName()));

		setContentView(R.layout.activity_support_v2);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		assignInterfaceVariables();
		refreshView();

		// Request initial opinions
		new AsyncRequestOpinions(this, snapId, Long.MAX_VALUE).execute("");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(opinionBroadcastReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}

	public void requestMoreLikers() {
		if (pageCursor != Long.MAX_VALUE) {
			// The last returned entry, kept or not, serves as the oldest timestamp because pages
			// are received in order.
			long oldestTimestamp = pageCursor;
			new AsyncRequestOpinions(this, snapId, oldestTimestamp).execute("");
		}
	}

	private void refreshView() {
		// Fills the %n placeholder with the count; %n has no regex meaning, so replaceAll matches
		// it literally.
		descriptionTextView.setText(getString(R.string.support_description).replaceAll("%n", String.valueOf(peopleCount)));

		adapter = new SnapLikesAdapter(this, popularities, false);
		listView.setAdapter(adapter);

		show(loadingLayout);
		hide(emptyTextView, listView);
	}

	private BroadcastReceiver opinionBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int actionCode = intent.getIntExtra("actionCode", 0);
			long broadcastSnapId = intent.getLongExtra("snapId", 0L);
			if (broadcastSnapId != 0 && broadcastSnapId == snapId) {
				switch (actionCode) {
				case 1:
					ApiResponse response = (ApiResponse) intent.getSerializableExtra("apiResponse");
					if (response != null && response.PopularityList != null && !response.PopularityList.isEmpty()) {
						List<Popularity> serverOpinions = response.PopularityList;
						for (Popularity serverOpinion : serverOpinions) {
							pageCursor = serverOpinion.Timestamp;
							// Only entries with a user and a respond value of 1 are kept; the
							// others are dropped here, so a page can add fewer rows than it
							// returned.
							if (serverOpinion.User != null && serverOpinion.respond == 1) {
								popularities.add(serverOpinion);
							}
						}
						show(listView);
						hide(loadingLayout, emptyTextView);

						adapter.notifyDataSetChanged();
						// A null hasMore leaves the loading row as it was.
						if (response.hasMore != null) {
							if (response.hasMore) {
								adapter.showLoading();
							} else {
								adapter.hideLoading();
							}
						}
					} else {
						// An empty or missing page shows the empty text only when nothing was
						// loaded before; otherwise it just ends paging.
						if (popularities == null || popularities.isEmpty()) {
							show(emptyTextView);
							hide(loadingLayout, listView);
						} else {
							adapter.hideLoading();
						}
					}
					break;
				case 2:
					// Code 2 is handled the same way as an empty page.
					if (popularities == null || popularities.isEmpty()) {
						show(emptyTextView);
						hide(loadingLayout, listView);
					} else {
						adapter.hideLoading();
					}
					break;
				}
			}

		}
	};

	private void assignInterfaceVariables() {
		descriptionTextView = (CustomFontTextView) findViewById(R.id.descriptionTextView);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		emptyTextView = (CustomFontTextView) findViewById(R.id.emptyTextView);

		listView = (ListView) findViewById(R.id.lvLikers);
	}

	private void hide(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	private void show(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}
}
