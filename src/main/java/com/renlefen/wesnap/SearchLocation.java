/*
 * Lets the user pick a location to search by typing a name, tapping a remembered or default place,
 * or choosing the current position, and returns the choice to the calling activity as a result
 * intent. onCreate builds the list from stored search history, a fixed first row and some default
 * places. endActivity is the single exit for every choice, and it writes typed or picked names
 * back to the history through updateDatabaseWithThisWord. getLatLng reads the stored coordinates
 * once at start, and they are sent only when row 0 is picked.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.Adapter.SearchLocationAdapter;
import com.renlefen.wesnap.Model.LocationModel;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.GPSTracker;
import com.renlefen.wesnap.widget.CustomFontEditText;

import java.util.List;

public class SearchLocation extends SherlockActivity implements View.OnFocusChangeListener{
	
	/**
	 * Upper bound on rows, the first row included, that stops default places being appended; a
	 * history longer than this is still shown in full because it is never trimmed.
	 */
	private final int MAX_ITEM=20;
	private final String [] DEFAULT_ITEM = {"United States","United Kingdom", "France", "Italy", "Singapore", "Ireland","Malaysia"};
	private List<String> categories;
	private ListView listView;
	private CustomFontEditText txtSearch;
	private final String FIRST_ITEM = "Use Current Location";
	private double lat,lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_location);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		categories=Database.getSearchHistories(this);
		// Index 0 must hold this row because endActivity treats position 0 as the current-location
		// choice instead of reading the list.
		categories.add(0, FIRST_ITEM);
		// Pads with defaults until there are 20 rows or the defaults run out, skipping any already
		// present; e.g. 15 history entries plus the first row give 16, so at most 4 defaults are
		// added.
		for (int i=0;categories.size() < MAX_ITEM && i < DEFAULT_ITEM.length;i++)
		{
			if (!isSubsetOfCategories(DEFAULT_ITEM[i]))
				categories.add(DEFAULT_ITEM[i]);
		}
		listView= (ListView) findViewById(R.id.world_location_list_view);
		txtSearch = (CustomFontEditText) findViewById(R.id.world_inputSearch);
		GPSTracker.startListening(this);
		getLatLng();
		SearchLocationAdapter adapter = new SearchLocationAdapter (this, categories);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				endActivity(position);
			}
		});
		txtSearch.setOnFocusChangeListener(this);
		
		// The search or done key submits the typed text through endActivity(-1); returning false
		// lets the editor still run its default handling of the action.
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	if(actionId == EditorInfo.IME_ACTION_SEARCH || 
	                    actionId == EditorInfo.IME_ACTION_DONE) {

	            	endActivity(-1);

                }
				return false;
	        }
	    });
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.search_location, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId())
	    {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.confirmSearch:
                endActivity(-1);
                break;
	    }
	    return true;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == txtSearch)
		{
			if (hasFocus)
				txtSearch.setHint(null);
			else
				txtSearch.setHint("Search Location");
		}
	}
	
	/**
	 * Position -1 means the typed text, 0 the current-location row and any other value a list row.
	 * Every case sets "location", but only row 0 adds "latitude" and "longitude", which are 0.0 if
	 * getLatLng could not read them.
	 */
	private void endActivity(int position)
	{
		Intent data = new Intent();
		if (position==-1)
		{
			if (txtSearch.getText().toString().length()==0)
				return;
			System.out.println("1");
			data.putExtra("location",txtSearch.getText().toString());
			updateDatabaseWithThisWord(txtSearch.getText().toString());
		}
		else if (position==0)
		{
			System.out.println("2");
			data.putExtra("latitude", lat);
			data.putExtra("longitude", lng);
			data.putExtra("location", "Current Location");
		}
		else
		{
			System.out.println("3");
			data.putExtra("location",categories.get(position));
			updateDatabaseWithThisWord(categories.get(position));
		}
		data.putExtra("locationModel", new LocationModel(data.getStringExtra("location")));
		setResult(RESULT_OK,data);
		finish();
	}
	/**
	 * Any exception is swallowed, whether a detail is missing or not a number, and a field that
	 * was not parsed keeps its value (0.0 at start); a blank detail skips parsing altogether.
	 */
	private void getLatLng()
	{
		try
		{
			String latStr = AccountUtil.getDetail(this, "latitude");
			String lonStr = AccountUtil.getDetail(this, "longitude");
			if (!latStr.equals("") && !lonStr.equals(""))
			{
				lat = Double.parseDouble(latStr);
				lng= Double.parseDouble(lonStr);
			}
		}catch(Exception ex){}
	}
	/**
	 * Insertion passes the lowercased word as the key together with the original spelling; when
	 * checkSearchKeyExists reports the word already stored, the same pair goes to
	 * updateKeyPresentation instead.
	 */
	private void updateDatabaseWithThisWord(String word)
	{
		if (!Database.checkSearchKeyExists(this, word))
		{
			Database.insertNewKeyword(this,word.toLowerCase(),word);
		}else{
			Database.updateKeyPresentation(this, word.toLowerCase(), word);
		}
	}
	
	/**
	 * Case-insensitive linear scan of the current rows; e.g. a history entry "united states" stops
	 * the default "United States" being added a second time.
	 */
	private boolean isSubsetOfCategories(String item)
	{
		boolean isSubset=false;
		int i=0;
		String cItem;
		for (i=0;i<categories.size();i++)
		{
			cItem=categories.get(i).toLowerCase();
			if (item.toLowerCase().equals(cItem))
			{
				isSubset=true;
				break;
			}
		}
		return isSubset;
	}
}
