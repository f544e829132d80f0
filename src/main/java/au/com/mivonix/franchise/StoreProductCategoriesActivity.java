/*
 * Shows one store's header, contact actions and a tappable list of its product categories, with a
 * closed sign when the current time falls outside its opening hours. The store comes from the NoQ
 * application cache, then from a temporarily kept store, and otherwise from a GetStore web request
 * whose reply arrives in onBackgroundTaskCompleted. Once the store is known, the list is filled in
 * a fixed chain: previous orders are loaded off the main thread, then specials from cache or
 * GetRecommendedProducts, then the real categories from cache or GetStoreProductCategories.
 * Synthetic rows for previous orders and specials sit ahead of the real categories, and
 * extraItemsAdjustment counts them so a tapped position can be mapped back to the cached category
 * array.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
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

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoreProductCategoriesActivity extends NoQMenu {

    /**
     * Displays the categories for the items on store.
     */
    private static final String TAG = "StoreProductCategoriesActivity";

    /**
     * Each request code tags one web reply, so onBackgroundTaskCompleted can route it to the
     * matching step of the loading chain.
     */
    private static final int REQUEST_CODE_GET_STORE = 10;
    private static final int REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES = 11;
    private static final int REQUEST_CODE_GET_RECOMMENDED_PRODUCTS = 12;

    /**
     * Negative ids mark the synthetic rows in getItemId; real rows use their list position, which
     * is never negative, so the two cannot clash.
     */
    private static final int SPECIALS_CATEGORY_ID = -1;
    private static final int PREVIOUS_ORDERS_CATEGORY_ID = -2;

    /**
     * Number of synthetic rows (0, 1 or 2) placed ahead of the real categories;
     * onPreviousOrdersReceived and onSpecialsReceived each add one when they add a row.
     */
    private int extraItemsAdjustment = 0;

    private NoQ noq;
    private AppStore store;
    private int storeId;

    /**
     * Backing list that the adapter reads directly, so rows added to it show only after
     * notifyDataSetChanged in onCategoriesReceived.
     */
    private ArrayList<AppProductCategory> categories = new ArrayList<AppProductCategory>();

    private ListView lstImages;
    private SingleStoreProductCategoriesAdapter listAdapter;
    private Dialog dialog;
    ImageLoader imageLoader;
    Typeface generalFont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loaded once and reused by the header views in showLayout, rather than reading the font
        // asset again for each view.
        generalFont = Typeface.createFromAsset(getAssets(),"HelveticaNeueDeskUI.ttc");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_categories);

        noq = (NoQ) getApplicationContext();
        imageLoader = noq.getImageLoader();

        storeId = getIntent().getIntExtra("storeId", 0);
        store = noq.getStoreById(storeId);

        // showLayout reads the store for every header field, so with no cached store it waits
        // until checkIfStoreAvailable supplies one, either at once or from the web reply.
        if(store==null)
            checkIfStoreAvailable();
        else
            showLayout();

    }

    private void checkIfStoreAvailable() {
        // A temporarily kept store, set by an earlier GetStore reply, is reused before the web
        // service is asked again.
        if(noq.getTempStore()!=null) {
            store = noq.getTempStore();
            showLayout();
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // GetStore receives the id wrapped in double quotes, while the specials and categories
            // requests send it bare.
            params.add(new BasicNameValuePair("storeId","\"" + storeId + "\"") );
            new AsyncJsonGetTask(StoreProductCategoriesActivity.this,REQUEST_CODE_GET_STORE).execute("GetStore",params,AppStore.class);

        }
    }

    @SuppressWarnings("unchecked")
    private void showLayout() {
        //set back button
        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StoreProductCategoriesActivity.this.finish();
            }
        });

        final TextView description = (TextView)findViewById(R.id.viewDescription);
        description.setText("Store");

        //implement map button
        TextView mapTextView = (TextView)findViewById(R.id.btn_map);
        mapTextView.setTypeface(generalFont);
        mapTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(StoreProductCategoriesActivity.this, SingleStoreMapActivity.class);
                intent.putExtra("storeId",store.getId());
                startActivity(intent);

            }
        });

        //implement call button
        TextView callTextView = (TextView)findViewById(R.id.btn_call);
        callTextView.setTypeface(generalFont);
        callTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String phone = store.getContactPhone();
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+phone));
                startActivity(callIntent);  

            }
        });

        //implements operation for section "Open" which changes into the StoreHoursActivity
        View relativeLayout = findViewById(R.id.relativeLayout);
        // Tapping the opening-hours area opens StoreHoursActivity for the same store id.
        relativeLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(StoreProductCategoriesActivity.this, StoreHoursActivity.class);
                intent.putExtra("storeId",store.getId());
                startActivity(intent);

            }
        });

        ImageView storeImage = (ImageView)findViewById(R.id.ic_store);
        imageLoader.DisplayImage(store.getLogoDetailsUrl(), StoreProductCategoriesActivity.this, storeImage);

        TextView storeName = (TextView) findViewById(R.id.storeName);
        storeName.setTypeface(generalFont);
        storeName.setPaintFlags(storeName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        storeName.setText(store.getName());

        TextView storeDetails = (TextView) findViewById(R.id.storeDetails);
        storeDetails.setTypeface(generalFont);
        storeDetails.setPaintFlags(storeDetails.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        storeDetails.setText(new StringBuilder().append(store.getAddress())
                .append("\n").append(store.getSuburb()).append(" ").append(store.getState())
                .append(" ").append(store.getPostcode()).append("\n").append(store.getContactPhone()).toString());

        // Display the closed sign
        if(!isStoreOpen()) {
            Log.i(TAG, "Store close today. Showing the closed sign");
            ImageView closedSign = (ImageView) findViewById(R.id.closed_sign);
            closedSign.setVisibility(View.VISIBLE);
        }

        lstImages = (ListView)findViewById(R.id.listView1);

        listAdapter= new SingleStoreProductCategoriesAdapter(getBaseContext());

        lstImages.setAdapter(listAdapter);

        lstImages.setClickable(true);
        lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                intent.setClass(StoreProductCategoriesActivity.this, StoreProductsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("storeId", storeId);

                // The id comes from getItemId: Specials opens the products page with the category
                // name Specials, Previous Orders switches the target to ShowOrdersListActivity,
                // and any other id is a real category.
                if (id == SPECIALS_CATEGORY_ID) {
                    bundle.putString("categoryName", "Specials");

                } else if (id == PREVIOUS_ORDERS_CATEGORY_ID) {
                    intent.setClass(StoreProductCategoriesActivity.this, ShowOrdersListActivity.class);
                } else {
                    // Synthetic rows sit ahead of the real categories, so the position is shifted
                    // back by their count; with both Previous Orders and Specials present,
                    // position 2 maps to index 0 of the cached category array.
                    bundle.putString("categoryName", noq.getStoreCategories(storeId)[position-extraItemsAdjustment].getTitle());
                }
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        // Sets the cart button as soon as the layout exists; onResume refreshes it again on later
        // returns.
        updateCart();

        // Starts the loading chain; the previous-orders fetch runs off the main thread behind a
        // progress dialog, and each later step runs from onPostExecute or from a web reply.
        new AsyncTask<Void, Void, ArrayList<AppOrder>>() {

            @Override
            protected void onPreExecute() {
                // Kept in a field so onDestroy can dismiss it if the page closes before the load
                // ends.
                dialog = new NoQProgressDialog(StoreProductCategoriesActivity.this, R.drawable.loading_logo);
                dialog.show();
            };

            @Override
            protected ArrayList<AppOrder> doInBackground(Void... params) {
                return noq.getPreviousOrders(storeId);
            }

            @Override
            protected void onPostExecute(ArrayList<AppOrder> result) {
                // The dialog is dismissed before the finishing check, so it closes on every
                // completion.
                dialog.dismiss();
                // A page left while loading loads nothing more
                if(!isFinishing())
                    onPreviousOrdersReceived(result);
            };

        }.execute();
    }

    private void onPreviousOrdersReceived(ArrayList<AppOrder> previousOrders) {
        // Only a non-empty order list adds the Previous Orders row; a null or empty result adds
        // nothing and the chain goes on to the specials.
        if(previousOrders!=null && previousOrders.size()>0) {
            extraItemsAdjustment++;
            AppProductCategory previousOrdersCategory = new AppProductCategory();
            previousOrdersCategory.setTitle("Previous Orders");
            previousOrdersCategory.setTotalProducts(previousOrders.size());
            previousOrdersCategory.setImageUrl("specials");
            categories.add(previousOrdersCategory);
        }

        // Find the specials
        AppProduct[] specials = noq.getRecommendedProducts(storeId);

        // With no cached specials for this store they are fetched from the web service; otherwise
        // the cached array goes straight to onSpecialsReceived.
        if(specials==null) {
            List<NameValuePair> param = new ArrayList<NameValuePair>();
            param.add(new BasicNameValuePair("storeId", ""+storeId));
            new AsyncJsonGetTask(StoreProductCategoriesActivity.this,REQUEST_CODE_GET_RECOMMENDED_PRODUCTS).execute("GetRecommendedProducts", param, AppProduct[].class);
        } else {
            onSpecialsReceived(specials);
        }
    }

    /**
     * Adds the Specials row for a non-empty array and stores that array in the NoQ cache, then
     * moves on to the categories; a null or empty reply skips the row but still continues the
     * chain.
     */
    private void onSpecialsReceived(AppProduct[] specials) {
        if(specials!=null && specials.length>0) {
            extraItemsAdjustment++;
            noq.addRecommendedProducts(storeId, specials);
            AppProductCategory specialsCategory = new AppProductCategory();
            specialsCategory.setTitle("Specials");
            specialsCategory.setTotalProducts(specials.length);
            specialsCategory.setImageUrl("specials");

            categories.add(specialsCategory);
        }

        AppProductCategory[] pcs = noq.getStoreCategories(storeId);
        // Categories are requested from the web service only when none are cached for this store;
        // the reply comes back through onCategoriesReceived.
        if(pcs==null) {
            // request the categories for the store from webservice
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("storeId",""+storeId) );

            new AsyncJsonGetTask(StoreProductCategoriesActivity.this,REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES).execute("GetStoreProductCategories", params, AppProductCategory[].class);
        } else {
            onCategoriesReceived(pcs);
        }
    }

    private void onCategoriesReceived(AppProductCategory[] pcs) {
        // The list is refreshed even for an empty or null category array, so the synthetic rows
        // added earlier show.
        if(pcs!=null && pcs.length>0) {
            // The item click reads this cache, so it must hold the same array whose entries are
            // appended to the list after the synthetic rows.
            noq.setStoresCategories(storeId, pcs);
            categories.addAll(Arrays.asList(pcs));
        }
        // Runs after the last step of the chain, so the Previous Orders and Specials rows appear
        // together with the real categories.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Decides from the device clock whether the store is open now. Hours are HHMM integers split
     * into hour and minute, and a closing time at or before the opening time moves to the next
     * day; for example, with hours 1800 to 0200, a check at 01:00 falls before today's 18:00
     * opening, so yesterday's 18:00 to 02:00 window is checked and the store counts as open. When
     * Util gives no entry for today, the store counts as closed and yesterday is not checked.
     */
    private boolean isStoreOpen() {

        Calendar now = Calendar.getInstance();

        AppOpeningDay operationTimes = Util.getOperatingTimesForDay(store, now);
        if(operationTimes!=null) {
            // Store has opened or not
            int openingTimeHrs = operationTimes.getOpen().getStart();
            // Calendar.getInstance starts from the current instant, so only hour and minute are
            // replaced and the seconds keep their current value.
            Calendar openingTime = Calendar.getInstance();
            openingTime.set(Calendar.HOUR_OF_DAY, openingTimeHrs/100);
            openingTime.set(Calendar.MINUTE, (openingTimeHrs%100));

            int closingTimeHrs = operationTimes.getOpen().getEnd();

            Calendar closingTime = Calendar.getInstance();

            closingTime.set(Calendar.HOUR_OF_DAY, closingTimeHrs/100);
            closingTime.set(Calendar.MINUTE, (closingTimeHrs%100));

            /*
             * Check if closing time comes on the next day.
             * Happens when the store works late at night
             */
            if(closingTimeHrs<=openingTimeHrs)
                closingTime.add(Calendar.DATE, 1);

            if(now.before(openingTime)) {
                // Store is closed today but it might have opened from the previous day. Check the previous day
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DATE, -1);

                operationTimes = Util.getOperatingTimesForDay(store, yesterday);
                if(operationTimes!=null) {
                    openingTimeHrs = operationTimes.getOpen().getStart();
                    openingTime = Calendar.getInstance();
                    openingTime.add(Calendar.DATE, -1);
                    openingTime.set(Calendar.HOUR_OF_DAY, openingTimeHrs/100);
                    openingTime.set(Calendar.MINUTE, (openingTimeHrs%100));

                    closingTimeHrs = operationTimes.getOpen().getEnd();

                    closingTime = Calendar.getInstance();
                    closingTime.add(Calendar.DATE, -1);

                    closingTime.set(Calendar.HOUR_OF_DAY, closingTimeHrs/100);
                    closingTime.set(Calendar.MINUTE, (closingTimeHrs%100));

                    /*
                     * Check if closing time comes on the next day.
                     * Happens when the store works late at night
                     */
                    if(closingTimeHrs<=openingTimeHrs)
                        closingTime.add(Calendar.DATE, 1);

                    // Only the closing time matters here, since yesterday's opening already lies
                    // before now.
                    if(now.before(closingTime)) {
                        // Yes, the store is still open
                        return true;
                    }
                }
            } else {
                // Both comparisons are strict, so the exact opening or closing instant counts as
                // closed.
                if(now.after(openingTime) && now.before(closingTime)) {
                    return true;
                }
            }
        }
        return false;

    }

    public void onBackgroundTaskCompleted(int requestCode,
            Object responseObject) {

        switch (requestCode) {

        case REQUEST_CODE_GET_STORE:
            // A lookup that finds no store answers null, which arrives as the reply's text
            if(!(responseObject instanceof AppStore)) {
                finish();
                break;
            }
            // The fetched store is kept as the temporary store, so a later checkIfStoreAvailable,
            // here or in StoreHoursActivity, can reuse it without another request.
            store = (AppStore)responseObject;
            noq.setTempStore(store);
            showLayout();
            break;

        case REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES:
            // A null reply still reaches onCategoriesReceived, which then only refreshes the list.
            onCategoriesReceived((AppProductCategory[])responseObject);
            break;
        case REQUEST_CODE_GET_RECOMMENDED_PRODUCTS:
            onSpecialsReceived((AppProduct[])responseObject);
            break;
        }

    }

    /**
     * Adapter over the activity's categories list; its row ids encode the synthetic rows so the
     * item click can tell them apart.
     */
    class SingleStoreProductCategoriesAdapter extends BaseAdapter {

        Context ctx;

        public SingleStoreProductCategoriesAdapter(Context ctx) {
            this.ctx = ctx;

        }

        public int getCount() {
            return categories.size();
        }

        public AppProductCategory getItem(int i) {
            return categories.get(i);
        }

        /**
         * Rows are told apart by title: Specials gives -1, Previous Orders gives -2, and any other
         * row gives its position.
         */
        public long getItemId(int i) {
            return (categories.get(i).getTitle().equals("Specials")) ? SPECIALS_CATEGORY_ID : (categories.get(i).getTitle().equals("Previous Orders") ? PREVIOUS_ORDERS_CATEGORY_ID : i);
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            AppProductCategory entry = getItem(i);

            ViewHolder holder;
            // A new row is inflated once and its child views cached in a ViewHolder tag; a
            // recycled row reuses those views and only gets new text and a new image.
            if(view==null) {
                view = LayoutInflater.from(ctx).inflate(R.layout.list_item_product_categories, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.ic_store);
                holder.txtTitle = (TextView) view.findViewById(R.id.title);
                holder.txtItems = (TextView) view.findViewById(R.id.product_categories_items);
                setFont(holder.txtTitle,"HelveticaNeueDeskUI.ttc");
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.txtTitle.setText(entry.getTitle());
            holder.txtItems.setText(""+entry.getTotalProducts());

            // Spaces in the image address are encoded as %20 before the loader receives it.
            String image = entry.getImageUrl().replace(" ", "%20");

            imageLoader.DisplayImage(image, ctx, holder.imageView);

            return view;
        }


    }

    /**
     * Caches a row's child views so getView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtItems;
    }

    /**
     * Hides the cart button when this store's cart is missing or empty; otherwise it shows the
     * item count, worded "item" for exactly one, with the total from Util.formatCurrency, and a
     * tap opens OrderActivity for this store.
     */
    private void updateCart() {
        Button cart = (Button)findViewById(R.id.cart_total);

        if(noq.getCart(storeId)==null || noq.getCart(storeId).size()==0) {
            cart.setVisibility(View.INVISIBLE);
        } else {
            cart.setVisibility(View.VISIBLE);
            if(noq.getCart(storeId).size() == 1)
                cart.setText(new StringBuilder().append(noq.getCart(storeId).size())
                        .append(" item\n").append(Util.formatCurrency((float)noq.getCartTotal(storeId))).toString());
            else
                cart.setText(new StringBuilder().append(noq.getCart(storeId).size())
                        .append(" items\n").append(Util.formatCurrency((float)noq.getCartTotal(storeId))).toString());

            cart.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(StoreProductCategoriesActivity.this, OrderActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("storeId", storeId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the cart button each time the page resumes, so a cart changed on another page
        // shows its new count on return.
        updateCart();
    }

    /**
     * Closes the loading dialog with the page, so a page left while loading leaks no window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dialog!=null)
            dialog.dismiss();
    }

}
