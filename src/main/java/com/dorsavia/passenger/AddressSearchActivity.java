package com.dorsavia.passenger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.AddressApi;
import com.dorsavia.passenger.model.AddressSuggestion;

import java.util.ArrayList;
import java.util.List;

import utilslib.Logger;

/**
 * Address autocomplete screen. Typing schedules throttled searches, and picking a suggestion
 * starts a details lookup.
 */
public class AddressSearchActivity extends BaseActivity 
implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	// 'X' button which clears the input box
	private ImageButton clearButton;

	/** search input box */
	private EditText searchInput;

	/** search results list */
	private ListView resultsList;

	/** place holder entries */
	String[] placeholderItems = new String[0];


	// used for filtering the search results based on certain location
	private LatLng queryLocation;

	/** cancel button */
	private Button cancelButton;

	ArrayAdapter adapter;

	// cached results and user-input used to implement a search caching mechanism
	List results;
	/**
	 * The last query that was actually sent. An identical follow-up query is skipped.
	 */
	String lastQuery;

	// timestamp of last search call
	private long lastSearchTime = 0L;

	// Task used for scheduling searches
	private Runnable searchRunnable = new SearchRunnable(this);

	@Override
	protected int getLayoutId() {
		return R.layout.activity_address_search;
	}


	@Override
	protected int getRootLayoutId() {
		return R.id.root_layout_address_search_activity;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		// retrieve buttons
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);

		clearButton = (ImageButton) findViewById(R.id.button_address_search_clear);
		clearButton.setOnClickListener(this);

		// retrieve input views
		searchInput = (EditText)findViewById(R.id.input_address_search);
		searchInput.addTextChangedListener(new SearchTextWatcher(this));


		// set list adapter for results list view
		resultsList = (ListView)findViewById(R.id.list_address_search);
		adapter = new ArrayAdapter<String>(this, R.layout.list_item_address_search,
				R.id.text1, new ArrayList<String>());
		resultsList.setAdapter(adapter);
		resultsList.setOnItemClickListener(this);

		try {
			// The optional query location biases results; if reading it fails, the search proceeds
			// without a location.
			if (getIntent().hasExtra("asr_query_loc")) {
				queryLocation = getIntent().getParcelableExtra("asr_query_loc");
			}
		} catch (Exception ex) {
			Logger.error("Failed in reading query location for address search");
		} //end try/catch
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// finish activity with a 'canceled result code'
		finishWithCancel();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Method used to cancel the selection of an address
	 * by finishing this activity (with the 'canceled' flag set)
	 */
	public void finishWithCancel() {
		hideKeyboard();
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


	/**
	 * Schedules the execution of an address auto-complete API call
	 * according to a throttling method: at most one search every 777ms
	 */
	public void scheduleSearch() {
		// remove any pending search task
		getHandler().removeCallbacks(searchRunnable);

		// get current timestamp
		long now = System.currentTimeMillis();

		// calculate the time elapsed since the previous search
		long delay = now - lastSearchTime;
		// The timestamp is updated on every call, not when a search runs. Continuous typing
		// therefore keeps measuring from the latest keystroke.
		lastSearchTime = now;

		// wait until at least 777ms passed since previous search
		delay = delay > 777 ? 0L : 777 - delay;

		// schedule next execution
		getHandler().postDelayed(searchRunnable, delay);
	}

	/**
	 * Performs the Address Autocomplete (when user types a search string).
	 */
	public void performSearch() {
		// check search input
		String query = searchInput.getText().toString();
		// Empty input sends no request and leaves the current results as they are.
		if (TextUtils.isEmpty(query)) {
			Logger.debug("search string empty");
			return;
		} else if (query.equals(lastQuery)) {
			Logger.debug("search string didn't changed");
			return;
		}

		lastQuery = query;
		TextSearchCallback searchCb = new TextSearchCallback(this, query);
		showProgressToast(500);

		// A 25000m radius is applied only when a query location exists; otherwise both are passed
		// as null.
		Integer radiusInMeters = queryLocation == null ? null : 25000;
		AddressApi.autocomplete(getConfig(), lastQuery, queryLocation, radiusInMeters, searchCb);

	}

	// 
	// View Click listeners
	//
	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.button_cancel:
			// close dialog
			finishWithCancel();
			break;
		case R.id.button_address_search_clear:
			searchInput.setText("");
			break;
		default:
			break;
		}
	}


	//
	// List view item click listener
	//
	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {

		// The bounds check guards against clicks on list rows that do not match the current
		// results list.
		if (results != null && pos < results.size()) {
			hideKeyboard();
			AddressSuggestion ar = (AddressSuggestion) results.get(pos);
			Logger.debug("[onItemClick - address autocomplete] starting SearchDetails API call");
			runAddressDetailsSearch(ar);
		}
	}

	/**
	 * Runs Address Details API call for a specific address suggestion.
	 */
	public void runAddressDetailsSearch(AddressSuggestion ar) {

		if (ar == null) {
			Logger.error("[runAddressDetailsSearch] invalid parameter");
		}

		AddressDetailsCallback detailsCb = new AddressDetailsCallback(this, ar);
		// Orientation is locked until the details callback completes, so the activity is not
		// recreated mid-request.
		lockOrientation();

		AddressApi.search(getConfig(), ar, detailsCb);

	}

	public void runAddressTextSearch(AddressSuggestion ar) {
		if (ar == null) {
			Logger.error("[runAddressTextSearch] invalid parameter");
		} else {
			AddressTextSearchCallback searchCb = new AddressTextSearchCallback(this, ar);
			lockOrientation();

			AddressApi.search(getConfig(), ar, searchCb);
		}
	}
}
