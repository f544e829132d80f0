/*
 * Shows the signed-in member's current or past orders for the configured franchise as a list, with
 * each row describing the store the order belongs to. Each of the two buttons sends a web request
 * through AsyncJsonGetTask, tagged with CURRENT_ORDERS or PAST_ORDERS. The result arrives in
 * onBackgroundTaskCompleted, which hands the array to StoreEntriesListAdapter and records in the
 * static isPastOrder which kind of list is shown. Tapping a row opens ShowOrderActivity with the
 * order id and that flag. If nobody is logged in, the current-orders button opens LoginActivity,
 * and onActivityResult then either reloads current orders or closes the screen.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrdersListActivity extends NoQMenu {
    /**
     * Request codes that tag each order request; onBackgroundTaskCompleted gets the code back and
     * treats anything other than PAST_ORDERS as current orders.
     */
    private static final int CURRENT_ORDERS = 1;
    private static final int PAST_ORDERS = 2;

    /**
     * Static, so every instance of this activity shares it; it reflects the last list loaded, and
     * row clicks pass it on as the "pastOrder" extra. For example, a reply tagged 2 sets it to
     * true.
     */
    private static boolean isPastOrder = false;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups and the font setup.
     */
    private static class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtAddress;
        TextView txtCity;
        TextView txtDistance;
        TextView sectionHeader;
    }

    StoreEntriesListAdapter listAdapter;
    ListView lstImages;
    private Button currentOrdersButton;
    private static final String TAG = "OrdersListActivity";
    NoQ noq;
    /**
     * Holds the last order list received; after onBackgroundTaskCompleted the adapter refers to
     * this same list object.
     */
    ArrayList<AppOrder> orders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_list);
        Log.i("Info", "StoresActivity created");

        // Must be assigned before the adapter is constructed, because the adapter's field
        // initialiser reads the image loader from it.
        noq = (NoQ)getApplicationContext();
        currentOrdersButton = (Button) findViewById(R.id.currentOrdersButton);
        Button pastOrdersButton = (Button) findViewById(R.id.pastOrdersButton);
        Button myBackButton = (Button) findViewById(R.id.back);

        myBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
        viewDescription.setText("Orders");

        currentOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Current orders button pressed");
                TextView orderTypeHeader = (TextView) findViewById(R.id.orderTypeHeader);
                orderTypeHeader.setText("Current Orders");

                // Without a login the member's email and PIN are not available, so the login
                // screen is opened for a result that onActivityResult handles.
                if (!noq.isLoggedIn()) {
                    Toast.makeText(OrdersListActivity.this, "You must be logged in to view orders. Please log in", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(OrdersListActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Email and PIN are sent wrapped in literal double quotes, while franchiseId
                    // is sent as a bare number.
                    params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
                    params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
                    params.add(new BasicNameValuePair("franchiseId", String.valueOf(AppConfig.FRANCHISE_ID)));    // Fixed franchise id

                    // The CURRENT_ORDERS code travels with the request so that the completion
                    // callback can tell which list it received.
                    AsyncJsonGetTask getOrderList = new AsyncJsonGetTask(OrdersListActivity.this, CURRENT_ORDERS);
                    getOrderList.execute("GetCurrentOrdersForFranchise", params, AppOrder[].class);
                }
            }
        });
        // Runs the handler at once, so opening the screen loads current orders straight away or
        // opens the login screen; past orders load only on a tap.
        currentOrdersButton.performClick();

        pastOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView orderTypeHeader = (TextView) findViewById(R.id.orderTypeHeader);
                orderTypeHeader.setText("Past Orders");

                // Unlike the current-orders button, this path only shows a message and does not
                // open the login screen.
                if (!noq.isLoggedIn()) {
                    Toast.makeText(OrdersListActivity.this, "You must be logged in to view orders. Please log in", Toast.LENGTH_SHORT).show();
                } else {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
                    params.add(new BasicNameValuePair("userPin",
                            "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
                    params.add(new BasicNameValuePair("franchiseId", String.valueOf(AppConfig.FRANCHISE_ID)));    // Fixed franchise id

                    // PAST_ORDERS makes onBackgroundTaskCompleted set isPastOrder to true.
                    AsyncJsonGetTask getOrderList = new AsyncJsonGetTask(OrdersListActivity.this, PAST_ORDERS);
                    getOrderList.execute("GetPastOrdersForFranchise", params, AppOrder[].class);
                }
            }
        });
        lstImages = (ListView) findViewById(R.id.listView1);
        listAdapter = new StoreEntriesListAdapter(OrdersListActivity.this);
        lstImages.setAdapter(listAdapter);

        lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrdersListActivity.this, ShowOrderActivity.class);
                intent.putExtra("pastOrder", isPastOrder);
                // The row id is the order id supplied by getItemId, narrowed from long to int for
                // the extra.
                intent.putExtra("orderId", (int)id);
                intent.putExtra("returnToActivity", true);
                startActivity(intent);
            }
        });

        // The empty view must be attached to the list's parent before it can be displayed.
        // setEmptyView then shows it in place of the list whenever the adapter has no orders,
        // including before the first reply arrives.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.listview_empty_view, null);
        ((ViewGroup)lstImages.getParent()).addView(emptyView);
        lstImages.setEmptyView(emptyView);
    }

    /**
     * Turns each order into a row describing its store. The store is resolved from memory first,
     * then from the GetStore web service, then from a fallback id.
     */
    class StoreEntriesListAdapter extends BaseAdapter {
        ArrayList<AppOrder> orders;
        Context ctx;
        /**
         * Taken from noq when the adapter is built, so noq must already be set at that point.
         */
        ImageLoader imageLoader = noq.getImageLoader();

        StoreEntriesListAdapter(Context ctx) {
            this.orders = new ArrayList<AppOrder>();
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public AppOrder getItem(int index) {
            return orders.get(index);
        }


        @Override
        public long getItemId(int position) {
            // Ids are order ids, which the item click listener forwards to ShowOrderActivity.
            return orders.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            final AppOrder order = getItem(position);
            AppStore entry = noq.getStoreById(order.getStoreId());

            // The store lookup runs before the row view is prepared, so the store data is ready
            // when the fields are filled.
            if(entry == null) { // Store data not in memory, fetch it from the server
                Log.i(TAG, "Store not in memory. Reloading");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("storeId", "" + order.getStoreId()));

                try {
                    // The GetStore reply is JSON whose "d" member holds the store. An IOException
                    // or a null reply yields null, which leaves entry null for the fallback below.
                    entry = new AsyncTask<Void, Void, AppStore>() {
                        @Override
                        protected AppStore doInBackground(Void... voids) {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("storeId", "" + order.getStoreId()));
                            String response;
                            try {
                                response = (String)WebServices.httpGet("GetStore", params);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                                return null;
                            }

                            if (response == null) {
                                return null;
                            }

                            JsonParser jsonParser = new JsonParser();
                            JsonObject jsonObject = (JsonObject)jsonParser.parse(response);
                            return new Gson().fromJson(jsonObject.get("d"), AppStore.class);
                        }
                    }.execute().get();
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (ExecutionException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            ViewHolder holder;
            // A new row is inflated only when there is no view to recycle; fonts and paint flags
            // are set once here and kept by the recycled row.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                rowView = inflater.inflate(R.layout.list_item_stores, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) rowView.findViewById(R.id.ic_store);
                holder.txtTitle = (TextView) rowView.findViewById(R.id.title);
                holder.txtTitle.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
                holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.txtAddress = (TextView) rowView.findViewById(R.id.address);
                holder.txtAddress.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
                holder.txtAddress.setVisibility(View.VISIBLE);
                holder.txtAddress.setPaintFlags(holder.txtAddress.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.txtCity = (TextView) rowView.findViewById(R.id.city);
                holder.txtCity.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
                holder.txtCity.setPaintFlags(holder.txtCity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.txtDistance = (TextView) rowView.findViewById(R.id.distance);
                holder.txtDistance.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
                holder.txtDistance.setPaintFlags(holder.txtDistance.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.sectionHeader = (TextView) rowView.findViewById(R.id.separator);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // A store that still cannot be found falls back to the store with id 86. If that one
            // is not loaded either, the row shows no store rather than a recycled row's.
            if(entry == null) { // Fall back to a default store
                entry = noq.getStoreById(86);
            }
            if(entry == null) {
                holder.txtTitle.setText("");
                holder.txtAddress.setText("");
                holder.txtCity.setText("");
                holder.txtDistance.setText("");
                holder.imageView.setImageDrawable(null);
                return rowView;
            }

            String name = entry.getName();

            holder.txtTitle.setText(name);
            holder.txtTitle.setSelected(true);
            holder.txtAddress.setText(entry.getAddress());
            // Joins suburb, state and postcode with single spaces.
            holder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());
            // Divides the distance by 1000 and prints one decimal place with a "km" suffix; for
            // example, 2345 becomes "2.3km".
            holder.txtDistance.setText(String.format("%.1f", noq.getMyLocation().distanceTo(entry.getLocation())/1000) + "km");

            String imageUrl = null;
            // Parsing through URL rejects a malformed logo address; the exception leaves imageUrl
            // null, so the image is cleared below instead of loaded.
            try {
                imageUrl = new URL(entry.getLogoListingUrl()).toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (imageUrl != null) {
                Log.i("URLEncode", imageUrl);
                imageLoader.DisplayImage(imageUrl, ctx, holder.imageView);
            } else {
                // Clearing matters for recycled rows, which would otherwise keep the previous
                // store's logo.
                holder.imageView.setImageDrawable(null);
            }

            return rowView;
        }

        /**
         * Replaces the list reference without notifying the view, so callers must call
         * notifyDataSetChanged afterwards, as onBackgroundTaskCompleted does.
         */
        public void setOrders(ArrayList<AppOrder> orders) {
            this.orders = orders;
        }

    }

    @Override
    public void  onBackgroundTaskCompleted(int requestCode, Object ordersArray ) {
        Log.i(TAG, "Request code : " + requestCode);
        // Any code other than PAST_ORDERS, including CURRENT_ORDERS, sets the flag to false.
        isPastOrder = requestCode == PAST_ORDERS;
        orders = new ArrayList<AppOrder>(Arrays.asList((AppOrder [])ordersArray));
        for (AppOrder order : orders) {
            noq.getStoreById(order.getStoreId());
        }

        listAdapter.setOrders(orders);
        // Makes the list redraw through getView, which is where missing stores are fetched.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login screen is started for a result here. A successful login reloads current
        // orders, while cancelling or any other result closes the orders screen.
        if (resultCode == RESULT_OK) {
            currentOrdersButton.performClick();
        } else {
            finish();
        }
    }
}
