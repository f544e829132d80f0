/*
 * Lists the products of one store category, or the store's recommended products when the category
 * is "Specials", and lets the user add them to that store's cart. onCreate reads storeId and
 * categoryName from the intent extras and fills the adapter from data cached in the NoQ
 * application object. When nothing is cached it starts an AsyncJsonGetTask, and
 * onBackgroundTaskCompleted caches the result and hands it to the adapter. Each row's add button
 * adds to the cart and calls updateCart, which redraws the cart button; onResume does the same so
 * changes made on other screens show up.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class StoreProductsActivity extends NoQMenu {
	
	private final static String TAG = "StoresActivityCategoriesProducts";
	/**
	 * Tags the recommended-products request so onBackgroundTaskCompleted can tell it apart from
	 * the category request, which passes no request code.
	 */
	private static final int REQUEST_CODE_SPECIALS = 2;
	Bundle bundle;
	private int storeId;
	private String categoryName;

	ListView lstImages;
	Button cart;
	
	Typeface generalFont;
	
	AppStore store;
	NoQ noq;
	SingleCategoryAdapter listAdapter;
	/**
	 * Set from categoryName in onCreate; it picks the row layout in the adapter and where a row
	 * tap leads.
	 */
	private boolean specialsView = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Rows and the cart button are redrawn on every return to this screen, since the cart may
        // have changed elsewhere.
        listAdapter.notifyDataSetChanged();
        updateCart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "StoreProductsActivity created");
        // Every row's title, price and size text use this font, so it must be loaded before the
        // adapter draws any row.
        generalFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        noq = (NoQ) getApplicationContext();
        Button myBackButton = (Button) findViewById(R.id.back);
	    myBackButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 finish();	        	 
	         }
	       });
	    
	    // This call comes before storeId is read from the extras, so it checks the cart of store
	    // 0; the call in onResume then uses the real store id.
	    updateCart();
        
        // Without extras, storeId keeps its default of 0 and categoryName stays null.
        if (getIntent().getExtras() != null){
        	// Get back the category and store ID from the passed bundle
            bundle = getIntent().getExtras();
            storeId = bundle.getInt("storeId");
            categoryName = bundle.getString("categoryName");            
        }

        store = noq.getStoreById(storeId);
        TextView categoryNameTextView = (TextView) findViewById(R.id.viewDescription);
        categoryNameTextView.setText(categoryName);
        cart = (Button) findViewById(R.id.cart_total);
        
        // The cart button opens OrderActivity, passing only this store's id.
        cart.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StoreProductsActivity.this, OrderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("storeId", storeId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
        });
             
        specialsView = categoryName.equals("Specials");          

        // The adapter must be built after specialsView is set, because its field initialiser reads
        // specialsView to choose the row layout.
        listAdapter = new SingleCategoryAdapter(this);
        if(specialsView) {
        	// Get a list of recommendations
        	AppProduct[] recommendedProducts = noq.getRecommendedProducts(storeId);
        	// A null array means NoQ has no cached recommendations for this store, so they are
        	// requested; the result comes back under REQUEST_CODE_SPECIALS and is cached as
        	// recommendations.
        	if(recommendedProducts == null) {
        		List<NameValuePair> param = new ArrayList<NameValuePair>();            
        		param.add(new BasicNameValuePair("storeId", "" + storeId));
        		new AsyncJsonGetTask(this, REQUEST_CODE_SPECIALS).execute("GetRecommendedProducts", param, AppProduct[].class);
        	} else {
        		listAdapter.setProducts(recommendedProducts);
        		listAdapter.notifyDataSetChanged();
        	}
        } else if(noq.getStoreCategoriesProducts(storeId, categoryName) != null){
        	listAdapter.setProducts(noq.getStoreCategoriesProducts(storeId, categoryName));
            listAdapter.notifyDataSetChanged();
        } else {
        	// Asks for the first 100 products of the category. The category name is sent inside
        	// double quotes, so Coffee is sent as "Coffee" with the quotes included. No request
        	// code is passed, and onBackgroundTaskCompleted stores any result whose code is not
        	// REQUEST_CODE_SPECIALS as this category's products.
        	List<NameValuePair> params = new ArrayList<NameValuePair>();            

        	params.add(new BasicNameValuePair("storeId", "" + storeId));
        	params.add(new BasicNameValuePair("category", "\"" + categoryName + "\""));
        	params.add(new BasicNameValuePair("startIndex", "0"));
        	params.add(new BasicNameValuePair("maxCount", "100"));
        	new AsyncJsonGetTask(this).execute("GetStoreProducts", params, AppProduct[].class);
        }

        lstImages = (ListView) findViewById(R.id.list_view_products);
        lstImages.setAdapter(listAdapter);
        
        // Row taps open ProductActivity, except in the specials view when the intent carries
        // specialsWorkFlow set to true; then StoresTabActivity opens with the row position as
        // specialsNum. Every target gets productId, storeId and categoryName.
        lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                if(specialsView) {
                	// Return directly to the store tabs if coming from the specials workflow
                	if(getIntent().getBooleanExtra("specialsWorkFlow", false)) {
                    	intent.setClass(StoreProductsActivity.this, StoresTabActivity.class);
                    	bundle.putInt("specialsNum", position);                		
                	} else {                    
                		intent.setClass(StoreProductsActivity.this, ProductActivity.class);
                	}                    
                } else {
                	intent.setClass(StoreProductsActivity.this, ProductActivity.class);
                }
                
                // The id is the product id, because getItemId returns products[i].getId().
                bundle.putInt("productId", (int)id);            
                bundle.putInt("storeId", storeId);
                bundle.putString("categoryName", categoryName);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Shows the products array as rows; the array starts empty so getCount is 0 until setProducts is
     * called.
     */
    class SingleCategoryAdapter extends BaseAdapter {
    	  	
    	AppProduct[] products = new AppProduct[0];
    	Context ctx;
    	
    	/**
    	 * Both fields are set once, when the adapter is built: the image loader comes from NoQ,
    	 * and the row layout depends on specialsView at that moment.
    	 */
    	ImageLoader imageLoader=noq.getImageLoader(); 
    	int listItemToLoad = specialsView?R.layout.list_item_specials:R.layout.list_item_store_products;
    	
    	public SingleCategoryAdapter(Context ctx) {
    		this.ctx = ctx;
    	}

	    /**
	     * Keeps the array it is given; callers then call notifyDataSetChanged to redraw the list.
	     */
	    public void setProducts(final AppProduct[] products){
	    	this.products = products;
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
	        return products[i].getId();
	    }
	
	    @Override
	    public View getView(int position, View convertedView, ViewGroup viewGroup) {
	    	final AppProduct product = getItem(position);
	        View root;           
	    	
	        // Recycled rows are reused as they are, so every view below must be set again on each
	        // call, or it would keep the values of the product shown there before.
	        if (convertedView == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                root = vi.inflate(listItemToLoad, null);
            } else {
                root = convertedView;
            }

	        // Keep the row clickable despite the add button inside it
			((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); 
	
	        ImageView imageView = (ImageView)root.findViewById(R.id.image_product);
	        
	        TextView txtTitle = (TextView)root.findViewById(R.id.text_product_title);
	        txtTitle.setPaintFlags(txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	        txtTitle.setTypeface(generalFont);
	        txtTitle.setText(product.getName());	
	        
	        root.findViewById(R.id.list_item_pointer).setVisibility(View.VISIBLE);
	        
	        TextView txtPrice = (TextView)root.findViewById(R.id.text_product_price);
	        txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	        
	        // The price shown is that of the size Util.getDefaultSize picks from the product's
	        // sizes.
	        String priceString = Util.formatCurrency(Util.getDefaultSize(product.getSizes()).getPrice());
	       
	        txtPrice.setTypeface(generalFont);
	        txtPrice.setText(priceString);

	        TextView txtSize = (TextView)root.findViewById(R.id.text_product_size);
	        
	        txtSize.setTypeface(generalFont);
	        txtSize.setPaintFlags(txtSize.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	                
	      	// If several sizes are flagged as default the last one wins; if none is, the size text
	      	// is empty rather than a recycled row's.
	      	txtSize.setText("");
	      	for(AppSize s: product.getSizes()) {
	      		if(s.isIsDefault()) {
	      			txtSize.setText(s.getName());
	      		}	      			
	      	}
	        
	    	final Button add = (Button) root.findViewById(R.id.button_product_add);
	    	
	    	// The add button gets 20dp of padding on its left and right and 3dp on its top and
	    	// bottom, converted to pixels for the screen density.
	    	int sides = Util.dpToPixels(ctx, 20);
	    	int horizontals = Util.dpToPixels(ctx, 3);	    
	        add.setPadding(sides, horizontals, sides, horizontals);
	        
	        // The listener is set again on every bind, so it always holds the product of this row.
	        // A tap adds one of the product to the cart, redraws the cart button, shakes it,
	        // vibrates and plays the notification sound.
	        add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					noq.addToCart(storeId, product);
					updateCart();
					Animation shake = AnimationUtils.loadAnimation(StoreProductsActivity.this, R.anim.shake);
					StoreProductsActivity.this.findViewById(R.id.cart_total).startAnimation(shake);
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(NoQ.VIBRATE_DURATION);
					playSound();	
				}	        	
	        });

	        String imgUrl = product.getThumbnailUrl();
	    	        
	        // Rows without a thumbnail URL skip loading and show no image, so a recycled row does
	        // not keep an earlier product's image.
	        if(imgUrl != null)   
	        	imageLoader.DisplayImage(imgUrl, ctx, imageView);
	        else
	        	imageView.setImageDrawable(null);

	        return root;
	    }
	}
  
    /**
     * An empty result leaves the screen and shows a toast. Otherwise the products are cached in
     * NoQ, as recommendations or under this store and category depending on requestCode, so the
     * next visit needs no request; then they are shown.
     */
    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object productsArrayObject) {
    	AppProduct[] productsResult = ((AppProduct[]) productsArrayObject);
    	if(productsResult.length  < 1) {
    		onBackPressed();
    		Toast.makeText(StoreProductsActivity.this, "Category " + categoryName + " not found for this store", Toast.LENGTH_LONG).show();
    	}
    	else {
	    	if(requestCode == REQUEST_CODE_SPECIALS) {
	    		noq.addRecommendedProducts(storeId, productsResult);
	    	} else {
	    		noq.setProductsByStoreIdAndCategory(storeId, categoryName, productsResult);   		
	    	}
	    	listAdapter.setProducts(productsResult);
	    	listAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * The cart button is hidden when the store has no cart or an empty one. Otherwise it shows the
     * count and, on a second line, the total. For example, one item shows "1 item", and three
     * items show "3 items", each followed by the formatted total. The category title is also set
     * to cut off at its end while the button is visible.
     */
    private void updateCart() {
    	Button cart = (Button) findViewById(R.id.cart_total);
    	if(noq.getCart(storeId) == null|| noq.getCart(storeId).size() == 0) {
    		cart.setVisibility(View.INVISIBLE);
    	} else {
    		TextView categoryNameTextView = (TextView) findViewById(R.id.viewDescription);
    		categoryNameTextView.setEllipsize(TextUtils.TruncateAt.END);
    		cart.setVisibility(View.VISIBLE);
    		if(noq.getCart(storeId).size() == 1) {
    			cart.setText(noq.getCart(storeId).size() + " item\n" + Util.formatCurrency((float)noq.getCartTotal(storeId)));
    		} else {
    			cart.setText(noq.getCart(storeId).size() + " items\n" + Util.formatCurrency((float)noq.getCartTotal(storeId)));
    		}
    	}
    }
    
    /**
     * Plays the default notification sound once, on the alarm stream.
     */
    public void playSound() {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// A new player is created on every call, and released when the sound ends, or at once
		// when it does not play.
		MediaPlayer mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});

		try {
		    mMediaPlayer.setDataSource(this, soundUri);
		    // Only play when the alarm stream is audible and the phone isn't on vibrate or silent
		    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		    if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0 && 
		    		audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE && 
		    		audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT){
			    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			    mMediaPlayer.setLooping(false);
			    mMediaPlayer.prepare();
			    mMediaPlayer.start();
		    }
		    // When the ringer check skips playback, the player never starts and is released here.
		    if (!mMediaPlayer.isPlaying())
		    	mMediaPlayer.release();
		} catch (Exception e) {
		    mMediaPlayer.release();
		    Log.e(TAG, e.getMessage(), e);
		    e.printStackTrace();
		}
			    
	}	
}
