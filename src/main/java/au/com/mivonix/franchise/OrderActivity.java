/*
 * Shows the cart for one store and lets the user remove items or go on to place the order. The
 * store id comes from the intent extras. The store comes from NoQ's cache, then NoQ's temporary
 * store, and failing both from a GetStore request whose reply goes to onBackgroundTaskCompleted.
 * showLayout runs only once a store is known; it fills in the totals and binds
 * SingleCategoryAdapter to NoQ's per-store cart. Every cart change goes through NoQ, after which
 * the adapter's array, the totals and the list are refreshed, and the screen closes when the cart
 * becomes empty.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderActivity extends NoQMenu {

	private static final String TAG = "OrderActivity";

	/**
	 * Request code for the GetStore request, matched in onBackgroundTaskCompleted.
	 */
	private static final int REQUEST_CODE_GET_STORE = 10;
	
	private ImageLoader imageLoader;

	Typeface generalFont;
	private Bundle bundle;

	private AppStore store;

	private SingleCategoryAdapter listAdapter;

	private NoQ noq;

	private boolean selectingSize = false;

	/**
	 * Stays 0 when the intent has no extras.
	 */
	private int storeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before the rows are built, and reused by every row the adapter inflates.
		generalFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		noq = (NoQ) getApplicationContext();
		imageLoader = noq.getImageLoader();

		Log.i(TAG, "Created Order Activity");
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OrderActivity.this.finish();
			}
		});
		TextView ptitle=(TextView)findViewById(R.id.viewDescription);
		ptitle.setText("Order");
		
		if (getIntent().getExtras() != null) {
			this.bundle = getIntent().getExtras();
			

			// getInt returns 0 when the key is missing.
			this.storeId = bundle.getInt(EXTRA_STORE_ID);
		}
		
		this.store = noq.getStoreById(storeId);
		
		// An empty or missing cart shows a toast and asks to go back, but onCreate keeps running
		// after that call.
		if(this.noq.getCart(storeId) == null || this.noq.getCart(storeId).size() == 0){
			Toast.makeText(this, "No items in cart", Toast.LENGTH_LONG).show();
			onBackPressed();
		}
		// When the store is not in NoQ's cache, the layout waits until a store is found.
		if(store == null) {
			Log.i(TAG, "Store is null");
			
			checkIfStoreAvailable();
		
		} else {
			showLayout();
		}
	}

	private void checkIfStoreAvailable() {

		if (noq.getTempStore() != null) {
			// The temp store stands in for a store no longer in the cached list.
			this.store = noq.getTempStore();
			showLayout();
		} else {
			// The store id is wrapped in literal double quotes, so id 7 is sent as "7" with the
			// quotes.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
			
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute("GetStore", params, AppStore.class);
		}
	}

	/**
	 * Can run from onCreate or from the GetStore reply. Each run creates a new adapter from the
	 * current cart.
	 */
	private void showLayout() {
		updateCart();
		// Show the cart items for the selected store
		final ListView listView = (ListView) findViewById(R.id.listView1);
		// Long-pressing a row opens the menu_order context menu, which onContextItemSelected
		// handles.
		registerForContextMenu(listView);
		listAdapter = new SingleCategoryAdapter(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// A row click opens ProductActivity with that row's id (the product id from
				// getItemId, cast to int), the store id and an empty category name.
				String categoryName = "";

				Intent intent = new Intent();
				Bundle bundle = new Bundle();

					intent.setClass(OrderActivity.this, ProductActivity.class);
					
					bundle.putInt("productId", (int) id);
					bundle.putInt(NoQMenu.EXTRA_STORE_ID, storeId);
					bundle.putString(NoQMenu.EXTRA_CATEGORY_NAME, categoryName);
					
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
		Button orderButton = (Button)findViewById(R.id.button_place_order);
		// Signed-in users go to VerifyOrderActivity. Otherwise the login screen opens, and
		// onActivityResult clicks this button again when it returns RESULT_OK.
		orderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (noq.isLoggedIn()) {
					Intent intent = new Intent(OrderActivity.this, VerifyOrderActivity.class);
					intent.putExtra(NoQMenu.EXTRA_STORE_ID, storeId);
					startActivity(intent);
				} else {
					Toast.makeText(getBaseContext(), "Please login to place order", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(OrderActivity.this, LoginActivity.class);
					startActivityForResult(intent, 0);
				}
				
			}
		});
		
		listView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
			
			
		});
		
		listView.setAdapter(listAdapter);
		    }

	/**
	 * The cart total is read from NoQ in a double, converted to float, and written to both total
	 * views.
	 */
	private void updateCart() {
		double cartTotal = noq.getCartTotal(storeId);
		Log.i(TAG, "Updating Cart Total");
		final TextView listTotal = (TextView)findViewById(R.id.cart_total);		
		listTotal.setVisibility(View.VISIBLE);
		
		listTotal.setText(Util.formatCurrency((float) cartTotal));
		TextView orderTotal = (TextView) findViewById(R.id.order_total);
		orderTotal.setText(Util.formatCurrency((float) cartTotal));
		
	}

	/**
	 * Any RESULT_OK, whatever its request code, clicks place order again, so a successful login
	 * goes straight on to order checking.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			findViewById(R.id.button_place_order).performClick();
		}
	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {

		switch (requestCode) {
		case REQUEST_CODE_GET_STORE:
			// The reply is cast to AppStore with no check before the layout is built.
			store = (AppStore) responseObject;
			showLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * Holds a copy of the cart taken as an array. It must be rebuilt after any cart change, either
	 * by loadCart or by the remove button's handler.
	 */
	class SingleCategoryAdapter extends BaseAdapter {
		AppProduct[] products = null;

		Context ctx = null;

		public SingleCategoryAdapter(Context ctx) {
			this.ctx = ctx;
			if(noq.getCart(storeId) != null) {
				loadCart(noq.getCart(storeId));
			}
		}

		/**
		 * Rebuilds the array from NoQ's current cart for this store, not from the argument passed
		 * in.
		 */
		protected void loadCart(ArrayList<AppProduct> cartArray) {
			products = noq.getCart(storeId).toArray(new AppProduct[noq.getCart(storeId).size()]);
		}

		@Override
		public int getCount() {
			return products == null ? 0 : products.length;
		}

		@Override
		public AppProduct getItem(int i) {
			return products[i];
		}

		@Override
		public long getItemId(int i) {
			// The row id is the product id, which the row click passes to ProductActivity.
			return products[i].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			final AppProduct product = getItem(position);

			ViewHolder holder;
			// Views are found and styled only when a row is first inflated. Recycled rows reuse
			// the ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.list_item_store_products, null);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image_product);
				holder.txtTitle = (TextView) convertView
						.findViewById(R.id.text_product_title);
				holder.txtTitle.setTypeface(generalFont);
				holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				
				holder.txtDescription = (TextView) convertView
						.findViewById(R.id.text_product_description);
				holder.txtDescription.setTypeface(generalFont);
				holder.txtDescription.setPaintFlags(holder.txtDescription.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				
				holder.txtDescription.setPaintFlags(holder.txtDescription.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				
				
				holder.txtProductPrice = (TextView) convertView
						.findViewById(R.id.text_product_price);
				holder.txtProductPrice.setTypeface(generalFont);
				holder.txtProductPrice.setPaintFlags(holder.txtProductPrice.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				
				
				holder.txtProductSize = (TextView) convertView
						.findViewById(R.id.text_product_size);
				holder.txtProductSize.setTypeface(generalFont);
				holder.txtProductSize.setPaintFlags(holder.txtProductSize.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				
				holder.btnAdd = (TextView) convertView.findViewById(R.id.button_product_add);
				holder.btnAdd.setTypeface(generalFont);
				holder.btnAdd.setPaintFlags(holder.btnAdd.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				
				convertView.findViewById(R.id.list_item_pointer).setVisibility(View.GONE);
				convertView.setTag(holder);
				
				((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtTitle.setText(product.getName());
			// Builds the HTML description. For example, selected extras Milk and Sugar give "<br
			// /><font color='black'><strong>Add: </strong>Milk, Sugar</font>", with the trailing
			// ", " cut off. With nothing selected the string stays empty and the trim is skipped.
			String description = "";
			boolean first = true;
			for(int i=0; i < product.getOptionalExtras().length; i++) {
				if (product.getOptionalExtras()[i].isSelected()) {
					if (first) {
						first = false;
						description = description.concat("<br /><font color='black'><strong>Add: </strong>");
					}
					description = description.concat(product.getOptionalExtras()[i].getName() + ", ");
				}
			}
			if (description.length() >= 2) {
				description = description.substring(0,
						description.length() - 2).concat("</font>");
			}
			
			first = true;
			for(int i=0; i < product.getRemovableIngredients().length; i++) {
				if (product.getRemovableIngredients()[i].isRemoved()) {
					if (first) {
						first = false;
						description = description.concat("<br /><font color='black'><strong>Remove: </strong>");
					}
					description = description.concat(product.getRemovableIngredients()[i].getName() + ", ");
				}
			}
			// Only trim the separator when removed ingredients were appended
			if (!first && description.length() >= 2) {
				description = description.substring(0,
						description.length() - 2).concat("</font>");
			}
			if(description != null)
			 holder.txtDescription.setText(Html.fromHtml(description));
			// Price is the default size's price plus each selected extra. For example, 4.00 with
			// two 0.50 extras shows 5.00. A make-it-free product shows "FREE" instead.
			if(!product.isMakeItFree()) {
			float totalProductPriceIncludingAdditionals = Util.getDefaultSize(product.getSizes()).getPrice();
			
			for(int i=0; i < product.getOptionalExtras().length; i++) {
				if (product.getOptionalExtras()[i].isSelected()) {
					totalProductPriceIncludingAdditionals += product
							.getOptionalExtras()[i].getPrice();
				}
			}
			
			holder.txtProductPrice.setText(Util.formatCurrency(totalProductPriceIncludingAdditionals));			
			} else {
				holder.txtProductPrice.setText("FREE");			
			}
			// If several sizes are default, the last one wins; with none, the size text is empty.
			holder.txtProductSize.setText("");
			for (AppSize s : product.getSizes()) {
				if (s.isIsDefault()) {
					holder.txtProductSize.setText(s.getName());
				}
			}
			// Rows here are cart items, so the add button is hidden and the remove button is
			// shown.
			holder.btnAdd.setVisibility(View.GONE);
			Button remove = (Button) convertView.findViewById(R.id.button_product_remove);
			remove.setVisibility(View.VISIBLE);
			remove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes this product through NoQ and closes the screen when the cart becomes
					// empty. Otherwise it refreshes the totals, the array copy and the list.
					noq.removeFromCart(storeId, product);
					if(noq.getCart(storeId).size() == 0){
						finish();
					}
					updateCart();
					products = noq.getCart(storeId).toArray(new AppProduct[noq.getCart(storeId).size()]);
					notifyDataSetChanged();
				}
			});

			// Load a thumbnail for the item
			String url = product.getThumbnailUrl();
			if (url != null) {
				imageLoader.DisplayImage(url, ctx, holder.imageView);
			}

			return convertView;
		}

	}

	/**
	 * Keeps each row's child views so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView txtDescription;
		TextView btnAdd;
		TextView txtProductPrice;
		TextView txtProductSize;
	}

	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_order, menu);
		

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes the cart list directly. This matches the adapter because its array
		// is built from the same list in the same order.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		boolean shouldExitActivity = false;
		
		switch (item.getItemId()) {
			case R.id.remove_item:
				AppProduct product = noq.getCart(storeId).get(info.position);
				noq.removeFromCart(storeId, product);
				// When items remain, the adapter array, the list and the totals are refreshed.
				// When the last item is removed, the screen closes instead.
				if(noq.getCart(storeId).size() > 0) {
					listAdapter.loadCart(noq.getCart(storeId));
					listAdapter.notifyDataSetChanged();
					updateCart();
				} else {
					shouldExitActivity = true;
				}
				break;
			case R.id.delete_order:
				// Deletes this store's whole cart in NoQ, then closes the screen.
				noq.removeCart(storeId);
				shouldExitActivity = true;
				break;
			default:
				// Returning false leaves other menu items to other handlers.
				return false;
		}

		if (shouldExitActivity) {
			// Exit Order screen
			finish();
		}
		
		return true;
	}

}
