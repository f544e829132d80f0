/*
 * Lists the user's previous orders for the store named by the "storeId" extra (0 when absent),
 * using the list NoQ returns as the adapter's data. Tapping a row opens ShowOrderActivity as a
 * past order that returns here on Back. A long press offers Delete, which sends DeletePastOrder.
 * When the server's "d" value is "true", the reply handler removes that order from the same NoQ
 * list and refreshes the adapter.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.adapters.OrdersListAdapter;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOrder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShowOrdersListActivity extends NoQMenu {
	
	private NoQ noq;
	private static final String TAG = "ShowOrdersListActivity";
	private ListView listView;
	/**
	 * Row chosen in the latest Delete, kept until the server replies. A second Delete before the
	 * reply replaces it.
	 */
	private AppOrder deletedOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);
		
		int storeId = getIntent().getIntExtra("storeId", 0);

		listView = (ListView) findViewById(R.id.listView1);
		
		noq = (NoQ) getApplication();
		
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowOrdersListActivity.this.finish();
			}
		});
		
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Orders");
		
		OrdersListAdapter listAdapter = new OrdersListAdapter(this, noq);
		
		listAdapter.setOrders(noq.getPreviousOrders(storeId));
		
		listView.setAdapter(listAdapter);
		
		// set list view, on item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Intent intent = new Intent(ShowOrdersListActivity.this, ShowOrderActivity.class);
				intent.putExtra(ShowOrderActivity.EXTRA_RETURN_TO_ACTIVITY, true);
				// The adapter's row id is used as the order id, cast to int.
				intent.putExtra(ShowOrderActivity.EXTRA_ORDER_ID, (int) id);
				intent.putExtra(ShowOrderActivity.EXTRA_PAST_ORDER, true);

				startActivity(intent);
			}

		});

		registerForContextMenu(listView);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle("Delete Order");

		Log.i(TAG, "Context menu created. View Id: " + v.getId());

		// The menu item's id is the list view's id, not the row's. onContextItemSelected finds the
		// row through the menu info instead.
		menu.add(0, v.getId(), 0, "Delete");
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		     
		int orderId = (int) listView.getItemIdAtPosition(info.position);
		deletedOrder = (AppOrder) listView.getItemAtPosition(info.position);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", "\""
				+ noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
		params.add(new BasicNameValuePair("userPin", "\""
				+ noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
		params.add(new BasicNameValuePair("orderId", "" + orderId));
		// No request code is given, and the reply arrives as a raw JSON string.
		new AsyncJsonGetTask(this).execute("DeletePastOrder", params);
		
		return true;
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode,Object response){
		JsonParser parser = new JsonParser();
		String resp = (String) response;
		// Expects an object whose "d" member is the string "true" on success. Any other value
		// shows the error toast.
		JsonObject mJsonObject = (JsonObject) parser.parse(resp);
		Log.i(TAG, "Background task response " + mJsonObject.toString());
		// A deleted order leaves the store's list that NoQ keeps and the adapter shows.
		if(mJsonObject.get("d").getAsString().equals("true")){
			noq.getPreviousOrders(getIntent().getIntExtra("storeId", 0)).remove(deletedOrder);
			((OrdersListAdapter) listView.getAdapter()).notifyDataSetChanged();
			Toast.makeText(ShowOrdersListActivity.this, "Order deleted", Toast.LENGTH_SHORT).show();
		}else
			Toast.makeText(ShowOrdersListActivity.this, "Error occurred! Order not deleted", Toast.LENGTH_SHORT).show();
	}
}
