/*
 * Carries store search criteria: keywords, store type, category, an origin taken from
 * AppConfig.ORIGIN_ID, and delivers and taking-orders flags. It can be filled from arguments, left
 * at its defaults, or loaded from a context's default shared preferences. Afterwards setters
 * adjust each criterion except Origin, which has no accessor here.
 */
package au.com.mivonix.franchise.webservices.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import au.com.mivonix.franchise.AppConfig;

public class AppStoreFilter {

	private String Keywords = null;	
	private String StoreType = null;
	private String Category = null;
	/**
	 * Field initialisers run before every constructor body, so each instance gets this value; no
	 * method here changes it afterwards.
	 */
	private int Origin = AppConfig.ORIGIN_ID;
	private boolean Delivers = false;
	private boolean TakingOrdersOnly = false;
	
	private static final String PREFS_KEY_SEARCH_CATEGORY = "search_category";
	private static final String PREFS_KEY_DELIVERS_ONLY = "delivers_only";
	private static final String PREFS_KEY_TAKING_ORDERS_ONLY = "taking_orders_only";

	public AppStoreFilter(String keywords, String storeType, String category, boolean delivers, boolean takingOrdersOnly) {
		this.Keywords = keywords;
		this.StoreType = storeType;
		this.Category = category;
		this.Delivers = delivers;
		this.TakingOrdersOnly = takingOrdersOnly;
	}	

	public AppStoreFilter() {
		
	}
	
	/**
	 * Loads only the category and the two flags; Keywords and StoreType stay null. Missing keys
	 * give a null category and false flags, the same values the empty constructor leaves.
	 */
	public AppStoreFilter(Context context) {
		// get search filters from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.Category = prefs.getString(PREFS_KEY_SEARCH_CATEGORY , null);
		this.Delivers = prefs.getBoolean(PREFS_KEY_DELIVERS_ONLY, false);	
		this.TakingOrdersOnly = prefs.getBoolean(PREFS_KEY_TAKING_ORDERS_ONLY, false);
	}

	public String getKeywords() {
		return Keywords;
	}

	public void setKeywords(String keywords) {
		Keywords = keywords;
	}

	public String getStoreType() {
		return StoreType;
	}

	public void setStoreType(String storeType) {
		StoreType = storeType;
	}

	public String getCategory() {
		return Category;
	}

	public void setCategory(String category) {
		Category = category;
	}

	public boolean isDelivers() {
		return Delivers;
	}

	public void setDelivers(boolean delivers) {
		Delivers = delivers;
	}
	
	public boolean isTakingOrdersOnly() {
		return TakingOrdersOnly;
	}

	public void setTakingOrdersOnly(boolean takingOrdersOnly) {
		TakingOrdersOnly = takingOrdersOnly;
	}
	
}
