/*
 * Runs the home screen: each time the screen comes to the front it gets the shared NoQ application
 * object and asks it to fetch stores when none are cached. It also sets up the sign-in/sign-out
 * button and, for a signed-out user with "keep signed in" saved, starts a background
 * AuthenticateUser request. All background replies come back to onBackgroundTaskCompleted, which
 * tells them apart by request code. A successful authentication signs the user in, while a store
 * array is cut down to unique ids and cached in NoQ. The order and rewards buttons read that
 * cached store list to pick the next screen.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoQActivity extends NoQMenu {
	/**
	 * Request code for the keep-signed-in authentication. onBackgroundTaskCompleted compares
	 * against it to tell this reply apart from store replies.
	 */
	private final static int REQUEST_CODE_AUTHENTICATE_USER = 112;
	private static final String TAG = "NoQActivity";
	/**
	 * Set on the first onResume, so it is in place before any click or background reply uses it.
	 */
	private NoQ noq;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	protected void onResume(){
		super.onResume();
		
		// Looked up once and then kept for later resumes.
		if(noq==null){
			noq = (NoQ)getApplication();
		}
		
		// Fetch only when the cache is null or empty, so coming back to this screen does not fetch
		// an already populated list again.
		if (noq.getStores() == null || noq.getStores().size() == 0) {
			noq.getStores(this);
		}
		
		final Button signInButton = (Button)findViewById(R.id.btn_signin);
		signInButton.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
		// Set again on every resume, replacing the earlier listener. Sign-out relabels the button
		// at once. A finished login is only reflected when onResume runs again and the label check
		// below sets "Sign Out".
		signInButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
					if (noq.isLoggedIn()) {
						noq.signOut();
						signInButton.setText("Sign In");
					} else {
						Intent openLogin = new Intent(NoQActivity.this, LoginActivity.class);
						startActivityForResult(openLogin,0);
					}
				
				
				
			}});
		// Retrieve application prefs
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (noq.isLoggedIn() == false
				&& prefs.getBoolean("keep_signed_in", false) == true) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", "\""
					+ prefs.getString("keep_signedin_user", null) + "\""));
			params.add(new BasicNameValuePair("userPin", "\""
					+ prefs.getString("keep_signedin_pin", null) + "\""));
			
			// The reply comes to onBackgroundTaskCompleted, so the UI thread does not wait for it.
			new AsyncJsonGetTask(this, REQUEST_CODE_AUTHENTICATE_USER)
					.execute("AuthenticateUser", params, AuthenticateUserResponse.class);

		}
        
        // Uses the sign-in state as it is now. While an auto sign-in is still pending this shows
        // "Sign In" until the reply relabels the button.
        if (noq.isLoggedIn()) {
			signInButton.setText("Sign Out");
		}
		else
		{
			signInButton.setText("Sign In");
		}
	}
	
	/**
	 * The login result is ignored here. The button label is refreshed by onResume, which runs when
	 * LoginActivity closes and this screen comes back.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		
		// Only a successful reply signs in, with the saved pin put on its member.
		if (requestCode == REQUEST_CODE_AUTHENTICATE_USER) {
			// instanceof is also false for null, so a null, failed or unexpected reply leaves the
			// user signed out with no message.
			if (anyobject instanceof AuthenticateUserResponse && ((AuthenticateUserResponse) anyobject).getSuccess()) {
				AuthenticateUserResponse user = (AuthenticateUserResponse) anyobject;
				user.getMember().setPin(PreferenceManager.getDefaultSharedPreferences(this).getString("keep_signedin_pin", null));
				noq.setAuthenticateUserResponse(user);
				noq.signIn();
				((Button) findViewById(R.id.btn_signin)).setText("Sign Out");
			}
		}else if(requestCode==NoQ.REQUEST_CODE_STORES){
			
			// Only an AppStore array is accepted for the store request. Any other reply type
			// leaves the cached list as it was.
			if (AppStore[].class.isInstance(anyobject)){
				AppStore[] storeResult = ((AppStore[])anyobject);
				ArrayList<AppStore> uniqueStoreResult = new ArrayList<AppStore>(0);
				
				// Keeps the first store for each id in arrival order, comparing each store with
				// every one already kept. For example, ids [3, 5, 3] become [3, 5].
				for(int i = 0; i<storeResult.length; i++){
					boolean isStoreDuplicate = false;
					for(int j = 0; j < uniqueStoreResult.size(); j++){
						if(storeResult[i].getId() == uniqueStoreResult.get(j).getId()){
							isStoreDuplicate = true;
						}
					}
					if(!isStoreDuplicate){
						uniqueStoreResult.add(storeResult[i]);
					}
				}
				noq.setStores(uniqueStoreResult);
			}

		}else{
			// Every other request code is read as an AppStoreResult. A positive online-store count
			// replaces the cached list with its array, and a count of zero only shows the toast.
			AppStoreResult result = (AppStoreResult) anyobject;
			if (result.getTotalOnlineStores() > 0) {
				// Convert to Arraylist and set stores
				ArrayList<AppStore> stores = new ArrayList<AppStore>(
						Arrays.asList(result.getStores()));
				noq.setStores(stores);
			} else {
				Toast.makeText(
						this,
						"No stores found. Please revise your search radius and result preferences in 'Settings'",
						Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Gets the application object again rather than relying on onResume having set the field.
	 * Exactly one cached store goes straight to that store's categories; any other count opens the
	 * stores list.
	 */
	public void onOrderClicked(View v) {
		
		noq = ((NoQ)getApplication()); 
		
		// getStores() is never null: before the store fetch completes it is empty, and the stores
		// screen opens and fetches them.
		if (noq.getStores().size() == 1) {
			// Starting directly from categories screen as there is just one store available

			int theStoreID = noq.getStores().get(0).getId();
			 
			Intent intent1 = new Intent(this, StoreProductCategoriesActivity.class);
			// The categories screen reads this extra to know which store to show.
			intent1.putExtra(NoQMenu.EXTRA_STORE_ID, theStoreID);
			if(intent1.hasExtra(EXTRA_SPECIALS_NUM)) {
				intent1.putExtra(NoQMenu.EXTRA_SPECIALS_NUM, getIntent().getIntExtra(NoQMenu.EXTRA_SPECIALS_NUM, 0));
				intent1.putExtra(NoQMenu.EXTRA_CATEGORY_NAME, "Specials");
			} else {
				if(intent1.getStringExtra(NoQMenu.EXTRA_CATEGORY_NAME)==null||!intent1.getStringExtra(NoQMenu.EXTRA_CATEGORY_NAME).equals("Catering")){
					intent1.getBooleanExtra(NoQMenu.EXTRA_REWARDS_WORKFLOW, false);
				}	
			}
			
			startActivity(intent1);
		} else {
			// Show stores
            Intent intent = new Intent(this, StoresTabActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Opens the stores list in the rewards workflow. No sign-in check is made here.
	 */
	public void onRewardsClicked(View v) {
		Intent intent = new Intent(this, StoresTabActivity.class);
		intent.putExtra(NoQMenu.EXTRA_REWARDS_WORKFLOW, true);
		startActivity(intent);
	}
	
	public void onLoyaltyClicked(View v) {
		// Opens the loyalty card screen with no extras.
		Intent intent = new Intent(this, LoyaltyCardActivity.class);
		startActivity(intent);
	}
	
	public void onPastordersClicked(View v) {
		// Opens the past orders list with no extras.
		Intent intent = new Intent(this, OrdersListActivity.class);
		startActivity(intent);
	}
}
