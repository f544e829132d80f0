/*
 * Lists the franchise's stores for one loyalty group so the member can pick one. onCreate asks the
 * GetFranchiseStoresForLoyaltyGroup service for stores within a search radius of the device's
 * location. The reply reaches onBackgroundTaskCompleted, which fills the list. Tapping a store
 * forwards to the products screen with that store's id added to the extras this screen was opened
 * with.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.adapters.StoresListAdapter;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.Range;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyListActivity extends NoQMenu {

	private static final String TAG = "LoyaltyListActivity";
	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Created Loyalty List");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoyaltyListActivity.this.finish();
			}
		});
		
		((TextView) findViewById(R.id.viewDescription)).setText("Loyalty");
		noq = (NoQ) getApplication();

		final Intent intent = getIntent();
		// Defaults to 0 when the caller passed no loyaltyId.
		int loyaltyId = intent.getIntExtra("loyaltyId", 0);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The radius comes from the search_radius preference as a string, 2000 when unset, and is
		// sent with the current latitude and longitude as a JSON-encoded Range.
		Range range = new Range(noq.getMyLocation().getLatitude(), noq.getMyLocation().getLongitude(),
				prefs.getString("search_radius", "2000"));

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Gson gson = new Gson();

		// Unlike the loyalty card request, these values are sent without surrounding quotes.
		params.add(new BasicNameValuePair("franchiseId", String.valueOf(AppConfig.FRANCHISE_ID)));
		params.add(new BasicNameValuePair("range", gson.toJson(range)));
		params.add(new BasicNameValuePair("loyaltyId", "" + loyaltyId));

		// Created without a request code; the completion handler below does not look at one.
		new AsyncJsonGetTask(this).execute("GetFranchiseStoresForLoyaltyGroup", params, AppStore[].class);

	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {

		AppStore[] stores = (AppStore[]) anyobject;

		ListView listView = (ListView) findViewById(R.id.listView1);

		StoresListAdapter adapter = new StoresListAdapter(this, stores, noq.getImageLoader(), noq.getMyLocation());

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// Reuses the incoming intent so loyaltyId and loyaltyIndex are carried on to the
				// products screen together with the chosen store.
				Intent intent = getIntent();
				intent.setClass(LoyaltyListActivity.this, LoyaltyProductsActivity.class);
				// The list row id is passed on as the store id, narrowed to int.
				intent.putExtra("storeId", (int) l);
				LoyaltyListActivity.this.startActivity(intent);

			}
		});
	}
}
