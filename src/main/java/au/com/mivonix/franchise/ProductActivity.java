/*
 * Shows one product of a store, lets the user pick a size, optional extras and ingredients to
 * remove, and adds the product to that store's cart held by the NoQ application object. onCreate
 * reads productId, storeId and categoryName from the intent extras and looks the product up in
 * NoQ. For specials it either indexes the cached recommended products or fetches them with
 * AsyncJsonGetTask, whose result comes back through onBackgroundTaskCompleted. Both paths end in
 * showProduct, which fills the views and adds one numbered step row for the sizes and for each
 * extras or ingredients group. Spinner listeners change flags on the product's own objects, and
 * the price and order notes are recomputed from those flags.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppRemovableIngredient;
import au.com.mivonix.franchise.webservices.objects.AppSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductActivity extends NoQMenu {

	/**
	 * Stays -1 only when the intent has no extras at all; bundle.getInt returns 0 when the key is
	 * missing from a bundle that exists.
	 */
	private int productId = -1;

	private int storeId =-1;
	private NoQ noq;
	Bundle bundle;
	AppProduct product;
	
    private String categoryName;

    /**
     * Passed to AsyncJsonGetTask and matched again in onBackgroundTaskCompleted to tell which
     * request finished.
     */
    private static final int REQUEST_CODE_GET_RECOMMENDED_PRODUCTS = 1;

	private static final String TAG = "ProductActivity";
	
	/**
	 * selectingSize is true only between a tap on the Sizes label and the next size selection, so
	 * selection events fired while the spinner is being set up do not change the product's default
	 * size.
	 */
	private boolean selectingSize = false;
    private boolean selectingExtras = false;
    private boolean selectingRemovables = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "ProductActivity Created");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_product);
		// The application object is cast to NoQ, which supplies the products, the per-store carts
		// and the cart totals used on this screen.
		noq = (NoQ) getApplicationContext();
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Product");

		if (getIntent().getExtras() != null) {
			bundle = getIntent().getExtras();
			productId = bundle.getInt("productId");
			storeId = bundle.getInt("storeId");
			categoryName = bundle.getString("categoryName");
		}
        // On the specials path "specialsNum" is an index into the store's recommended products,
        // not a product id. When none are cached, a request is started and onCreate returns;
        // showProduct then runs later from onBackgroundTaskCompleted.
        if(categoryName.equals("Specials") && getIntent().hasExtra("specialsNum")) {
            AppProduct[] hotProducts = noq.getRecommendedProducts(storeId);
            if(hotProducts == null) {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                param.add(new BasicNameValuePair("storeId",
                        storeId + ""));
                new AsyncJsonGetTask(this, REQUEST_CODE_GET_RECOMMENDED_PRODUCTS).execute(
                        "GetRecommendedProducts", param,
                        AppProduct[].class);
                return;
            } else {
                product = hotProducts[getIntent().getIntExtra("specialsNum",0)];
                showProduct();
                return;
            }
        }

		// Every other category is looked up by store, category and id; if nothing matches, the
		// screen closes without showing anything.
		product = noq.getProductById(storeId,categoryName,productId);
		if (product == null) {
			finish();// couldnt find the product for some reason
			return;
		} else {
			showProduct();
		}
	}

	/**
	 * Must run only after product is set. It fills the static views, wires the add and cart
	 * buttons, and then builds the step rows, so any later call would add the rows again.
	 */
	private void showProduct() {
		final ImageView productImage = (ImageView) findViewById(R.id.productImage);

		// The main image is downloaded off the main thread and set on the view in onPostExecute,
		// which runs on the main thread.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return Util.bitmapFromUrl(product.getMainImageUrl());
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				productImage.setImageBitmap(result);
			}
		}.execute();
		
		showProductPrice();
		
		
		TextView productName = (TextView) findViewById(R.id.product_name);
		productName.setText(product.getName());
		productName.setPaintFlags(productName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		productName.setTypeface(Typeface.createFromAsset(this.getAssets(), "HelveticaNeueDeskUI.ttc"));

		TextView productSize = (TextView) findViewById(R.id.product_size);
		// The label shows whichever size Util.getDefaultSize picks; the size spinner listener
		// changes it when another size is chosen.
		productSize.setText(Util.getDefaultSize(product.getSizes()).getName());
		setFont(productSize, "HelveticaNeueDeskUI.ttc");

		TextView productDescription = (TextView) findViewById(R.id.product_description);
		productDescription.setText(product.getDescription());
		// Shows or hides the cart button from the cart's current contents before anything is added
		// on this screen.
		updateCart();

		Button add = (Button) findViewById(R.id.button_add_product);
        final EditText editText = (EditText)findViewById(R.id.order_notes_field);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The notes are set before the item goes into the cart, since the cart keeps a
				// copy of the product as it is at that moment.
                product.setOrderNotes(editText.getText().toString());
				noq.addToCart(storeId,product);
				// Refreshes the count and total right after the add, before the shake, vibration
				// and sound give feedback.
				updateCart();

				Animation myAnim = AnimationUtils.loadAnimation(ProductActivity.this,
						R.anim.shake);//shake cart button when item added

				findViewById(R.id.cart_total).startAnimation(myAnim);
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(NoQ.VIBRATE_DURATION);
				playSound();
			}
		});

		// Opens OrderActivity for the same store, passing storeId so it shows this store's cart.
		findViewById(R.id.cart_total).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// go to the order
						Intent intent = new Intent();
						intent.setClass(ProductActivity.this,
								OrderActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("storeId", storeId);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
		
		// Numbers the step labels across all rows, post-incremented so the first row shown is Step
		// 1. For example, a product with two sizes and one extras group shows "Step 1" for Sizes
		// and "Step 2, add: " for the extras.
		int groupsShown = 1;
		final LinearLayout groupsLayout = (LinearLayout)findViewById(R.id.product_groups);
		// The size row is added only when there is more than one size; a single size is already
		// shown in the product_size label.
		if(product.getSizes() != null && product.getSizes().length>1) {
			
			View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
			TextView stepView = (TextView) groupLayout.findViewById(R.id.textview_product_group_step);
			setFont(stepView, "HelveticaNeueDeskUI.ttc");

			final TextView groupName = (TextView)groupLayout.findViewById(R.id.textview_product_group_name);
			groupName.setText("Sizes");
			groupName.setTextSize(12);
			setFont(groupName, "HelveticaNeueDeskUI.ttc");
			
			TextView SizeStepOne = (TextView)
					groupLayout.findViewById(R.id.textview_product_group_step);
			SizeStepOne.setText("Step "+groupsShown++);
			setFont(SizeStepOne, "HelveticaNeueDeskUI.ttc");
			
			final Spinner sizeSpinner = (Spinner)
					groupLayout.findViewById(R.id.product_size_spin);
			
			
			groupsLayout.addView(groupLayout);
			
			final ArrayAdapter<AppSize> adapter = new ArrayAdapter<AppSize>(this, android.R.layout.simple_spinner_item, product.getSizes());
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		    sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Clears isDefault on every size and sets it on the chosen one, so
					// getDefaultSize, the size label and showProductPrice all use it. Picking
					// position 2 makes sizes[2] the default and the price is then taken from it.
					if (selectingSize) {
						for(AppSize s : product.getSizes()) {
							s.setIsDefault(false);
						}
						productSize.setText(product.getSizes()[position].getName());
						product.getSizes()[position].setIsDefault(true);
						selectingSize = false;
						showProductPrice();
					}
					
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					Log.i(TAG,"Nothing was selected");
				}
			});
		    // The adapter is set before the selection, and setSelection puts the current default
		    // size in the spinner. Both run while selectingSize is false, so the listener ignores
		    // the events they cause.
		    sizeSpinner.setAdapter(adapter);
		    sizeSpinner.setSelection(Util.getDefaultSizePosition(product.getSizes()));//Set default spinner item
		    groupName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectingSize = true;
					// Tapping the group label opens the spinner's dropdown as if the spinner
					// itself were tapped.
					sizeSpinner.performClick();
				}
		    	
		    });
		}
		
		if(product.getOptionalExtras() != null && product.getOptionalExtras().length>0) {
			
			// Each entry of the map becomes its own row, so the row order follows HashMap
			// iteration and not the order of the extras on the product.
			Map<String, AppOptionalExtra[]> productGroups = getProductGroups(product.getOptionalExtras());
			
			for(final Map.Entry<String, AppOptionalExtra[]> productGroup : productGroups.entrySet()) {
				
				final boolean isSingle = false;
				
				View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
				TextView stepView = (TextView) groupLayout.findViewById(R.id.textview_product_group_step);
				stepView.setText("Step "+groupsShown++ + ", add: ");
				setFont(stepView, "HelveticaNeueDeskUI.ttc");
				
				final TextView groupName = (TextView)groupLayout.findViewById(R.id.textview_product_group_name);
				groupName.setText(productGroup.getKey());
				groupName.setTextSize(12);
				setFont(groupName, "HelveticaNeueDeskUI.ttc");
				
				Spinner spinner = (MultiSpinner) 
						groupLayout.findViewById(R.id.product_multispinner);
				
				List<String> items = new ArrayList<String>();
				// Starts each checkbox from the extra's current isSelected flag. Index i in this
				// array matches index i in the group array, which the listener below relies on.
				boolean[] selected = new boolean[productGroup.getValue().length];
				for(int i = 0; i<productGroup.getValue().length; i++) {
					items.add(productGroup.getValue()[i].getName()+ " - " + Util.formatCurrency(productGroup.getValue()[i].getPrice()));
					if(productGroup.getValue()[i].isSelected()) {
						selected[i] = true;
					}else {
						selected[i] = false;
					}
				}
				((MultiSpinner)spinner).setItems(items, selected, "AHHH", new MultiSpinner.MultiSpinnerListener() {
					@Override
					public void onItemsSelected(boolean[] selected) {
						for(int i = 0; i<selected.length; i++) {
							if(selected[i]) {
								productGroup.getValue()[i].setSelected(true);
							}else {
								productGroup.getValue()[i].setSelected(false);
							}
						}				
					}

				});
				
				groupsLayout.addView(groupLayout);
				// The row is added to the layout before setSpinner attaches the adapter, the price
				// and notes listener and the label tap handler.
				setSpinner(spinner, productGroup.getValue(), groupName, isSingle);
				
			}
			
		}

		// Built the same way as the extras rows, except that the items show names without prices
		// and the checkboxes map to each ingredient's removed flag.
		if(product.getRemovableIngredients() != null && product.getRemovableIngredients().length>0) {
			
			Map<String, AppRemovableIngredient[]> productGroups = getProductGroups(product.getRemovableIngredients());
			for(final Map.Entry<String, AppRemovableIngredient[]> productGroup : productGroups.entrySet()) {
				final boolean isSingle = false;
				
				View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
				TextView stepView = (TextView) groupLayout.findViewById(R.id.textview_product_group_step);
				stepView.setText("Step "+groupsShown++ + ", remove: ");
				setFont(stepView, "HelveticaNeueDeskUI.ttc");
				
				final TextView groupName = (TextView)groupLayout.findViewById(R.id.textview_product_group_name);
				groupName.setText(productGroup.getKey());
				groupName.setTextSize(12);
				setFont(groupName, "HelveticaNeueDeskUI.ttc");
				
				Spinner spinner = (MultiSpinner) 
						groupLayout.findViewById(R.id.product_multispinner);
				
				List<String> items = new ArrayList<String>();
				boolean[] removed = new boolean[productGroup.getValue().length];
				for(int i = 0; i<productGroup.getValue().length; i++) {
					items.add(productGroup.getValue()[i].getName());
					if(productGroup.getValue()[i].isRemoved()) {
						removed[i] = true;
					}else {
						removed[i] = false;
					}
				}
				((MultiSpinner)spinner).setItems(items, removed, "AHHH", new MultiSpinner.MultiSpinnerListener() {
					@Override
					public void onItemsSelected(boolean[] selected) {
						for(int i = 0; i<selected.length; i++) {
							if(selected[i]) {
								productGroup.getValue()[i].setRemoved(true);
							}else {
								productGroup.getValue()[i].setRemoved(false);
							}
						}				
					}
					
				});
				
				groupsLayout.addView(groupLayout);
				setSpinner(spinner, productGroup.getValue(), groupName, isSingle);
				
			}
			
		}
		
	}
	
	/**
	 * Wraps the group's extras in a dropdown adapter, installs a listener that recomputes the
	 * price and rebuilds the notes, and makes the group label open the spinner. For example, with
	 * extra "Cheese" selected and ingredient "Onion" removed, the notes become "+ Cheese\n-
	 * Onion\n".
	 */
	private void setSpinner(final Spinner spinner, final AppOptionalExtra[] value, final TextView groupName, final boolean multiselect) {
		
		ArrayAdapter<AppOptionalExtra> adapter = new ArrayAdapter<AppOptionalExtra>(this, android.R.layout.simple_spinner_item, value);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The notes are rebuilt from the whole product, not just this group, so every
				// earlier selection is listed again and any typed notes are overwritten. Either
				// array may be null.
				showProductPrice();
                String orderNotesString = "";
                for(int i=0; product.getOptionalExtras() != null && i<product.getOptionalExtras().length; i++)
                {
                    if(product.getOptionalExtras()[i].isSelected())
                    {
                        orderNotesString += "+ " + product.getOptionalExtras()[i].getName() + "\n";
                    }
                }
                for(int i=0; product.getRemovableIngredients() != null && i<product.getRemovableIngredients().length; i++)
                {
                    if(product.getRemovableIngredients()[i].isRemoved())
                    {
                        orderNotesString += "- " + product.getRemovableIngredients()[i].getName() + "\n";
                    }
                }
                final EditText selectedExtras = (EditText)findViewById(R.id.order_notes_field);
                selectedExtras.setText(orderNotesString);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	    spinner.setAdapter(adapter);
	    groupName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectingExtras = true;
				spinner.performClick();
			}
	    	
	    });
		
	}
	
	/**
	 * Works like the extras version; only the adapter's item type and the flag set on a label tap
	 * differ.
	 */
	private void setSpinner(final Spinner spinner, final AppRemovableIngredient[] value, final TextView groupName, final boolean multiselect) {
		
		ArrayAdapter<AppRemovableIngredient> adapter = new ArrayAdapter<AppRemovableIngredient>(this, android.R.layout.simple_spinner_item, value);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The price counts only extras, so removing an ingredient never changes it.
				showProductPrice();
                String orderNotesString = "";
                for(int i=0; product.getOptionalExtras() != null && i<product.getOptionalExtras().length; i++)
                {
                    if(product.getOptionalExtras()[i].isSelected())
                    {
                        orderNotesString += "+ " + product.getOptionalExtras()[i].getName() + "\n";
                    }
                }
                for(int i=0; product.getRemovableIngredients() != null && i<product.getRemovableIngredients().length; i++)
                {
                    if(product.getRemovableIngredients()[i].isRemoved())
                    {
                        orderNotesString += "- " + product.getRemovableIngredients()[i].getName() + "\n";
                    }
                }
                final EditText selectedExtras = (EditText)findViewById(R.id.order_notes_field);
                selectedExtras.setText(orderNotesString);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	    spinner.setAdapter(adapter);
	    groupName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectingRemovables = true;
				spinner.performClick();
			}
	    	
	    });
		
	}
	
	/**
	 * Groups the extras by group name, putting those with a null name under "Customize", and keeps
	 * input order within each group. Extras A in "Sauce", B with no group and C in "Sauce" give
	 * {"Sauce": [A, C], "Customize": [B]}. The arrays hold the same objects, not copies.
	 */
	private Map<String, AppOptionalExtra[]> getProductGroups(AppOptionalExtra[] optionalExtras) {
		
		Map<String, ArrayList<AppOptionalExtra>> productGroups = new HashMap<String, ArrayList<AppOptionalExtra>>();
		for(AppOptionalExtra optionalExtra : optionalExtras) {
			if(optionalExtra.getGroupName() != null) {
				if(!productGroups.containsKey(optionalExtra.getGroupName())) {
					productGroups.put(optionalExtra.getGroupName(), new ArrayList<AppOptionalExtra>());
				}
				productGroups.get(optionalExtra.getGroupName()).add(optionalExtra);
			} else {
				if(!productGroups.containsKey("Customize")) {
					productGroups.put("Customize", new ArrayList<AppOptionalExtra>());
				}
				productGroups.get("Customize").add(optionalExtra);
			}
		}
		// Turns each list into a right-sized array, the form the adapters and setSpinner take.
		Map<String, AppOptionalExtra[]> productGroupsWithArray = new HashMap<String, AppOptionalExtra[]>();
		for(Map.Entry<String, ArrayList<AppOptionalExtra>> productGroup : productGroups.entrySet()) {
			ArrayList<AppOptionalExtra> value = productGroup.getValue();
			productGroupsWithArray.put(productGroup.getKey(), value.toArray(new AppOptionalExtra[value.size()])); 
		}
		return productGroupsWithArray;
	}
	
	/**
	 * Same grouping as for extras, with a null group name again falling under "Customize".
	 */
	private Map<String, AppRemovableIngredient[]> getProductGroups(AppRemovableIngredient[] removableIngredients) {
		
		Map<String, ArrayList<AppRemovableIngredient>> productGroups = new HashMap<String, ArrayList<AppRemovableIngredient>>();
		for(AppRemovableIngredient removableIngredient : removableIngredients) {
			if(removableIngredient.getGroupName() != null) {
				if(!productGroups.containsKey(removableIngredient.getGroupName())) {
					productGroups.put(removableIngredient.getGroupName(), new ArrayList<AppRemovableIngredient>());
				}
				productGroups.get(removableIngredient.getGroupName()).add(removableIngredient);
			} else {
				if(!productGroups.containsKey("Customize")) {
					productGroups.put("Customize", new ArrayList<AppRemovableIngredient>());
				}
				productGroups.get("Customize").add(removableIngredient);
			}
		}
		Map<String, AppRemovableIngredient[]> productGroupsWithArray = new HashMap<String, AppRemovableIngredient[]>();
		for(Map.Entry<String, ArrayList<AppRemovableIngredient>> productGroup : productGroups.entrySet()) {
			ArrayList<AppRemovableIngredient> value = productGroup.getValue();
			productGroupsWithArray.put(productGroup.getKey(), value.toArray(new AppRemovableIngredient[value.size()])); 
		}
		return productGroupsWithArray;
	}

	/**
	 * Price is the default size's price plus the price of each selected extra; removed ingredients
	 * do not lower it. A 4.50 size with selected extras of 0.50 and 1.00 shows 6.00 as formatted
	 * by Util.formatCurrency.
	 */
	private void showProductPrice() {
		
		TextView productPrice = (TextView) findViewById(R.id.product_price);
		setFont(productPrice, "HelveticaNeueDeskUI.ttc");
		
		// Sums in float, the type returned by getPrice here.
		float totalProductPriceIncludingAdditionals = Util.getDefaultSize(product.getSizes()).getPrice();
		for(int i = 0; product.getOptionalExtras() != null && i<product.getOptionalExtras().length; i++) {
			if(product.getOptionalExtras()[i].isSelected()){
				totalProductPriceIncludingAdditionals += product.getOptionalExtras()[i].getPrice();
			}
		}
		
		productPrice.setText(Util.formatCurrency(totalProductPriceIncludingAdditionals));
		
	}

	/**
	 * Hides the cart button when the store's cart is null or empty; otherwise shows the item count
	 * and total, with "item" for exactly one. Three items totalling 12.5 show "3 items" over the
	 * formatted total.
	 */
	private void updateCart() {
		Button cart = (Button) findViewById(R.id.cart_total);
		if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0) {
			cart.setVisibility(Button.INVISIBLE);
			return;
		}
		
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		// The header text is cut with an ellipsis at its end only once the cart button is visible.
		viewDescription.setEllipsize(TextUtils.TruncateAt.END);
		
		cart.setVisibility(Button.VISIBLE);

		if (noq.getCart(storeId).size() == 1) {
			cart.setText(noq.getCart(storeId).size()
					+ " item\n"
					+ Util.formatCurrency((float) noq.getCartTotal(storeId)));
		} else {
			cart.setText(noq.getCart(storeId).size()
					+ " items\n"
					+ Util.formatCurrency((float) noq.getCartTotal(storeId)));
		}
	}

	/**
	 * Plays the default notification sound once on the alarm stream as feedback for an add.
	 */
	public void playSound() {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();
		// The player is released when the sound ends, or at once when it does not play.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		try {
			mMediaPlayer.setDataSource(this, notification);
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The sound plays only when the alarm stream volume is not zero and the ringer is in
			// normal mode.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				// Only play sound if volume is up
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
						&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
					// Only play sound if ringer is in NORMAL mode
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
			}
			// The completion listener fires only after playback, so a player that was never
			// started is released here instead.
			if (!mMediaPlayer.isPlaying())
				mMediaPlayer.release();
		} catch (Exception e) {
			// Any failure while setting up or starting playback releases the player and logs the
			// error rather than stopping the add.
			mMediaPlayer.release();
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The cart is shared through NoQ, so the button is refreshed each time this screen comes
		// back to the front.
		updateCart();
	}

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
        switch (requestCode) {
            case REQUEST_CODE_GET_RECOMMENDED_PRODUCTS:
                AppProduct[] hotProducts = (AppProduct[]) responseObject;
                product = hotProducts[getIntent().getIntExtra("specialsNum",0)];
                showProduct();
                break;
        }
    }


}
