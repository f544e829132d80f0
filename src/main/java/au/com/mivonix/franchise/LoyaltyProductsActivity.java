/*
 * Shows the products of one loyalty group for a store and lets the user add them to that store's
 * cart, either paid or as a free redemption. onCreate reads storeId from the intent, wires the
 * back, cart and row-click navigation, and asks the server for the store's products through
 * AsyncJsonGetTask. onBackgroundTaskCompleted caches the full product array, keeps only products
 * whose group matches the intent's loyaltyId, and gives them to the adapter with the member's
 * loyalty group at loyaltyIndex. Every add goes into the application-wide NoQ cart and then runs
 * onAddToCart for cart refresh and feedback.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMemberLoyaltyGroup;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyProductsActivity extends NoQMenu {

	private static final String TAG = "LoyaltyProductsActivity";

	/**
	 * Stays 0 when the intent has no extras; it keys the cart lookups, the product request, the
	 * cache entry and the extras passed on.
	 */
	private int storeId;
	NoQ noq;
	AppStore store;
	ListView lstImages;

	SingleCategoryAdapter listAdapter;
	Button cart;

	/**
	 * listAdapter is created in onCreate, which always runs before onResume. Re-binding here makes
	 * rows and the cart button reflect cart changes made while another screen was on top.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		listAdapter.notifyDataSetChanged();
		
		updateCart();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);

		// NoQ application state
		noq = ((NoQ) getApplicationContext());

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// storeId has not been read from the intent yet, so this pass looks up the cart for 0;
		// onResume runs updateCart again once the real id is set.
		updateCart();

		if (getIntent().getExtras() != null) {
			storeId = getIntent().getIntExtra("storeId", 0);
		}
		
		store = noq.getStoreById(storeId);
		
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Loyalty");

		cart = (Button) findViewById(R.id.cart_total);
		cart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoyaltyProductsActivity.this, OrderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("storeId", storeId);
				intent.putExtras(bundle);

				startActivity(intent);
			}

		});

		

		lstImages = (ListView) findViewById(R.id.list_view_products);

		listAdapter = new SingleCategoryAdapter(this);

		lstImages.setAdapter(listAdapter);

		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// id is getItemId's value, the product id, narrowed to int for ProductActivity.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(LoyaltyProductsActivity.this, ProductActivity.class);
				bundle.putInt("productId", (int) id);
				bundle.putInt("storeId", storeId);
				bundle.putString("categoryName", "Loyalty");
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});

		// Get products from server
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The request asks for at most 100 products from index 0, with category sent as the text
		// "null". Loyalty filtering happens only on the response, so products past the first 100
		// never appear.
		params.add(new BasicNameValuePair("storeId", storeId + ""));
		params.add(new BasicNameValuePair("category", "null"));
		params.add(new BasicNameValuePair("startIndex", "0"));
		params.add(new BasicNameValuePair("maxCount", "100"));

		AsyncJsonGetTask getProductsTask = new AsyncJsonGetTask(this);
		getProductsTask.execute("GetStoreProducts", params, AppProduct[].class);
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object productsArrayObject) {
		// The cast matches the AppProduct[].class passed to execute; a null result would fail at
		// productsResult.length below.
		AppProduct[] productsResult = (AppProduct[]) productsArrayObject;
		List<AppProduct> loyaltyProducts = new ArrayList<AppProduct>();
		// loyaltyId picks products and loyaltyIndex picks the member's group from getGroups();
		// both default to 0, and the list only makes sense when they name the same group.
		int loyaltyGroupId = getIntent().getIntExtra("loyaltyId", 0);
		int loyaltyGroupIndex = getIntent().getIntExtra("loyaltyIndex", 0);
		
		// Store category products in the cache for future use
		noq.setProductsByStoreIdAndCategory(storeId, "Loyalty", productsResult);
		
		// Original order is kept, e.g. group ids 3, 5, 3 with loyaltyId 3 give two rows, the first
		// and third products.
		for (int i = 0; i < productsResult.length; i++) {
			if (productsResult[i].getLoyaltyGroupId() == loyaltyGroupId) {
				loyaltyProducts.add(productsResult[i]);
			}
		}
		
		// This needs an authenticated response with a member and loyalty data, and loyaltyIndex
		// within getGroups(); otherwise this line throws, e.g. index 2 on a two-group array.
		listAdapter.setProducts(loyaltyProducts.toArray(new AppProduct[loyaltyProducts.size()]), noq.getAuthenticateUserResponse().getMember().getAppMemberLoyalty().getGroups()[loyaltyGroupIndex]);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides the button when the store's cart is null or empty. Otherwise it shows the count and
	 * total, with "item" only for exactly one, e.g. three entries give "3 items" above the
	 * formatted total.
	 */
	private void updateCart() {
		Button cart = (Button) findViewById(R.id.cart_total);
		if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0) {
			cart.setVisibility(View.INVISIBLE);
		} else {

			TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
			viewDescription.setEllipsize(TextUtils.TruncateAt.END);
			
			cart.setVisibility(View.VISIBLE);
			if (noq.getCart(storeId).size() == 1) {
				cart.setText(noq.getCart(storeId).size() + " item\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			} else {
				cart.setText(noq.getCart(storeId).size() + " items\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			}
		}
	}
	
	/**
	 * Each call builds its own MediaPlayer, so every path below must release it: on completion,
	 * when muted, or on error.
	 */
	public void playSound() {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, soundUri);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Sound plays only when the alarm stream has volume and the ringer is neither silent
			// nor vibrate; otherwise the player is released unstarted. A played one is released
			// when it completes.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
					&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} else {
				mMediaPlayer.release();
			}
		} catch (Exception e) {
			// Any failure in setDataSource, prepare or start lands here, and the player is freed
			// before logging.
			mMediaPlayer.release();
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}

	/**
	 * The cart is refreshed before the shake so the moving button already shows the new count and
	 * total.
	 */
	private void onAddToCart() {
		updateCart();

		// shake the button
		Animation shake = AnimationUtils.loadAnimation(LoyaltyProductsActivity.this,
				R.anim.shake);
		findViewById(R.id.cart_total).startAnimation(shake);

		// vibrate
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(NoQ.VIBRATE_DURATION);

		// play a sound
		playSound();
	}

	/**
	 * Lists the products of one loyalty group; starts empty until setProducts supplies both the
	 * products and the group used for redemption checks.
	 */
	class SingleCategoryAdapter extends BaseAdapter {

		Context ctx;

		/**
		 * An empty array makes getCount return 0 until setProducts supplies data.
		 */
		AppProduct[] products = new AppProduct[0];
		/**
		 * This initializer reads the outer noq, so the adapter must be built after onCreate
		 * assigns noq, as it is.
		 */
		ImageLoader imageLoader = noq.getImageLoader();
		int listItemToLoad = R.layout.list_item_store_products;
		private AppMemberLoyaltyGroup loyaltyGroup;

		public SingleCategoryAdapter(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Stores the given array as is; callers must call notifyDataSetChanged afterwards for the
		 * list to redraw.
		 */
		public void setProducts(AppProduct[] products, AppMemberLoyaltyGroup loyaltyGroup) {
			this.products = products;
			this.loyaltyGroup = loyaltyGroup;
		}

		@Override
		public int getCount() {
			return products.length;
		}

		@Override
		public AppProduct getItem(int i) {
			return products[i];
		}

		@Override
		public long getItemId(int i) {
			// The row click sends this id on as productId.
			return products[i].getId();
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {

			final AppProduct product = getItem(i);

			// Recycled rows keep their old contents, which is why each field below is set or
			// cleared on every bind.
			if (view == null) {
				view = LayoutInflater.from(ctx).inflate(listItemToLoad, null);
			}

			// Don't allow child views to have focus to avoid click functionality problems
			// Blocking descendant focus keeps the Add button from stealing row clicks from the
			// list.
			((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			ImageView picture = (ImageView) view.findViewById(R.id.image_product);

			TextView title = (TextView) view.findViewById(R.id.text_product_title);
			title.setText(product.getName());

			TextView description = (TextView) view.findViewById(R.id.text_product_description);
			view.findViewById(R.id.list_item_pointer).setVisibility(View.VISIBLE);
			String descr = product.getDescription();
			// A null description empties the row, which may show another product's before.
			if (descr != null) {
				description.setText(Html.fromHtml(descr));
			} else {
				description.setText("");
			}

			TextView price = (TextView) view.findViewById(R.id.text_product_price);
			price.setText(Util.formatCurrency(Util.getDefaultSize(product.getSizes()).getPrice()));

			TextView textSize = (TextView) view.findViewById(R.id.text_product_size);
			// Cleared first, then set to the name of each default size, so with several defaults
			// the last wins and with none it stays empty.
			textSize.setText("");
			for (AppSize s : product.getSizes()) {
				if (s.isIsDefault()) {
					textSize.setText(s.getName());
				}
			}

			Button add = (Button) view.findViewById(R.id.button_product_add);
			// The listener is replaced on each bind, so a recycled row's button acts on the
			// product now shown.
			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Is a member and has redemptions available
					if (noq.isLoggedIn() && loyaltyGroup.redemptionsAvailable > 0) {
						// Show redeem dialog

						final Dialog dialog = new Dialog(LoyaltyProductsActivity.this, android.R.style.Theme_Dialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

						dialog.setContentView(R.layout.alert_payment_method);
						dialog.setCancelable(true);

						ImageView cancel = (ImageView) dialog.findViewById(R.id.image_dialog_payment_cancel);
						cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});

						ImageView payment = (ImageView) dialog.findViewById(R.id.image_dialog_payment_payment);
						payment.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								dialog.dismiss();
								// Each path sets the flag before addToCart because the same
								// product object may earlier have been marked free.
								product.setMakeItFree(false);
								noq.addToCart(storeId, product);
								onAddToCart();
								
							}
						});

						ImageView redeem = (ImageView) dialog.findViewById(R.id.image_dialog_payment_redeem);
						redeem.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								dialog.dismiss();
								product.setMakeItFree(true);
								// With redemptionsAvailable at 1, a redeem drops it to 0, so the
								// next Add in any row skips the dialog and adds the product paid.
								loyaltyGroup.redemptionsAvailable--;
								noq.addToCart(storeId, product);
								onAddToCart();
								
							}
						});

						dialog.show();

					} else {
						product.setMakeItFree(false);
						noq.addToCart(storeId, product);

						onAddToCart();
					}
				}
			});

			String url = product.getThumbnailUrl();
			// Without a thumbnail URL the ImageView is left as it is.
			if (url != null) {
				imageLoader.DisplayImage(url, ctx, picture);
			}

			return view;
		}

	}

}
