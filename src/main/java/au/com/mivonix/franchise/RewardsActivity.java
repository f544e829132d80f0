/*
 * Shows the coupons of one store in an expandable list and lets the user redeem them in store or
 * add a discounted product to an order. The store id comes from the launching intent's "storeId"
 * extra; a user who is not logged in is sent to LoginActivity first, and the coupon fetch starts
 * only after that returns. Each web call is an AsyncJsonGetTask, and its result comes back through
 * onBackgroundTaskCompleted, which tells the calls apart by request code. In-store redemption
 * takes two taps: a reservation call returns a code held in couponRedeemUUID, and a second,
 * staff-confirmed tap sends that code for verification; onStop re-sends a reservation while a code
 * is still held. Order coupons collect discounted product copies in groupCarts, which the cart
 * button hands to the application object before opening CouponOrderActivity.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.Coupon;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The list adapter, the cart helpers and onStop share the activity's state: store, the reservation
 * fields and groupCarts.
 */
public class RewardsActivity extends NoQMenu {
	private NoQ noq;
	private AppStore store;
	/**
	 * Request codes for the two redemption calls. onBackgroundTaskCompleted treats any other code
	 * as the coupon list fetch.
	 */
	private static final int REQUEST_CODE_REDEEM_COUPON = 1000;
	private static final int REQUEST_CODE_VERIFY_COUPON = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rewards);
	
		Button myBackButton = (Button)findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RewardsActivity.this.finish();
			}
		});
		
		TextView textView = (TextView)findViewById(R.id.viewDescription);
		textView.setText("Coupons");
		
		// The application context is cast to the app's own application class, which holds the
		// login state, stores, member and location. onActivityResult does not check the request
		// code passed to LoginActivity here.
		noq = (NoQ)getApplicationContext();
		if (!noq.isLoggedIn()) {
			Intent intent = new Intent(RewardsActivity.this, LoginActivity.class);  
			startActivityForResult(intent, 1);
		} else {
			// A missing extra gives store id 0.
			int storeId = getIntent().getIntExtra("storeId", 0);
			store = noq.getStoreById(storeId);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id is sent wrapped in double quotes, so store 12 goes out as "12" with the quote
			// marks included.
			params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
			new AsyncJsonGetTask(this).execute("GetCouponsForStore", params, Coupon[].class);  	
		}
	}

	/**
	 * Any RESULT_OK repeats the coupon fetch from onCreate. Any other result, such as a cancelled
	 * login, opens NoQActivity and closes this screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			int storeId = getIntent().getIntExtra("storeId", 0);
			store = noq.getStoreById(storeId);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
			new AsyncJsonGetTask(this).execute("GetCouponsForStore", params, Coupon[].class);  	
		} else {
			Intent intent = new Intent(RewardsActivity.this, NoQActivity.class);  
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		JsonParser parser = new JsonParser();
		if (requestCode == REQUEST_CODE_REDEEM_COUPON) {
			// The server's payload is the "d" member of the response object. A JSON null there
			// means the reservation failed, so the screen restarts from its own intent, which
			// fetches the coupons again.
			JsonElement response = parser.parse((String)anyobject).getAsJsonObject().get("d");
			if (response.isJsonNull()) {
				Toast.makeText(this, "There was a problem, try again", Toast.LENGTH_LONG).show();
				startActivity(getIntent());
				finish();			
			} else {
				// The reservation code is stored as the element's JSON text. Until it arrives, the
				// verify dialog only shows a toast.
				couponRedeemUUID = response.toString();
			}
		} else if (requestCode == REQUEST_CODE_VERIFY_COUPON) {
			JsonElement response = parser.parse((String)anyobject).getAsJsonObject().get("d");
			// Any verify response, whatever its content, clears the reservation so onStop will not
			// send it again. The user is told whether it counted, and the screen then reloads to show
			// the coupon's new state.
			couponRedeemUUID = null;
			// Only a primitive that reads as true counts as redeemed. false, an object or a JSON
			// null all show the "already redeemed" message.
			if (response.isJsonPrimitive() && response.getAsBoolean()) {
				Toast.makeText(this, "Coupon Redeemed", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Coupon Already Redeemed", Toast.LENGTH_LONG).show();
			}
			startActivity(getIntent());
			finish();
		} else {
			// For the list fetch the task has already deserialized the payload into Coupon[]. Each
			// load gets a new adapter.
			Coupon[] coupons = (Coupon[])anyobject;
			ExpandableListView listView = (ExpandableListView)findViewById(R.id.rewards_listview);
			CouponListAdapter adapter = new CouponListAdapter(coupons);
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * couponRedeemID holds the id of the coupon whose reservation was last requested (0 before
	 * any). Rows compare their coupon against it. couponRedeemUUID is non-null only while a
	 * reservation code is held.
	 */
	private int couponRedeemID;
	private String couponRedeemUUID;
	
	/**
	 * Maps one group to each coupon and exactly one child row to each group. getGroup and getChild
	 * return null and all ids are 0, so the views read coupons straight from the array by
	 * position.
	 */
	private class CouponListAdapter extends BaseExpandableListAdapter {
		private final Coupon[] coupons;
		
		public CouponListAdapter(Coupon[] coupons) {
			this.coupons = coupons;
		}
		
		@Override
		public int getChildTypeCount() {
			// Declaring two child types makes the list recycle a child view only into a row of the
			// same type. getChildView depends on this, because it picks the layout only when it
			// inflates.
			return 2;
		}
		
		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// A coupon with no product is type 0 and uses the in-store redeem layout. A coupon
			// with a product is type 1 and uses the order layout.
			return coupons[groupPosition].getProduct() == null ? 0 : 1;
		}
		
		@Override
		public int getGroupCount() {
			return coupons.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_rewards_group, null);
			}
		
			// There is a single cart button for the whole screen, so each group drawn points its
			// label and click target at that group's cart.
			updateGroupCart(groupPosition);
			
			ImageView storeLogo = (ImageView)convertView.findViewById(R.id.rewards_store_logo);
			// Every group shows the same logo, from the store looked up in onCreate or
			// onActivityResult.
			ImageLoader.getInstance().displayImage(store.getLogoFeaturedUrl(), storeLogo);
			
			TextView couponName = (TextView)convertView.findViewById(R.id.rewards_name);
			RewardsActivity.this.setFont(couponName, "HelveticaNeueDeskUI.ttc");
			couponName.setText(coupons[groupPosition].getTitle());		
			
			long diffInDays = getDaysTo(coupons[groupPosition].getEndDate());
			TextView daysLeft = (TextView)convertView.findViewById(R.id.rewards_days_left);
			// getDaysTo truncates, so an end date 2.5 days away shows "2 days left". One 0.9 days
			// away gives 0 and shows "Coupon Expired". The second number is count minus redeemed,
			// e.g. 50 - 48 = 2.
			if (diffInDays > 0)
				daysLeft.setText(diffInDays + " days left / " + (coupons[groupPosition].getCount()-coupons[groupPosition].getRedeemed()) + " left");
			else
				daysLeft.setText("Coupon Expired");
			
			return convertView;		
		}
		
		/**
		 * Returns whole days from now until the date. Long division truncates toward zero, so 36
		 * hours ahead gives 1 and 36 hours ago gives -1.
		 */
		private long getDaysTo(final String dateString) {
			Calendar today = Calendar.getInstance();
			Calendar laters = Calendar.getInstance();
			laters.setTime(Util.jsonDateToDate(dateString));
		    long diff = laters.getTimeInMillis() - today.getTimeInMillis();
		    long diffInDays = diff / (24 * 60 * 60 * 1000);
	        return diffInDays;
		}
	
		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// The row type decides the layout. A recycled convertView already has the right
			// layout, because the list reuses rows only within a type.
			boolean inStoreRedeem = (getChildType(groupPosition, childPosition) == 0);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inStoreRedeem ? inflater.inflate(R.layout.list_item_rewards_redeem, null) : inflater.inflate(R.layout.list_item_rewards_order, null);
			}
		
			View rewardsCell = convertView.findViewById(R.id.rewards_cell);
			rewardsCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A copy, so the activity's own intent still reloads the coupons on a restart.
					Intent intent = new Intent(getIntent());
					intent.setClass(RewardsActivity.this, StoreHoursActivity.class);
					startActivity(intent);
				}
			});

			final Coupon coupon = coupons[groupPosition];
			
			TextView storeName = (TextView)convertView.findViewById(R.id.rewards_store_name);
			// distanceTo returns metres, so 1260 m becomes 1.26 and is formatted as "1.3km".
			storeName.setText(store.getName() + " - " + String.format("%.1f", (noq.getMyLocation().distanceTo(store.getLocation()) / 1000.0f)) + "km");
		
			TextView storeAddress = (TextView)convertView.findViewById(R.id.rewards_store_address);
			storeAddress.setText(store.getAddress());
			
			ImageView productImage = (ImageView)convertView.findViewById(R.id.rewards_product_image);
			// Both branches set the visibility of the text and the image, because a recycled row
			// may still show the other coupon kind.
			if (coupon.isIsTextOnly()) {
				TextView textOnly = (TextView)convertView.findViewById(R.id.rewards_text_only);
				textOnly.setText(coupon.getSubText());
				textOnly.setVisibility(View.VISIBLE);
				productImage.setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.rewards_text_only).setVisibility(View.GONE);
				productImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(coupon.getMainImage(), productImage);
				if (coupon.getProduct() != null) {
					TextView productName = (TextView)convertView.findViewById(R.id.rewards_product_name);
					productName.setText(coupon.getProduct().getName());
					RewardsActivity.this.setFont(productName, "HelveticaNeueDeskUI.ttc");
					TextView productDescription = (TextView)convertView.findViewById(R.id.rewards_product_description);
					productDescription.setText(coupon.getProduct().getDescription());
				}
			}
			
			TextView overlayText = (TextView)convertView.findViewById(R.id.rewards_overlay_text);
			
			final ImageView rewardsButton = (ImageView)convertView.findViewById(R.id.rewards_button);
			final TextView redeemText = (TextView)convertView.findViewById(R.id.rewards_button_text);
			// A reused row drops the listener of the coupon it showed before; the branches below set
			// this coupon's own.
			rewardsButton.setOnClickListener(null);
			// The row is disabled when less than one whole day is left, the same cut-off as the
			// group's "Coupon Expired" label, or when no uses remain (count 50, redeemed 50).
			if ((getDaysTo(coupon.getEndDate()) < 1) ||
				((coupon.getCount() - coupon.getRedeemed()) == 0)) {
				convertView.findViewById(R.id.rewards_details).invalidate();
				
				rewardsButton.setImageResource(R.drawable.coupon_redeem_disable_btn);
				redeemText.setText("COUPON EXPIRED");
				rewardsButton.setClickable(false);
			} else {
				// The coupon is still live, but its redemption type may forbid another use yet.
				// See isValidCoupon.
				if (!isValidCoupon(coupon)) {
					rewardsButton.setImageResource(R.drawable.coupon_redeem_disable_btn);
					redeemText.setText("COUPON REDEEMED");				
					rewardsButton.setClickable(false);
				} else {
					if (!inStoreRedeem) {
						if (coupon.isIsDiscount()) {
							// Setup percentage discounted
							final float discountedPrice = Util.getDefaultSize(coupon.getProduct().getSizes()).getPrice() * (1-coupon.getPercentOff()/100.0f);
							TextView productDiscountedPrice = (TextView)convertView.findViewById(R.id.rewards_product_discounted_price);
							productDiscountedPrice.setText(Util.formatCurrency(discountedPrice));
							RewardsActivity.this.setFont(productDiscountedPrice, "HelveticaNeueDeskUI.ttc");
						
							TextView percentOff = (TextView)convertView.findViewById(R.id.rewards_percent_off);
							// The percentage is truncated for display, so 12.5 shows "12% OFF".
							percentOff.setText(((int)coupon.getPercentOff()) + "% OFF");
						
							TextView originalPrice = (TextView)convertView.findViewById(R.id.rewards_product_original_price);
							originalPrice.setText(Util.formatCurrency(Util.getDefaultSize(coupon.getProduct().getSizes()).getPrice()));
							// The strike-through flag is OR'ed in, so the label keeps its other
							// paint flags.
							originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							
							redeemText.setText("ADD TO ORDER");
							rewardsButton.setImageResource(R.drawable.rewards_add_to_order);
							rewardsButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Adds a copy at the captured price, then refreshes the cart
									// button for this group so the new count shows at once.
									addGroupProduct(groupPosition, coupon, discountedPrice);
									updateGroupCart(groupPosition);
								}
							});						
						}
					} else {
						// A reused row shows this coupon's own state: reserved only for the coupon held.
						boolean reserved = (coupon.getId() == couponRedeemID);
						rewardsButton.setImageResource(R.drawable.rewards_redeem);
						redeemText.setText(reserved ? "STAFF VERIFICATION" : "REDEEM");
						// The tag on the label marks the row's step: null means not yet reserved,
						// and Boolean false means the reservation was sent, so the next tap asks
						// for staff verification.
						redeemText.setTag(reserved ? Boolean.valueOf(false) : null);
						rewardsButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// First tap: the row is marked, the coupon id is remembered, and a
								// reservation request goes out with the member's quoted email, the
								// PIN, the coupon id and an empty reservation code. The
								// REQUEST_CODE_REDEEM_COUPON branch stores the returned code.
								if (redeemText.getTag() == null) {
									redeemText.setText("STAFF VERIFICATION");
									redeemText.setTag(Boolean.valueOf(false));
									couponRedeemID = coupon.getId();
									List<NameValuePair> params = new ArrayList<NameValuePair>();
						    		AppMember user = noq.getAuthenticateUserResponse().getMember();
						    		params.add(new BasicNameValuePair("email", "\"" + user.getEmail() + "\""));
						    		params.add(new BasicNameValuePair("userPin", user.getPin()));
						    		params.add(new BasicNameValuePair("couponID", Integer.toString(coupon.getId())));						    		
						    		params.add(new BasicNameValuePair("isReservation", "true"));
						    		params.add(new BasicNameValuePair("reservationcode", ""));
						    		new AsyncJsonGetTask(RewardsActivity.this, REQUEST_CODE_REDEEM_COUPON).execute("ProcessRedeemCoupon", params);						    		
								} else {
									// Second tap: the user confirms the warning, then
									// VerifyRedeemCoupon is sent with the held code. If no code
									// has come back yet, only a toast is shown.
									AlertDialog.Builder builder = new AlertDialog.Builder(RewardsActivity.this);
									builder.setMessage(R.string.redeem_warning).setTitle(R.string.warning);
									builder.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if (couponRedeemUUID == null) {
												Toast.makeText(RewardsActivity.this, "The coupon code is not valid, try again", Toast.LENGTH_LONG).show();										
											} else {
												List<NameValuePair> params = new ArrayList<NameValuePair>();
										    	params.add(new BasicNameValuePair("reservationCode", couponRedeemUUID));								    	
										    	new AsyncJsonGetTask(RewardsActivity.this, REQUEST_CODE_VERIFY_COUPON).execute("VerifyRedeemCoupon", params);
											}
										}
									});
									builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// User cancelled the dialog
										}
									});
									AlertDialog dialog = builder.show();	
								}
							}			
						});
					}
				}
			}
			return convertView;
		}
		

		/**
		 * Redemption types other than the two handled cases are always valid. A last usage equal
		 * to the fixed date string makes the coupon valid under both handled types.
		 */
		private boolean isValidCoupon(Coupon coupon) {
			switch (coupon.getRedepmtionType()) {
			case NoQ.ONE_OFF :
				// Only valid if never used before
				if (!coupon.getLastUsage().equals("/Date(-62135596800000)/"))
					return false;
				break;
			case NoQ.WAIT_DAYS :
				if (coupon.getLastUsage().equals("/Date(-62135596800000)/"))
					return true;
				
				// Negating getDaysTo gives whole days since last use. Used 3.5 days ago with 7
				// wait days: 3 < 7, so not valid. After 7 full days, 7 < 7 is false and the coupon
				// is valid.
				if (getDaysTo(coupon.getLastUsage()) * -1 < coupon.getRedemptionWaitDays()) {
					return false;
				}
				break;
			}
			return true;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Keyed by group position. Each key holds the coupon copies added from that group, and the key
	 * is removed when its cart is checked out. A missing key means the group has no cart.
	 */
	private SparseArray<ArrayList<Coupon>> groupCarts = new SparseArray<ArrayList<Coupon>>();
	
	private void addGroupProduct(final int id, Coupon cpn, final float discountedPrice) { 
		// Work on a copy with its own product (Coupon.copy shares it) so the discounted price written
		// below does not change the coupon shown in the list. The list still needs the original
		// price for its strike-through label.
		Coupon coupon = cpn.copy();
		coupon.setProduct(AppProduct.copy(cpn.getProduct()));
		
	    // The list is created on the first add to a group, and later adds append to it.
	    if (groupCarts.get(id) == null) {
	    	groupCarts.put(id, new ArrayList<Coupon>());
	    	groupCarts.get(id).add(coupon);
	    } else {
	    	groupCarts.get(id).add(coupon);
	    }
	    
	    // Hard set price to the discounted value...
    	coupon.getProduct().getSizes()[Util.getDefaultSizePosition(coupon.getProduct().getSizes())].setPrice(discountedPrice);	    	
	    
	    // The shake, vibration and sound give feedback on the cart button that now shows the new
	    // item.
	    Animation shake = AnimationUtils.loadAnimation(RewardsActivity.this, R.anim.shake);
	    findViewById(R.id.cart_total).startAnimation(shake);
	    ((Vibrator)getSystemService("vibrator")).vibrate(NoQ.VIBRATE_DURATION);
		playSound();
	}
	
	/**
	 * Shows the item count for the group's cart on the shared button, or hides the button when the
	 * group has no cart.
	 */
	private void updateGroupCart(final int id) {
		final Button cart = (Button)findViewById(R.id.cart_total);
		
		if (groupCarts == null || groupCarts.get(id) == null) {
			cart.setVisibility(View.INVISIBLE);
			return;
		}
		
		((TextView)findViewById(R.id.viewDescription)).setEllipsize(TextUtils.TruncateAt.END);
		cart.setVisibility(View.VISIBLE);		
		// The click listener is attached only when the count first reaches one. Later adds change
		// just the text, and the same listener reads the group's list when clicked, so it sees
		// every entry.
		if (groupCarts.get(id).size()==1) {
			cart.setText(new StringBuilder().append(groupCarts.get(id).size()).append(" item").toString());
			cart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every entry in a group's cart comes from that group's single coupon, so
					// couponID ends up as that coupon's id.
					ArrayList<AppProduct> appProduct = new ArrayList<AppProduct>();
					int couponID = 0;				
					for (Coupon cpn : groupCarts.get(id)) {
						appProduct.add(cpn.getProduct());
						couponID = cpn.getId();
					}
					noq.setGroupCart(appProduct);
					
					// The cart is cleared before CouponOrderActivity opens, and the products now
					// live only in the application object's group cart.
					groupCarts.remove(id);
					Intent intent = new Intent(getIntent());
					intent.setClass(RewardsActivity.this, CouponOrderActivity.class);
					intent.putExtra("couponId", couponID);
					startActivity(intent);				
				}		
			});
		} else
			cart.setText(new StringBuilder().append(groupCarts.get(id).size()).append(" items").toString());
	}
	
    /**
     * Plays the default notification sound unless the device is silenced.
     */
    public void playSound() {
    	// Plays on the alarm stream. It is skipped when the alarm volume is zero or the ringer is
    	// silent or on vibrate.
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	MediaPlayer mMediaPlayer = new MediaPlayer();
    	
        try {
            mMediaPlayer.setDataSource(this, soundUri);
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            
            // Don't play sound on silent mode
            if ((audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0) ||
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                // The player is released on each exit path: here when silenced, in the completion
                // listener, and in the catch block.
                mMediaPlayer.release();
                return;
            }
            
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.setLooping(false);
            // The player is released once the sound has played.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mMediaPlayer.prepare();            
            mMediaPlayer.start();
        } catch (Exception e) {
            mMediaPlayer.release();
        	Log.e("NoQMenu", e.getMessage(), e);
        	e.printStackTrace();
        }    	
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// A held code means the reservation was made but not verified. The code is cleared only by
    	// a verify response, so it is sent again on every stop until then, including stops caused
    	// by opening other screens from this list.
    	if (couponRedeemUUID != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		AppMember user = noq.getAuthenticateUserResponse().getMember();
    		params.add(new BasicNameValuePair("email", "\"" + user.getEmail() + "\""));
    		params.add(new BasicNameValuePair("userPin", user.getPin()));
    		params.add(new BasicNameValuePair("couponID", Integer.toString(couponRedeemID)));						    		
    		params.add(new BasicNameValuePair("isReservation", "true"));
    		params.add(new BasicNameValuePair("reservationcode", couponRedeemUUID));
    		
    		// A plain AsyncTask that sends the reservation again with the held code and ignores
    		// the response. It does not go through onBackgroundTaskCompleted, because the activity
    		// may be gone.
    		new AsyncTask<Object, Void, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					try {
						// An IOException is only printed, so a failed send leaves no trace on
						// screen.
						WebServices.httpGet((String)params[0], (List<NameValuePair>)params[1]);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
    		}.execute("ProcessRedeemCoupon", params);
    	}
    }
    
}
