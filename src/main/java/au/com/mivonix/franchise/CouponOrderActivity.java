/*
 * Shows one store's group cart as an order list and lets the user remove items, drop the whole
 * order or place it. onCreate reads the storeId extra and leaves at once on an empty cart.
 * Otherwise it gets the store from NoQ, from NoQ's cached temp store, or from a GetStore web
 * request whose reply comes back through onBackgroundTaskCompleted. showLayout then registers the
 * group cart under the store, shows the total and binds SingleCategoryAdapter. Placing the order
 * goes to VerifyOrderActivity when the user is logged in; otherwise it goes through LoginActivity
 * and returns via onActivityResult.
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

public class CouponOrderActivity extends NoQMenu {
	private static final String TAG = "OrderActivity";
	/**
	 * Tags the GetStore request so onBackgroundTaskCompleted can tell its reply apart; that method
	 * ignores any other code.
	 */
	private static final int REQUEST_CODE_GET_STORE = 10;

	/**
	 * Stays 0 when the activity starts without extras, and that value is then used for the store
	 * lookup, the cart and the order.
	 */
	private int storeId;
	
	private AppStore store;
	private NoQ noq;
	private ImageLoader imageLoader;
	Typeface generalFont;

	private SingleCategoryAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The font is loaded from assets before super.onCreate, so it exists before any row view
		// is built.
		generalFont = Typeface.createFromAsset(this.getAssets(), "HelveticaNeueDeskUI.ttc");
		super.onCreate(savedInstanceState);     
		setContentView(R.layout.order);
		this.noq = (NoQ)getApplicationContext();
		this.imageLoader = noq.getImageLoader();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CouponOrderActivity.this.finish();
			}
		});

		TextView textDescription = (TextView) findViewById(R.id.viewDescription);
		textDescription.setText("Order");

		if (getIntent().getExtras() != null) {
			storeId = getIntent().getExtras().getInt("storeId");
		}

		store = noq.getStoreById(storeId);

		// onBackPressed does not stop onCreate, so it returns here rather than run the store lookup
		// and layout on an empty cart.
		if(noq.getGroupCart() == null || noq.getGroupCart().size() == 0){
			Toast.makeText(this, "No items in cart", Toast.LENGTH_LONG).show();
			this.onBackPressed();
			return;
		}

		// With no store known, the layout waits until checkIfStoreAvailable has one, either at
		// once from the cache or after the request returns.
		if (store == null) {
			Log.i(TAG, "Store is null");
			checkIfStoreAvailable();
		} else {
			showLayout();
		}
	}

	/**
	 * A cached temp store is used without a request; otherwise the store is fetched and shown when
	 * it arrives.
	 */
	private void checkIfStoreAvailable() {
		if (noq.getTempStore() != null) {
			store = noq.getTempStore();
			showLayout();
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id is sent as a quoted string, so storeId 42 goes out as the value "42" with the
			// quote marks included.
			params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));

			new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute(
					"GetStore", params, AppStore.class);
		}
	}

	private void showLayout() {
		// The group cart is registered as this store's cart before updateCart runs, because the
		// total is read per store id.
		noq.addToNewCart(storeId,noq.getGroupCart());

		updateCart();
		ListView lstImages = (ListView) findViewById(R.id.listView1);
		registerForContextMenu(lstImages);
		listAdapter = new SingleCategoryAdapter(this);
		Button orderButton = (Button) findViewById(R.id.button_place_order);
		orderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (noq.isLoggedIn()) {
					// Reusing the launching intent carries its extras on to the next screen, with
					// storeId added or overwritten.
					Intent intent = getIntent();

					intent.setClass(CouponOrderActivity.this,
							VerifyOrderActivity.class);
					intent.putExtra("storeId", storeId);

					startActivity(intent);
				} else {
					Toast.makeText(getBaseContext(),
							"Please login to place order", Toast.LENGTH_SHORT)
							.show();

					Intent intent = getIntent();

					intent.setClass(CouponOrderActivity.this, LoginActivity.class);

					Log.d(TAG, "Not logged in. Starting LoginActivity");

					// This uses request code 0, which onActivityResult does not check; it retries
					// the order on any RESULT_OK.
					startActivityForResult(intent, 0);

				}

			}
		});
		// Returning true marks a long click on the list view itself as handled.
		lstImages.setOnLongClickListener(new View.OnLongClickListener() {
		        @Override
		        public boolean onLongClick(View view) {
		        	return true;
		        }
		});
		lstImages.setAdapter(listAdapter);

	}

	private void updateCart() {
		// NoQ supplies the total for this store, and it is narrowed to float for
		// Util.formatCurrency.
		double cartTotal = noq.getCartTotal(storeId);
		TextView orderTotal = (TextView) findViewById(R.id.order_total);
		orderTotal.setText(Util.formatCurrency((float)cartTotal));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Clicking the order button again repeats the login check, so after a successful login
			// the flow moves on to VerifyOrderActivity.
			findViewById(R.id.button_place_order).performClick();
		}

	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
	    switch (requestCode) {
		case REQUEST_CODE_GET_STORE:
			// The reply is cast to AppStore because that class was passed along with this request
			// code.
			store = (AppStore) responseObject;
			showLayout();
			break;
		default:
			break;
		}

	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_order, menu);
	}
	// When a context menu is selected, act on it and take appropriate action
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // info.position is the row index, and it matches the group cart index because the adapter
	    // builds its array from that cart in order.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    case R.id.remove_item:
	       ArrayList<AppProduct> cartProducts = noq.getGroupCart();
	       
	       // Removing by int index shifts every later item down by one.
	       cartProducts.remove(info.position);
	       
	       noq.setGroupCart(cartProducts);
	       // The store's cart, which the order is sent from, is registered again without the item.
	       noq.addToNewCart(storeId, cartProducts);
	       
	       // If items are left, the adapter array is rebuilt and the total redrawn; removing the
	       // last item closes the screen instead.
	       if(noq.getGroupCart().size() > 0){
	    	   this.listAdapter.loadCart(noq.getGroupCart());
	    	   this.listAdapter.notifyDataSetChanged();
	    	   updateCart();
	    	   
	    	   return true;
	       }
	       else{
	    	   this.finish();
	    	   return true;
	       }
	       
	       
	    case R.id.delete_order:
	       // Dropping the whole order removes this store's cart from NoQ and closes the screen.
	       noq.removeCart(storeId);
	       this.finish();
	       return true;
	   
	    default:
	       return false;
	    }
	}

	/**
	 * Lists the group cart read-only. Each row shows the product name, its options as coloured
	 * HTML, the price and the default size, and the add button is hidden.
	 */
	class SingleCategoryAdapter extends BaseAdapter {
		AppProduct[] products = null;
		Context ctx;

		public SingleCategoryAdapter(Context ctx) {
			this.ctx = ctx;

			if(noq.getGroupCart() != null)
				loadCart(noq.getGroupCart());
		}
		
		protected void loadCart(ArrayList<AppProduct> cart){
			// The array is rebuilt from NoQ's current group cart on each call, so it matches
			// whatever that list holds now.
			products = noq.getGroupCart().toArray(new AppProduct[noq.getGroupCart().size()]);
		}

		public int getCount() {
			return products == null ? 0 : products.length;
		}

		public AppProduct getItem(int i) {
			return products[i];
		}

		public long getItemId(int i) {
			return products[i].getId();
		}

		public View getView(int position, View convertView, ViewGroup viewGroup) {
			AppProduct product = getItem(position);
			ViewHolder holder;

			// A new row is inflated and its child views are cached in a ViewHolder tag; a recycled
			// row reuses that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_store_products, null);

				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView.findViewById(R.id.image_product);

				holder.txtTitle = (TextView) convertView.findViewById(R.id.text_product_title);
				holder.txtTitle.setTypeface(generalFont);
				// OR-ing in SUBPIXEL_TEXT_FLAG keeps the existing paint flags and adds subpixel
				// text positioning.
				holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtDescription = (TextView) convertView.findViewById(R.id.text_product_description);
				holder.txtDescription.setTypeface(generalFont);
				holder.txtDescription.setPaintFlags(holder.txtDescription.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtProductPrice = (TextView) convertView.findViewById(R.id.text_product_price);
				holder.txtProductPrice.setTypeface(generalFont);
				holder.txtProductPrice.setPaintFlags(holder.txtProductPrice.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtProductSize = (TextView) convertView.findViewById(R.id.text_product_size);
				holder.txtProductSize.setTypeface(generalFont);
				holder.txtProductSize.setPaintFlags(holder.txtProductSize.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				holder.btnAdd = (TextView) convertView.findViewById(R.id.button_product_add);
				holder.btnAdd.setTypeface(generalFont);
				holder.btnAdd.setPaintFlags(holder.btnAdd.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				
				convertView.findViewById(R.id.list_item_pointer).setVisibility(View.GONE);
				
				convertView.setTag(holder);

				((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtTitle.setText(product.getName());
			
			
			//Setup additions / removals
			String description = product.getDescription();
				
			// Example: "Latte" with Vanilla and Caramel selected becomes "Latte<br /><font
			// color='green'><strong>Add: </strong>Vanilla,Caramel," after the loop, and the block
			// below cuts the trailing comma and closes the font tag.
			boolean first = true;
			for (int i = 0; i < product.getOptionalExtras().length; i++) {
				if (product.getOptionalExtras()[i].isSelected()) {
					
					if (first) {
						description += "<br /><font color='green'>" + "<strong>" + "Add: " + "</strong>";
						first = false;
					}
					
					description += product.getOptionalExtras()[i].getName() + ",";
				}
			}
			if (!first) { // Additions are shown
				description = description.substring(0, description.length() - 1);
				description += "</font>";
			}
			
			
			// Removed ingredients follow the same pattern, in red under a "Remove: " heading.
			first = true;
			holder.txtDescription.append("\n" + "Removed: ");
			for (int i = 0; i < product.getRemovableIngredients().length; i++) {
					
					if (product.getRemovableIngredients()[i].isRemoved()) {
						if (first) {
							description += "<br /><font color='red'>" + "<strong>" + "Remove: " + "</strong>";
							first = false;
						}
						
						description += product.getRemovableIngredients()[i].getName() + ",";
					}
			}
			if (!first) {
				description = description.substring(0, description.length() - 1);
				description += "</font>";
			}
			
			// The built string is parsed as HTML, so the tags become colour and bold spans.
			holder.txtDescription.setText(Html.fromHtml(description));


			float totalProductPriceIncludingAdditionals;
			// A free product shows 0. Otherwise the default size's price is added to the selected
			// extras, so a size at 4.00 with extras at 0.50 and 0.70 gives 5.20.
			if (product.isMakeItFree()) {
				totalProductPriceIncludingAdditionals = 0;
			} else {
				totalProductPriceIncludingAdditionals = Util.getDefaultSize(product.getSizes()).getPrice();
				for (int i = 0; i < product.getOptionalExtras().length; i++) {
					if (product.getOptionalExtras()[i].isSelected()) {
						
						totalProductPriceIncludingAdditionals += product
								.getOptionalExtras()[i].getPrice();
					}
				}
			}

			holder.txtProductPrice.setText(Util.formatCurrency(totalProductPriceIncludingAdditionals));

			// If no size is marked default, the size text stays empty rather than keep whatever the
			// recycled row showed before.
			holder.txtProductSize.setText("");
			// When several sizes are marked default, the last one's name is shown.
			for (AppSize s : product.getSizes()) {
				if (s.isIsDefault()) {
					holder.txtProductSize.setText(s.getName());
				}
			}

			holder.btnAdd.setVisibility(View.GONE);

			//만약 이미지뷰에 사용할 이미지 URL이 있다면
			String imageUrl = product.getThumbnailUrl();
			// 이미지 로딩을 위해 ImageLoader 클래스의 이미지 로딩 작업을 호출한다.
			if (imageUrl != null) {

				imageLoader.DisplayImage(imageUrl, ctx, holder.imageView);
			}

			return convertView;
		}

	}

	/**
	 * Holds a row's child views so that a recycled row does not repeat findViewById.
	 */
	private static class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView txtDescription;
		TextView txtProductPrice;
		TextView txtProductSize;
		TextView btnAdd;
	}
}
