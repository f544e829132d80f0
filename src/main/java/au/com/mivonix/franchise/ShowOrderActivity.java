/*
 * Shows one order: the customer's first name, a due-time or status line, the placed date, and a
 * table of items with added extras and removed ingredients, an optional delivery charge, GST and
 * the total. onCreate shows the copy NoQ already holds when its status is not "Ordered" and the
 * screen was not opened from a notification. Otherwise, for a logged-in user, it fetches the order
 * with GetOrder. onBackgroundTaskCompleted then sets order and currentStore, fetching the store if
 * needed, and calls showOrder. While the status is "Ordered", a daemon Timer polls every minute
 * and restarts the activity once the status changes.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.helper.VirtualVisitor;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppOrderItem;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShowOrderActivity extends NoQMenu {

	/**
	 * Intent extra keys. They carry the order id (0 when absent) and a past-order flag that is
	 * only logged. They also say whether Back returns to the caller instead of the start screen,
	 * and whether the screen came from a notification, which forces a server fetch.
	 */
	protected static final String EXTRA_ORDER_ID = "orderId";
	protected static final String EXTRA_PAST_ORDER = "pastOrder";
	protected static final String EXTRA_RETURN_TO_ACTIVITY = "returnToActivity";
	protected static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private NoQ noq;
	ImageLoader imageLoader;
	
	private int orderId;
	private AppOrder order;
	private AppStore currentStore;
	/**
	 * Set only when an order arrives through onBackgroundTaskCompleted. showOrder then calls
	 * displayAlert, which shows a dialog only for status DeclinedAltTime.
	 */
	private boolean statusChanged = false;
	
	/**
	 * Created by showOrder only for an "Ordered" order, so null means polling never started.
	 * onPause cancels it but leaves the field set, and onResume uses that to know it must replace
	 * it.
	 */
	private Timer mOrderStatusTimer;

	private static final String TAG = "ShowOrderActivity";
	/**
	 * Request codes passed to AsyncJsonGetTask and handed back to onBackgroundTaskCompleted. Any
	 * code other than GET_ORDER is treated there as a store reply.
	 */
	private static final int GET_ORDER = 0;
	private static final int GET_STORE = 1;
	
	/**
	 * One minute in milliseconds, the fixed rate of the status poll.
	 */
	private static final int ORDER_STATUS_REFRESH_INTERVAL = 60 * 1000;
	
	/**
	 * Runs on the timer's background thread. It calls GetOrder synchronously with the same pin,
	 * email and orderId parameters as onCreate and parses the "d" member into an AppOrder. Only
	 * when that status is no longer "Ordered" (ignoring case) does it pass the order to setOrder
	 * on the UI thread. An IOException leaves response null, so that tick does nothing and the
	 * next one tries again.
	 */
	private TimerTask mOrderStatusTask = new TimerTask() {
		public void run() {
			// Poll the server for the current order status
			Log.d(TAG, "Checking order status from store");
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Pin and email are sent wrapped in double quotes, while orderId is sent bare.
			params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
			params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
			params.add(new BasicNameValuePair("orderId", "" + orderId));
			String response = null;
			try {
				response = (String) WebServices.httpGet("GetOrder", params);
			} catch (IOException e) {
				Log.e(TAG, "Exception getting order status", e);
			}
			JsonParser parser = null;
			JsonObject mJsonObject = null;
			if(response != null){
				Log.i(TAG, response);
				parser = new JsonParser();
				mJsonObject = (JsonObject) parser.parse(response);
				final Gson gson = new Gson();
				final AppOrder mAppOrder= gson.fromJson(mJsonObject.get("d"), AppOrder.class);
				if (!mAppOrder.getStatus().equalsIgnoreCase("Ordered"))
					runOnUiThread(new Runnable() {
						public void run() {
							setOrder(mAppOrder);
						}
					});
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_view);
		
		// With no extra the id is 0, which goes to noq.getOrderById and, if that misses, to the
		// server.
		orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Order");

		if (getIntent().getBooleanExtra(EXTRA_PAST_ORDER, false)) {
			Log.i(TAG, "Order status is complete");
		}

		noq = (NoQ) getApplication();
		imageLoader = noq.getImageLoader();
		
		AppOrder order = noq.getOrderById(orderId);
		
		// The cached copy is drawn directly only when it has left "Ordered" and the screen did not
		// come from a notification. A pending order or a notification launch is fetched again,
		// provided the user is logged in.
		if (order != null && !order.getStatus().equalsIgnoreCase("Ordered") && !getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
			currentStore = noq.getStoreById(order.getStoreId());
			this.order = order;
			showOrder();
		} else if (!noq.isLoggedIn()) {
			// If user is not logged in show error and finish activity
			Toast.makeText(ShowOrderActivity.this, "You must be logged in to view orders. Please log in", Toast.LENGTH_SHORT).show();
			ShowOrderActivity.this.finish();
		} else {
			// Get order info from the server.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
			params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
			params.add(new BasicNameValuePair("orderId", "" + orderId));
			// The reply comes back through onBackgroundTaskCompleted with GET_ORDER, deserialised
			// as an AppOrder.
			new AsyncJsonGetTask(this, GET_ORDER).execute("GetOrder", params, AppOrder.class);
		}
		
	}

	/**
	 * Handles replies to GetOrder, AcceptOrderAltTime and CancelOrder, which all use GET_ORDER,
	 * and to GetStore. Each path ends with order and currentStore set, statusChanged true and
	 * showOrder called. A store missing from NoQ costs one more round trip before anything is
	 * drawn.
	 */
	public void onBackgroundTaskCompleted(int requestCode,Object anyobject){
		// This is the callback function called when an async task completes
		// The object can be cast to any of the objects serialized by the
		// request
		if (requestCode == GET_ORDER) {
			AppOrder recentOrder = (AppOrder) anyobject;
			order = recentOrder;

			AppStore store = noq.getStoreById(recentOrder.getStoreId());
			if (store == null) {
				Log.d(TAG, "Store not in memory, loading again. StoreId: "
						+ order.getStoreId());
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("storeId", ""
						+ recentOrder.getStoreId()));
				new AsyncJsonGetTask(this, GET_STORE).execute("GetStore",
						params, AppStore.class);
			} else {
				currentStore = store;
				// This happens just after we check and find that the order
				// status has changed
				statusChanged = true;
				showOrder();
			}
		} else {
			// Any other request code is taken as the GetStore reply. order was already set by the
			// GET_ORDER reply that started this request.
			AppStore store = (AppStore) anyobject;
			currentStore = store;
			// This happens just after we check and find that the order status
			// has changed
			statusChanged = true;
			showOrder();
		}
	}

	/**
	 * Only a status of exactly "DeclinedAltTime" shows the dialog; this check is case-sensitive,
	 * unlike the poll's. Both buttons post with request code GET_ORDER, so the returned order goes
	 * back through onBackgroundTaskCompleted and redraws the screen. The dialog reappears only if
	 * that status is still DeclinedAltTime.
	 */
	private void displayAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		if (order.getStatus().equals("DeclinedAltTime")) {
			alert.setTitle("Order time change request");
			alert.setMessage(order.getStatusDescription());

			alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", "\""
							+ noq.getAuthenticateUserResponse().getMember()
									.getEmail() + "\""));
					params.add(new BasicNameValuePair("userPin", "\""
							+ noq.getAuthenticateUserResponse().getMember()
									.getPin() + "\""));
					// Here orderId is quoted as well as pin and email, unlike in onCreate and the
					// poll.
					params.add(new BasicNameValuePair("orderId", "\""
							+ order.getId() + "\""));
					new AsyncJsonGetTask(ShowOrderActivity.this, GET_ORDER).execute(
							"AcceptOrderAltTime", params, AppOrder.class);
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", "\""
							+ noq.getAuthenticateUserResponse().getMember()
									.getEmail() + "\""));
					params.add(new BasicNameValuePair("userPin", "\""
							+ noq.getAuthenticateUserResponse().getMember()
									.getPin() + "\""));
					params.add(new BasicNameValuePair("orderId", "\""
							+ order.getId() + "\""));
					new AsyncJsonGetTask(ShowOrderActivity.this, GET_ORDER).execute(
							"CancelOrder", params, AppOrder.class);
				}
			});

			alert.show();
		}
	}

	/**
	 * Fills every view from order, so order must be set first. It runs again after each server
	 * reply, which is why the table is cleared before rows are added. It ends by calling
	 * displayAlert when statusChanged is set and by starting the poll when the status is
	 * "Ordered".
	 */
	private void showOrder() {
		Log.i(TAG, "Showing order with status : " + order.getStatus());
		
		final TextView customerName = (TextView) findViewById(R.id.orderCustomerTextView);
		Typeface tf = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");
		customerName.setTypeface(tf);
		// Keeps only the text before the first space, so a two-word name shows only its first
		// word.
		customerName.setText(order.getCustomerName().split(" ")[0].trim());
		
		// Default pattern, used for a due date that falls neither today nor tomorrow.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("E d, MMM 'at' h:mm a");
		
		final TextView orderAvailable = (TextView) findViewById(R.id.orderDetailsTextView);
		
		String deliveryOrPickup;
		
		if (order.isIsDelivery())
			deliveryOrPickup = "Delivery";
		else
			deliveryOrPickup = "Pickup";
		
		// Only a pending order shows the delivery or pickup time. Any other status shows "Order "
		// plus the raw status, for example "Order DeclinedAltTime".
		if (order.getStatus().equals("Ordered")) {
			Date orderDueDate = Util.jsonDateToDate(order.getDateDue());
			
			Calendar dueDate = Calendar.getInstance();
			dueDate.setTime(orderDueDate);
			
			Calendar today = Calendar.getInstance();
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_YEAR, 1);
			
			// The comparison takes the year with the day of year, so a date a year apart is not
			// "Today" and Jan 1 seen on Dec 31 is "Tomorrow".
			if (today.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == dueDate.get(Calendar.DAY_OF_YEAR)) {
				// Format as Today at . . .
				dateFormatter.applyPattern("'Today at' h:mm a");
			} else if (tomorrow.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR) && tomorrow.get(Calendar.DAY_OF_YEAR) == dueDate.get(Calendar.DAY_OF_YEAR)){
				// Format as Tomorrow at . . .
				dateFormatter.applyPattern("'Tomorrow at' h:mm a");
			}
			
			String dueDateString = dateFormatter.format(orderDueDate);
			orderAvailable.setText(deliveryOrPickup + " " + dueDateString);
			
		} else {
			orderAvailable.setText("Order " + order.getStatus());
		}

		final TextView orderPlaced = (TextView) findViewById(R.id.orderDatePlacedTextView);
		
		// The placed date keeps the formatter's own pattern, whatever the due date applied above.
		orderPlaced.setText("Order placed " + new SimpleDateFormat("E d, MMM 'at' h:mm a").format(Util.jsonDateToDate(order.getDateOrdered())));

		TableLayout table = (TableLayout) findViewById(R.id.tableLayout1);
		// A redraw (after Accept or Cancel) replaces the rows rather than adding a second set.
		table.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);

		AppOrderItem[] items = order.getItems();

		// Each item becomes one row: the bold name, the size, then HTML blocks for added extras
		// and removed ingredients. Each block opens with a heading and closes with one </font>.
		for (AppOrderItem item : items) {

			String customization = "";
			boolean first;

			if (item.getOptionalExtras().length > 0) {
				// first makes the heading appear once before the first name. With two extras the
				// block is the heading, name, name, then </font>.
				first = true;

				for (int i = 0; i < item.getOptionalExtras().length; i++) {
					if (first) {
						customization = customization.concat("<br /><font color='black'><strong>Added: </strong><br />");
						first = false;
					}
					customization = customization.concat(item.getOptionalExtras()[i].getName() + "<br /> ");
				}

				customization = customization.concat("</font>");
			}

			if (item.getRemovableIngredients().length > 0) {
				first = true;

				for (int i = 0; i < item.getRemovableIngredients().length; i++) {
					if (first) {
						customization = customization.concat("<br /><font color='black'><strong>Removed: </strong><br />");
						first = false;
					}
					customization = customization.concat(item.getRemovableIngredients()[i].getName() + "<br /> ");
				}

				customization = customization.concat("</font>");
			}

			TableRow row = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);

			TextView itemDescription = (TextView) row.findViewById(R.id.itemDescriptionTextView);
			TextView itemPrice = (TextView) row.findViewById(R.id.itemPriceTextView);

			String itemDescriptionHTML = "<strong>" + item.getItemName() + "</strong><br />Size: "
					+ item.getItemSize().getName() + "<br />" + customization;

			itemDescription.setText(Html.fromHtml(itemDescriptionHTML));
			itemPrice.setText(Util.formatCurrency(item.getItemPrice()));

			table.addView(row);
		}

		// Only delivery orders get a charge row. It comes before the GST and total rows, which
		// every order gets.
		if (order.isIsDelivery()) {
			TableRow row = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);
			TextView itemDescription = (TextView) row.findViewById(R.id.itemDescriptionTextView);
			TextView itemPrice = (TextView) row.findViewById(R.id.itemPriceTextView);

			itemDescription.setText("Delivery charge");
			itemPrice.setText(Util.formatCurrency(order.getDeliveryCharge()));

			table.addView(row);
		}

		TableRow row = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);
		TextView itemDescription = (TextView) row.findViewById(R.id.itemDescriptionTextView);
		TextView itemPrice = (TextView) row.findViewById(R.id.itemPriceTextView);

		itemDescription.setTypeface(null, Typeface.BOLD_ITALIC);
		itemDescription.setText("GST included");
		// GST and total come from the order's stored amounts, not from summing the rows above.
		itemPrice.setText(Util.formatCurrency(order.getGstAmount()));

		table.addView(row);

		row = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);

		itemDescription = (TextView) row.findViewById(R.id.itemDescriptionTextView);

		itemDescription.setText("Total");
		itemDescription.setTypeface(null, Typeface.BOLD);

		itemPrice = (TextView) row.findViewById(R.id.itemPriceTextView);
		itemPrice.setText(Util.formatCurrency(order.getAmount()));
		itemPrice.setTypeface(null, Typeface.BOLD);

		table.addView(row);

		if (statusChanged) {
			// display alert for order with status changed
			displayAlert();
		}

		if (order.getStatus().equals("Ordered")) {
			// Http timer task  
			Log.i(TAG, "Order status is \"Ordered\". Starting task to check status");
			// The timer is a daemon Timer, so it does not keep the process alive. It is cancelled
			// in onPause and started again in onResume.
			mOrderStatusTimer = new Timer(true);
			// A delay of 0 runs the first check at once, then once a minute.
			mOrderStatusTimer.scheduleAtFixedRate(mOrderStatusTask, 0,
					ORDER_STATUS_REFRESH_INTERVAL);
		}
	}

	/**
	 * Rebuilds the order's items as a cart for its store, emptying that store's cart first when
	 * overwrite is true. While a progress dialog shows, a background AsyncTask loads one
	 * AppProduct per item via VirtualVisitor.getProductById. onPostExecute then passes that array,
	 * in item order, to makeOrder.
	 */
	private void createOrderCart(boolean overwrite) {
		// get the order sizes and create products, then add them to the cart
		final AppOrderItem[] items = order.getItems();
		final int storeId = order.getStoreId();
		if (overwrite)
			noq.removeCart(storeId);

		final Dialog dialog = new NoQProgressDialog(ShowOrderActivity.this, R.drawable.loading_logo);

		AsyncTask<Void, Void, AppProduct[]> task = new AsyncTask<Void, Void, AppProduct[]>() {
			@Override
			protected void onPreExecute() {
				dialog.show();
			}

			@Override
			protected AppProduct[] doInBackground(Void... params) {
				AppProduct[] products = new AppProduct[items.length];

				for (int i = 0; i < items.length; i++) {
					// products[i] lines up with items[i], and makeOrder relies on this index
					// pairing.
					products[i] = VirtualVisitor.getProductById(storeId,
							items[i].getId(),
							(NoQ) getApplication(),
							ShowOrderActivity.this);
					Log.d(TAG, "Product : " + i + " is "
							+ products[i].getName());
				}
				return products;
			}

			@Override
			protected void onPostExecute(AppProduct[] result) {
				// Cancelling may throw if the activity is already gone. The error is logged and
				// the cart is still built.
				try {
					dialog.cancel();
				} catch (Exception e) {
					// i'm already done/destroyed/killed
					Log.e(TAG, e.getMessage(), e);
				}

				makeOrder(result, items, storeId);
			}
		};
		task.execute();
	}

	/**
	 * For each item, marks as default only the size whose id matches the ordered size, and copies
	 * extras, removed ingredients and notes onto the product. It then adds every product to the
	 * store's cart and opens OrderActivity for that store. products must be at least as long as
	 * items.
	 */
	private void makeOrder(AppProduct[] products, AppOrderItem[] items,
			int storeId) {

		for (int i = 0; i < items.length; i++) {
			AppSize[] sizes = products[i].getSizes();

			for (AppSize size : sizes) {
				if (size.getId() == items[i].getItemSize().getId()) {
					size.setIsDefault(true);
				} else {
					size.setIsDefault(false);
				}
			}

			products[i].setOptionalExtras(items[i].getOptionalExtras());
			products[i].setRemovableIngredients(items[i].getRemovableIngredients());
			products[i].setOrderNotes(items[i].getOrderNotes());
		}
		// add the order to the cart
		for (AppProduct product : products) {
			noq.addToCart(storeId, product);
		}

		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra("storeId", storeId);
		startActivity(intent);

	}

	/**
	 * Back finishes this screen. Unless the intent asked to return to the caller, it then starts
	 * NoQActivity with FLAG_ACTIVITY_CLEAR_TOP, which drops any activities above an existing
	 * NoQActivity in the task.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		
		if (!getIntent().getBooleanExtra(EXTRA_RETURN_TO_ACTIVITY, false)) {
			// Clear activity stack and start first activity
			Intent intent = new Intent(this, NoQActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Restarts the activity with the same intent, so onCreate runs again with the same extras, the
	 * from-notification flag included. The new instance reads its order from NoQ or the server
	 * rather than from this field.
	 */
	private void setOrder(AppOrder mAppOrder) {
		Log.i(TAG, "Order status changed from \"Ordered\"");
		
		order = mAppOrder;
		
		startActivity(getIntent());
		finish();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mOrderStatusTimer != null) {
			// Stop polling task
			Log.i(TAG, "Stopping the order status polling task");
			// Cancel discards the timer and every task scheduled on it. The field stays non-null
			// so that onResume restarts polling.
			mOrderStatusTimer.cancel();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mOrderStatusTimer != null) {
			// Start again the polling stopped in onPause; a TimerTask is scheduled only once, so
			// a new one runs the same check.
			mOrderStatusTimer = new Timer(true);
			mOrderStatusTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					mOrderStatusTask.run();
				}
			}, 0, ORDER_STATUS_REFRESH_INTERVAL);
		}
	}
}
