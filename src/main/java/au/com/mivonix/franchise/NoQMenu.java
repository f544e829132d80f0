/*
 * Acts as a base activity for the app's screens. It defines the intent extra keys that senders and
 * receivers share, and inflates one options menu whose items it turns into screen launches. It
 * supplies default callbacks for background-task replies (logged only) and I/O errors (toast, then
 * finish). It also reports every start and stop to EasyTracker.
 */
package au.com.mivonix.franchise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

public abstract class NoQMenu extends Activity{

	public static final int LOADING_DIALOG = 101;
	
	/**
	 * The extra keys below are protected constants, so a screen that puts an extra and the screen
	 * that reads it use the same string.
	 */
	protected static final String EXTRA_STORE_ID = "storeId";

	protected static final String EXTRA_CATEGORY_NAME = "categoryName";

	protected static final String EXTRA_RECOMMENDED_TIME = "recommendedTime";
	
	protected static final String EXTRA_REWARDS_WORKFLOW = "rewardsWorkFlow";
	
	protected static final String EXTRA_LOYALTY_ID = "loyaltyId";
	
	protected static final String EXTRA_QR_CODE = "qrCode";
	
	protected static final String EXTRA_COUPON_ID = "couponId";
	
	protected static final String EXTRA_LOYALTY_INDEX = "loyaltyIndex";
	
	protected static final String EXTRA_SPECIALS_WORKFLOW = "specialsWorkFlow";
	
	protected static final String EXTRA_SPECIALS_NUM = "specialsNum";
	
	public static final String TAG = "NoQMenu";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.orders:
				intent = new Intent(getBaseContext(), OrdersListActivity.class);
				break;
			// Rewards needs a signed-in user. Otherwise a toast is shown and the current screen is
			// launched again with the intent that started it.
			case R.id.rewards:
				
				if (((NoQ) getApplication()).isLoggedIn()) {
					// Open the stores in the rewards workflow
					intent = new Intent(getBaseContext(), StoresTabActivity.class);
					intent.putExtra(NoQMenu.EXTRA_REWARDS_WORKFLOW, true);
				}
				else {
					Toast.makeText(this, "Please log-in to access rewards", Toast.LENGTH_LONG).show();
					intent = getIntent();
				}
							
				break;
				
			case R.id.settings:
				intent = new Intent(getBaseContext(), UserPreferencesActivity.class);
				break;
				
			// FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing NoQActivity in the
			// task, so Home returns to it.
			case R.id.home:
				intent = new Intent(this, NoQActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		
		startActivity(intent);

		// Returning true marks the menu item as handled.
		return true;
	}

	 /**
	  * Default callback for background tasks. Screens that start requests override it, and this
	  * version only logs.
	  */
	 public void onBackgroundTaskCompleted(final int requestcode, Object anyobject) {
	    	Log.e(TAG, "onBackgrounTask called");
	 }
	 
	protected void onResume(){
			super.onResume();
		}
		
		/**
		 * Shows the exception message in a long toast and then closes the current screen.
		 */
		public void onExceptionResponse(final IOException result) {
			Toast.makeText(getApplicationContext(), "An error occurred. Please check your Internet connection and try again. Error message: " + result.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	 
	 /**
	  * Goes back to the home screen the same way as the Home menu item, clearing the screens above
	  * it.
	  */
	 protected void restartApp() {
			Intent intent = new Intent(this, NoQActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);	        
	    }
	 /**
	  * Builds a new typeface from the given asset path on each call, and adds subpixel text
	  * rendering to the view's existing paint flags.
	  */
	 protected void setFont(TextView tv,String path){
		
		    Typeface tf=Typeface.createFromAsset(getAssets(),path);
		    tv.setTypeface(tf);
		    tv.setPaintFlags(tv.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
		}
	 @Override
		protected void onStart() {
			super.onStart();
			// activityStart here and activityStop in onStop are paired with the activity's visible
			// lifetime.
			EasyTracker.getInstance(this).activityStart(this);
		}
		@Override
		protected void onStop() {
			super.onStop();
			EasyTracker.getInstance(this).activityStop(this);
		}
}
