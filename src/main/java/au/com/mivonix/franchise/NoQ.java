/*
 * Holds the app's shared state in the single Application object: per-store carts, cached stores,
 * categories, products and specials, current and past orders, the login response and a device
 * location. Screens read and write these fields through accessors, and most accessors create their
 * map on first use. Store lists and store types are fetched in the background by AsyncJsonGetTask
 * and delivered to a NoQMenu activity. Past orders are fetched with a blocking WebServices.httpGet
 * call. signIn starts a repeating "CHECK_ORDER_STATUS" broadcast alarm, and signOut cancels it,
 * drops cached past orders and clears the saved sign-in preferences.
 */
package au.com.mivonix.franchise;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppFaqStructure;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreFilter;
import au.com.mivonix.franchise.webservices.objects.AppStoreType;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;
import au.com.mivonix.franchise.webservices.objects.Range;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoQ extends Application {
	private static final String TAG = "NoQ";
	/**
	 * Service operation names; the ones used in this class are passed as the first argument to
	 * AsyncJsonGetTask.execute or WebServices.httpGet.
	 */
	public static final String CANCEL_ORDER = "CancelOrder";
	public static final String FIND_STORES = "FindStoresV2";
	public static final String GET_CURRENT_ORDERS = "GetCurrentOrdersForFranchise";
	public static final String GET_MEMBER_LOYALTY_FOR_FRANCHISE = "GetMemberLoyaltyForFranchise";
	public static final String GET_COUPONS_FOR_STORE = "GetCouponsForStore";
	public static final String GET_ORDER = "GetOrder";
	public static final String GET_PAST_ORDERS = "GetPastOrdersForFranchise";
	public static final String GET_RECOMMENDED_PRODUCTS = "GetRecommendedProducts";	
	public static final String GET_FRANCHISE_STORES_FOR_LOYALTY_GROUP = "GetFranchiseStoresForLoyaltyGroup";
	public static final String REQUEST_ORDER = "RequestOrder";
	public static final String UPDATE_USER_PIN = "UpdateUserPin";
	public static final String UPDATE_USER_ACCOUNT = "UpdateUserAccount";
	public static final String UPDATE_CC_DETAILS = "UpdateCreditCardDetails";
	public static final String REMOVE_CC_DETAILS = "RemoveCreditCardDetails";	
	public static final String AUTHENTICATE_USER = "AuthenticateUser";
	public static final String AUTHENTICATE_USER_AND_CHANGE_PIN = "AuthenticateUserAndChangePin";	
	public static final String CREATE_USER_ACCOUNT = "CreateUserAccountV2";
	public static final String ACCEPT_ORDER_ALT_TIME = "AcceptOrderAltTime";
	public static final String GET_STORE_TYPES = "GetStoreTypes";
	public static final String PROCESS_REDEEM_COUPON = "ProcessRedeemCoupon";
	public static final String GET_USER_AGREEMENT = "GetAboutContent";
	public static final String GET_SECURITY_QUESTIONS = "GetSecurityQuestions";
	private static final String GET_FRANCHISE_STORES = "GetFranchiseStores";
	public static final String GET_STORE = "GetStore";
	public static final String GET_STORE_PRODUCTS = "GetStoreProducts";
	public static final String GET_STORE_PRODUCT_CATEGORIES = "GetStoreProductCategories";	
	public static final String DELETE_PAST_ORDER = "DeletePastOrder";
	public static final String VERIFY_REDEEM_COUPON = "VerifyRedeemCoupon";
	static final String ORDER_STATUSES = "OrderStatuses";
	/**
	 * ORDER_DECLINED_NOTIFICATION and CHECK_ORDER_STATUS share the value 1002; CHECK_ORDER_STATUS
	 * is only used here as the PendingIntent request code for the polling alarm.
	 */
	static final int ORDER_STATUS_NOTIFICATION = 1001;
	static final int ORDER_DECLINED_NOTIFICATION = 1002;
	public static final String EXTRA_PIN = "extraPin";
	/**
	 * Request codes handed to AsyncJsonGetTask so the receiving activity can tell which background
	 * request finished.
	 */
	protected static final int REQUEST_CODE_GET_STORE_TYPES = 2322;
	public static final int REQUEST_CODE_STORES = 2321;
	/**
	 * Preference values are stored as strings, so the defaults are strings too; the search radius
	 * is passed as-is into Range.
	 */
	public static final String PREFS_KEY_SEARCH_RADIUS = "search_radius";
	public static final String PREFS_KEY_MAX_STORE_RESULTS = "max_stores";
	public static final String PREFS_KEY_FIRST_RUN = "FirstRun";
	public static final String DEFAULT_SEARCH_RADIUS = "2000";
	public static final String DEFAULT_MAX_STORES = "50";
	protected static final long VIBRATE_DURATION = 300;
	public static final int RELOGIN_TIME_MINUTES = 30;
	public static final String DEFAULT_FEATURED_STORES = "20";
	public static final String FONT_GOTHIC = "Gothic821_Cn_BT.ttf";
	public static final boolean DEVELOPMENT_MODE = false;
	public static final int FREE_FOR_ALL = 0;
	public static final int ONE_OFF = 1;
	public static final int WAIT_DAYS = 2;
	public static final String FONT_GENERAL = "HelveticaNeueDeskUI.ttc";
	public static final int REQUEST_CODE_ORIGIN = 0;
	static final int CHECK_ORDER_STATUS = 1002; 
	/**
	 * 1000 * 60 = 60000 ms, the one-minute repeat interval for the inexact polling alarm.
	 */
	public static final long POLLING_INTERVAL_IN_MILLISECONDS = 1000L * 60L;
	/**
	 * Store id to the products in that store's cart; a store with no entry yields null from
	 * getCart, while a store emptied by removeCart yields an empty list.
	 */
	private HashMap<Integer,ArrayList<AppProduct>> cart;
	ArrayList<AppProduct> groupCart;

	private AuthenticateUserResponse authenticateUserResponse;
	private ArrayList<AppStore> stores;
	private ImageLoader imageLoader;
	private Location myLocation;
	/**
	 * Current orders keyed by order id, filled by addCurrentOrder and read by getOrderById.
	 */
	private HashMap<Integer,AppOrder> currentOrders;
	/**
	 * Full past-order list from the server; previousOrdersByStore caches per-store subsets
	 * filtered from it by getPreviousOrders(int).
	 */
	private List<AppOrder> previousOrders;
	private HashMap<Integer, List<AppOrder>> previousOrdersByStore;
	/**
	 * Store id, then category name, then that category's products.
	 */
	private HashMap<Integer, HashMap<String,AppProduct[]>> storeCategoriesProducts;
	private HashMap<Integer, AppProduct[]> recommendedProducts;
	private AppFaqStructure faq;
	private HashMap<Integer, AppProductCategory[]> storeCategories;
	
	
	/**
	 * A store held between screens; nothing in this class reads it.
	 */
	private AppStore tempStore;

	/**
	 * Returns the map's live key set, so removing a key through it also removes that store's cart.
	 */
	public Set<Integer> getCartKeys(){
		if(cart == null){
			cart = new HashMap<Integer,ArrayList<AppProduct>>();
		}
		return cart.keySet();
	}
	
	public ArrayList<AppProduct> getCart(int storeId)
	{
		if(cart == null){
			cart = new HashMap<Integer,ArrayList<AppProduct>>();
		}
		return cart.get(storeId);
	}
	
	public ArrayList<AppProduct> getGroupCart()
	{
		return groupCart;
	}

	public void setGroupCart(ArrayList<AppProduct> cart)
	{
		groupCart = cart;
	}
	
	public AppStore getTempStore() {
		return tempStore;
	}

	public void setTempStore(AppStore tempStore) {
		this.tempStore = tempStore;
	}

	/**
	 * Lazily creates the map and the store's list, then appends the result of AppProduct.copy
	 * rather than the passed object.
	 */
	public void addToCart(int storeId, AppProduct product)
	{
		if (cart == null){
			cart = new HashMap<Integer,ArrayList<AppProduct>>();	
			cart.put(storeId, new ArrayList<AppProduct>());
		}
		
		if(cart.get(storeId) == null){
			cart.put(storeId, new ArrayList<AppProduct>());
		}
			cart.get(storeId).add(AppProduct.copy(product));
	}
	
	/**
	 * Replaces any existing list for the store with a fresh one holding the same product
	 * references, without the copy step addToCart uses.
	 */
	public void addToNewCart(int storeId, ArrayList<AppProduct> products)
	{
		if (cart == null){
			cart = new HashMap<Integer,ArrayList<AppProduct>>();
			cart.put(storeId, new ArrayList<AppProduct>());
		}
		cart.put(storeId, new ArrayList<AppProduct>());
		cart.get(storeId).addAll(products);
	}
	
	public void removeFromCart(int storeId, AppProduct product)
	{
		// cart is dereferenced directly here, so one of the lazy accessors must have created it
		// first.
		if(cart.get(storeId) != null){
			ArrayList<AppProduct> productArray = cart.get(storeId); 
			// ArrayList.remove(Object) drops the first element equal to product by equals and
			// leaves the list unchanged when none matches.
			productArray.remove(product);
		}
		
	}

	/**
	 * Empties the cart by mapping the store to a new empty list, so the store id stays in
	 * getCartKeys.
	 */
	public void removeCart(int storeId)
	{
		if (cart == null){
			cart = new HashMap<Integer,ArrayList<AppProduct>>();
		}
			cart.put(storeId, new ArrayList<AppProduct>());
	}
	
	@Override
	public void onCreate(){
		// Two image loaders are set up: the lazylist one is kept for getImageLoader, and the
		// universal image loader singleton is initialised with a default configuration.
		imageLoader=new ImageLoader(this);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
		super.onCreate();
	}
	
	/**
	 * @return true if user is logged in
	 */
	public boolean isLoggedIn(){
		return (authenticateUserResponse != null && authenticateUserResponse.getSuccess());
	}
	
	public String getLogin(){
		// Yields an empty string rather than null when no one is logged in.
		return isLoggedIn()?authenticateUserResponse.getMember().getName():"";
	}
	
	public AuthenticateUserResponse getAuthenticateUserResponse() {
		return authenticateUserResponse;
	}
	public void setAuthenticateUserResponse(
			AuthenticateUserResponse response) {
		this.authenticateUserResponse = response;
	}
	
	public ArrayList<AppStore> getStores() {
		if(stores == null)
			stores = new ArrayList<AppStore>();
		return stores;
	}	
	
	public void setStores(ArrayList<AppStore> stores){
		this.stores = stores;
	}

	/**
	 * With a non-empty cache, the activity is called back synchronously with request code 0.
	 * Otherwise a background fetch starts and reports with REQUEST_CODE_STORES (2321), so the
	 * activity must handle both codes.
	 */
	public void getStores(NoQMenu activity) {
		if (stores == null || stores.size() == 0) {
			// The cache is reset to an empty list before the fetch; nothing in this method stores
			// the response into it.
			stores = new ArrayList<AppStore>();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

			// The location comes from getMyLocation and can be the fixed fallback; the radius
			// defaults to "2000" when no preference is saved.
			Range range = new Range(getMyLocation().getLatitude(), getMyLocation().getLongitude(), prefs.getString(PREFS_KEY_SEARCH_RADIUS, DEFAULT_SEARCH_RADIUS));

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Gson gson = new Gson();

			// franchiseId is sent as a bare number string here, whereas getPreviousOrders wraps
			// its values in quotes.
			params.add(new BasicNameValuePair("franchiseId", String.valueOf(AppConfig.FRANCHISE_ID)));
			params.add(new BasicNameValuePair("range", gson.toJson(range)));
			activity.showDialog(NoQMenu.LOADING_DIALOG);
			
			try {
				new AsyncJsonGetTask(activity,REQUEST_CODE_STORES).execute(GET_FRANCHISE_STORES, params , AppStore[].class);
			} catch (Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			activity.onBackgroundTaskCompleted(0, stores);
		}
	}
	
	public void getStoreTypes(NoQMenu activity) {
			// Reads preferences through the application context rather than the activity; either
			// reaches the same default preference file.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// A newly constructed filter, serialised by Gson with whatever defaults
			// AppStoreFilter's fields hold.
			AppStoreFilter storeFilter = new AppStoreFilter();
			
			Range range = new Range(getMyLocation().getLatitude(), getMyLocation().getLongitude(), prefs.getString(PREFS_KEY_SEARCH_RADIUS, DEFAULT_SEARCH_RADIUS));

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Gson gson = new Gson();

			params.add(new BasicNameValuePair("storeFilter", gson.toJson(storeFilter)));
			params.add(new BasicNameValuePair("range", gson.toJson(range)));
			// Requests the first page starting at index 0; maxCount falls back to "10" rather than
			// DEFAULT_MAX_STORES.
			params.add(new BasicNameValuePair("startIndex", "0"));
			params.add(new BasicNameValuePair("maxCount", prefs.getString(PREFS_KEY_MAX_STORE_RESULTS, "10")));
			
			new AsyncJsonGetTask(activity,REQUEST_CODE_GET_STORE_TYPES).execute(GET_STORE_TYPES, params, AppStoreType[].class);
	}
	
	/**
	 * Linear scan of the cached stores; returns null when the cache is null or has no store with
	 * that id.
	 */
	public AppStore getStoreById(int id) {
		if (stores != null) {
			for (AppStore store : stores) {
				if (store.getId() == id) {
					return store;
				}
			}
		}

		return null;
	}

	public void setStoresCategories(int storeId, AppProductCategory[] productCategories){
		if(storeCategories == null){
			storeCategories = new HashMap<Integer, AppProductCategory[]>();
		}
		storeCategories.put(storeId, productCategories);
	}
	
	public AppProductCategory[] getStoreCategories(int storeId) {
		if(storeCategories == null){
			storeCategories = new HashMap<Integer, AppProductCategory[]>();
		}
		return storeCategories.get(storeId);
	}

	public HashMap<Integer, HashMap<String, AppProduct[]>> getStoreCategoriesProducts() {
		if (storeCategoriesProducts == null) {
			storeCategoriesProducts = new HashMap<Integer, HashMap<String, AppProduct[]>>();
		}
		return storeCategoriesProducts;
	}

	public void setStoreCategoriesProducts(
			HashMap<Integer, HashMap<String, AppProduct[]>> storeCategoriesProducts) {
		this.storeCategoriesProducts = storeCategoriesProducts;
	}
	
	/**
	 * Creates the store's inner map when absent and puts it back, so a later call for the same
	 * category replaces the earlier array.
	 */
	public void setProductsByStoreIdAndCategory(int storeId, String categoryName, AppProduct[] products){
		if(storeCategoriesProducts == null){
			storeCategoriesProducts = new HashMap<Integer, HashMap<String,AppProduct[]>>();
		}
		HashMap<String,AppProduct[]> categoryProducts = storeCategoriesProducts.get(storeId);
		if(categoryProducts == null){
			categoryProducts = new HashMap<String, AppProduct[]>();
		}
		
		categoryProducts.put(categoryName, products);
		storeCategoriesProducts.put(storeId, categoryProducts);
	}
	
	public AppProduct[] getStoreCategoriesProducts(int storeId, String categoryName) {
		
		// Returns null when the outer map, the store entry or the category entry is missing.
		return (storeCategoriesProducts != null 
				&& storeCategoriesProducts.get(storeId) != null 
				&& storeCategoriesProducts.get(storeId).get(categoryName) != null)?
				storeCategoriesProducts.get(storeId).get(categoryName) : null;
	}

	public AppProduct getProductById(int storeId, String categoryName, int productId) {
		
		AppProduct [] products = null;
		
		// The "Specials" category is looked up in the recommended-products cache instead of the
		// category map; categoryName must be non-null because equals is called on it.
		if(categoryName.equals("Specials"))
			products = getRecommendedProducts(storeId);
		else if (storeCategoriesProducts != null && storeCategoriesProducts.get(storeId) != null)
			products = storeCategoriesProducts.get(storeId).get(categoryName);
		
		if (products != null) {
			for (AppProduct product: products ) {
				if (product.getId() == productId) {
					return product;
				}
			}
		}

		return null;
	}

	public Location getMyLocation() {
		// The result is cached once non-null, including the fallback, so providers are queried
		// only until something is stored or setMyLocation replaces it.
		if(myLocation == null){
		LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = mLocationManager.getAllProviders();
		Iterator<String> it = providers.iterator();
		while(it.hasNext()){
			String provider = it.next();
				// Each provider's last known fix overwrites the previous value. For providers
				// [gps, network] where gps has no fix, the fallback is set and then replaced by
				// the network fix. If every provider returns null, the fallback remains; with no
				// providers at all, null is returned.
				myLocation = mLocationManager.getLastKnownLocation(provider);
				if(myLocation != null){
					break;
				}
				// fall back to a fixed default location
				myLocation = new Location("network");
				myLocation.setLatitude(-33.8657305);	
				myLocation.setLongitude(151.20733);
				myLocation.setAccuracy(60);
			}
		}
		return myLocation;
	}
	
	protected void setMyLocation(Location location){
		myLocation = location;
	}
	
	public boolean isReachable() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		 // Counts a connection still being established as reachable; no active network yields
		 // false.
		 return networkInfo != null ? networkInfo.isConnectedOrConnecting() : false;
	}

	public AppOrder getOrderById(int id) {
		if (currentOrders == null) {
			currentOrders = new HashMap<Integer,AppOrder>();
		}
		return currentOrders.get(id);
	}
	
	public void addCurrentOrder(int id, AppOrder order){
		if (currentOrders == null) {
			currentOrders = new HashMap<Integer,AppOrder>();
		}
		currentOrders.put(id, order);
	}
	
	/**
	 * Sums, for each product not marked make-it-free, the default size's price plus the price of
	 * each selected optional extra. For example, a 4.50 item with one selected 0.50 extra plus a
	 * free item gives 5.00. A missing or empty cart gives 0, and getOptionalExtras must not return
	 * null.
	 */
	public double getCartTotal(int storeId){
		ArrayList<AppProduct> cart = getCart(storeId);
		double cartTotalValue = 0;
		if(cart != null && cart.size() > 0){
			for(AppProduct cartProduct : cart){
				if(!cartProduct.isMakeItFree()) { 
					double orderPrice = Util.getDefaultSize(cartProduct.getSizes()).getPrice();
					cartTotalValue += orderPrice;
					
					for(AppOptionalExtra orderExtra: cartProduct.getOptionalExtras()){
						
						if(orderExtra.isSelected())
							cartTotalValue += orderExtra.getPrice();					
					}	
				}
			}
			return cartTotalValue;
		}
		return cartTotalValue;
	}
	
	public void setPoller(Context context){
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent("CHECK_ORDER_STATUS");
		// The request code and intent action must match those in unsetPoller, or cancel will not
		// find this PendingIntent.
		PendingIntent pi = PendingIntent.getBroadcast(context, CHECK_ORDER_STATUS, alarmIntent, 0);
		long triggerTime = SystemClock.elapsedRealtime();
		// The first trigger is now, so a status check fires right after sign-in; afterwards the
		// device is woken roughly every minute, with the system free to batch the exact times.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, POLLING_INTERVAL_IN_MILLISECONDS, pi);
		Log.i(TAG, "Set inexact alarm through AlarmManager");
	}
		
	public void unsetPoller(Context context){
		Log.i(TAG, "Unsetting the polling alarm through AlarmMager");
		
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent("CHECK_ORDER_STATUS");
		PendingIntent pi = PendingIntent.getBroadcast(context,CHECK_ORDER_STATUS, i, 0);
		// AlarmManager.cancel matches on an equal intent (same action) and the same request code,
		// which unsetPoller rebuilds exactly as setPoller does.
		am.cancel(pi);
	}
	
	public void signOut(){
		setAuthenticateUserResponse(null);
		unsetPoller(this);
		
		// Nulling the list makes the next getPreviousOrders call refetch, and the per-store cache
		// is emptied so stale subsets are not served to the next user.
		previousOrders = null;
		previousOrdersByStore = new HashMap<Integer, List<AppOrder>>();
		
		SharedPreferences keysPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor preferencesEditor = keysPref.edit();
		preferencesEditor.putBoolean("keep_signed_in", false);
		// Storing null through the editor removes the key; commit writes the changes synchronously
		// before signOut returns.
		preferencesEditor.putString("keep_signedin_pin", null);
		preferencesEditor.putString("keep_signedin_user", null);
		preferencesEditor.commit();
	}
	
	public void signIn(){
		// Only starts polling; the caller sets the authentication response separately.
		setPoller(this);
	}
	
	public void addRecommendedProducts(int storeId, AppProduct[] specials){
		if(recommendedProducts == null){
			recommendedProducts = new HashMap<Integer, AppProduct[]>();
		}
		
		recommendedProducts.put(storeId, specials);
	}
	
	public AppProduct[] getRecommendedProducts(int storeId){
		if(recommendedProducts == null){
			recommendedProducts = new HashMap<Integer, AppProduct[]>();
		}
		return recommendedProducts.get(storeId);
	}
	
	/**
	 * Returns null when not logged in or when the past-order fetch fails. Otherwise it filters
	 * previousOrders by store id and caches the result, including an empty list for a store with
	 * no orders, so each store is filtered once until signOut.
	 */
	public ArrayList<AppOrder> getPreviousOrders(int storeId) {
		ArrayList<AppOrder> lastOrdersPerStore = null;
		if(isLoggedIn()){
			if (previousOrdersByStore == null) {
				previousOrdersByStore = new HashMap<Integer,List<AppOrder>>();
			}
			// The cast holds because this method is the only place in this class that puts
			// entries, and it always puts an ArrayList.
			lastOrdersPerStore =(ArrayList<AppOrder>) previousOrdersByStore.get(storeId);
			if(lastOrdersPerStore == null){
				
				if (previousOrders == null){
					// May perform a blocking HTTP request on the calling thread.
					getPreviousOrders();
				}
				if(previousOrders != null){
					lastOrdersPerStore = new ArrayList<AppOrder>();
					for(AppOrder order: previousOrders){
						if(order.getStoreId() == storeId)
							lastOrdersPerStore.add(order);
					}
					previousOrdersByStore.put(storeId, lastOrdersPerStore);
				}
			}
		}
		
		return lastOrdersPerStore;
	}

	
	public List<AppOrder> getPreviousOrders() {
		if (previousOrders == null && isLoggedIn()){
			// Fetches at most once while logged in; a non-null list, even an empty one, is
			// returned from the cache afterwards.
			previousOrders = new ArrayList<AppOrder>();

			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			// Each value is wrapped in double quotes, so the service receives them as JSON string
			// literals.
			params.add(new BasicNameValuePair("franchiseId", "\"" + AppConfig.FRANCHISE_ID + "\""));		
			params.add(new BasicNameValuePair("email", "\"" + authenticateUserResponse.getMember().getEmail() + "\""));
			params.add(new BasicNameValuePair("userPin", "\"" + authenticateUserResponse.getMember().getPin() + "\""));

			String response = null;
			try {
				response = (String) WebServices.httpGet(NoQ.GET_PAST_ORDERS, params);
			} catch (IOException e1) {
				Log.e(TAG, e1.getMessage(), e1);
			}				
			if(response != null)
			{
				JsonParser parser = new JsonParser();
				// Expects a top-level JSON object whose "d" member holds the order array.
				JsonObject o = (JsonObject)parser.parse(response);
				Type returnType = new TypeToken<ArrayList<AppOrder>>(){}.getType();
				previousOrders = new Gson().fromJson(o.get("d"), returnType);		
			} else {
				// Fetched again on the next call
				previousOrders = null;
				return null;
			}
		}else {
			// Reached when the list is already cached or no one is logged in; a cached list is
			// still withheld while logged out.
			return isLoggedIn() ? previousOrders : null;
		}
		return previousOrders;
	}

	public AppFaqStructure getFaq() {
		return faq;
	}

	public void setFaq(AppFaqStructure faq) {
		this.faq = faq;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
