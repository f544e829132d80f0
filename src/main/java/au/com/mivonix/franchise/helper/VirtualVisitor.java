/*
 * Finds one product of a store by its id, fetching and caching whatever is missing along the way.
 * getProductById first sets the static noq field that getProducts reads, so getProducts must not
 * run before it. It then takes the store's categories from the NoQ cache or the
 * GetStoreProductCategories service. Next it walks the categories in order, loading each one's
 * products from the cache or GetStoreProducts, and returns the first product whose id matches. All
 * requests run on the calling thread, and a null result covers both a failed category fetch and a
 * product found in no category.
 */
package au.com.mivonix.franchise.helper;

import android.util.Log;

import au.com.mivonix.franchise.NoQ;
import au.com.mivonix.franchise.NoQMenu;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VirtualVisitor {
    private static final String TAG = "VirtualVisitor";
    /**
     * Static, so getProducts uses whichever instance the most recent caller passed in, shared
     * across all calls.
     */
    static NoQ noq;
    static NoQMenu activity;

    /**
     * There are three paths: the store is not cached, the store is cached without categories, or
     * both are cached. Each path ends in the same category-by-category search, and an empty
     * category array searches nothing and returns null.
     */
    public static AppProduct getProductById(int storeId, int prodId, NoQ noq, NoQMenu activity) {
        VirtualVisitor.activity = activity;
        VirtualVisitor.noq = noq;

        // Check if store is already cached
        AppStore defaultStore = noq.getStoreById(storeId);
        AppProductCategory[] categories;
        AppProduct[] products;

        if (defaultStore == null) {
            Log.i(TAG, "Store not found, loading store with Id: " + storeId);
            // Get categories
            categories = VirtualVisitor.getCategories(storeId);
            // Null when the request failed or the reply had no "d" entry; nothing is cached in
            // that case.
            if (categories == null) {
                return null;
            }
            Log.d(TAG, "Categories: " + categories);
            noq.setStoresCategories(storeId, categories);

            // Loop through categories to find the product
            for (AppProductCategory category : categories) {
                products = VirtualVisitor.getProducts(storeId, category.getTitle());
                if (products == null) {
                    // A category whose products failed to load is skipped, and the search goes on
                    // with the next one.
                    continue;
                }

                // Check if product in this category and finish if product
                // found
                noq.setProductsByStoreIdAndCategory(storeId, category.getTitle(), products);
                for (AppProduct prod : products) {
                    if (prod.getId() == prodId) {
                        return prod;
                    }
                }

            }
        } else {
            // Load product categories for default store from cache
            if (noq.getStoreCategories(storeId) == null) {
                Log.i(TAG, "Store categories not found, loading categories");
                // Load categories
                categories = VirtualVisitor.getCategories(storeId);
                if (categories == null) {
                    return null;
                }
                noq.setStoresCategories(storeId, categories);

                // Iterates the array just stored, read back through the cache.
                for (AppProductCategory category : noq.getStoreCategories(storeId)) {
                    products = VirtualVisitor.getProducts(storeId, category.getTitle());
                    if (products == null) {
                        continue;
                    }

                    // Check if product in this category and finish if product
                    // found
                    for (AppProduct prod : products) {
                        if (prod.getId() == prodId) {
                            return prod;
                        }
                    }
                }
            } else {
                Log.i(TAG, "Loading products in categories");
                // Loop through categories to find the product
                for (AppProductCategory category : noq.getStoreCategories(storeId)) {
                    products = VirtualVisitor.getProducts(storeId, category.getTitle());
                    if (products == null) {
                        continue;
                    }

                    // Check if product in this category and finish if product
                    // found
                    for (AppProduct prod : products) {
                        if (prod.getId() == prodId) {
                            return prod;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Asks GetStore for one store and lets WebServices map the reply to AppStore; a failed request
     * is logged and gives null.
     */
    private static AppStore getStore(int storeId) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", "" + storeId));

        AppStore store = null;

        try {
            store = (AppStore) WebServices.httpGet("GetStore", nameValuePairs, AppStore.class);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return store;
    }

    private static AppProductCategory[] getCategories(int storeId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", "" + storeId));

        String response = null;

        try {
            // The reply is a JSON object whose "d" entry holds the category array.
            response = (String) WebServices.httpGet("GetStoreProductCategories", nameValuePairs);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        Log.d(TAG, "getCategories response: " + response);
        JsonParser parser = new JsonParser();
        JsonObject rootElement = (JsonObject) parser.parse(response);
        Gson gson = new Gson();

        // Gson returns null when the reply has no "d" entry, which makes the caller give up.
        AppProductCategory[] categories = gson.fromJson(rootElement.get("d"), AppProductCategory[].class);

        return categories;
    }

    private static AppProduct[] getProducts(int storeId, String category) {
        // The cache is checked first, so a category is requested from the server only when no
        // products are cached for it.
        AppProduct[] products = noq.getStoreCategoriesProducts(storeId, category);

        // Check if store products are already in cache
        if (products == null) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("storeId", "" + storeId));
            // The category title is sent wrapped in double quotes, so Coffee is sent as "Coffee".
            nameValuePairs.add(new BasicNameValuePair("Category", "\"" + category + "\""));
            nameValuePairs.add(new BasicNameValuePair("startIndex", "0"));
            // Asks for at most 30 products starting at index 0, so only that first batch of a
            // category is searched.
            nameValuePairs.add(new BasicNameValuePair("maxCount", "30"));

            String response = null;
            try {
                response = (String) WebServices.httpGet("GetStoreProducts", nameValuePairs);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }

            JsonParser parser = new JsonParser();
            JsonObject rootElement = (JsonObject) parser.parse(response);

            // Without a "d" entry, products stays null and that null is stored as the category's
            // entry.
            if (rootElement.get("d") != null) {
                Gson gson = new Gson();
                products = gson.fromJson(rootElement.get("d"), AppProduct[].class);
            }
            // Stores the fetched array under the store id and category title, where the cache
            // check above finds it next time.
            noq.setProductsByStoreIdAndCategory(storeId, category, products);
        }
        return products;
    }
}
