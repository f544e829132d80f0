/*
 * Runs the same store-product search as VirtualVisitor, but on an AsyncTask worker thread.
 * doInBackground receives its inputs as an Object array and takes the store's categories from the
 * NoQ cache or the GetStoreProductCategories service. It then fetches each category's products
 * from GetStoreProducts in turn until one has the wanted id, and that product becomes the task's
 * result. Unlike VirtualVisitor, products are requested again for every category searched even
 * when they are already cached, and each fetch overwrites the cached entry. The instance fields
 * are set at the start of doInBackground and are read by getProducts.
 */
package au.com.mivonix.franchise.helper;

import android.os.AsyncTask;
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

/**
 * The task's result is the matching AppProduct, or null when none is found.
 */
public class VirtualVisitorTask extends AsyncTask<Object, Void, Object> {
    private static final String TAG = "VirtualVisitorTask";
    private NoQ noq;
    private NoQMenu activity;

    @Override
    protected Object doInBackground(Object... params) {
        // Expects the params in this order: Integer store id, Integer product id, NoQ, NoQMenu; a
        // null or another type at index 0 or 1 fails in the cast or unboxing.
        int storeId = (Integer) params[0];
        int prodId = (Integer) params[1];
        // Must be set before getProducts runs, since getProducts caches through this field.
        noq = (NoQ) params[2];
        activity = (NoQMenu) params[3];

        // Check if store is already cached
        AppStore defaultStore = noq.getStoreById(storeId);
        AppProductCategory[] categories;
        AppProduct[] products;

        if (defaultStore == null) {
            Log.i(TAG, "Store not found, loading store");

            categories = getCategories(storeId);
            // Null on a failed request or a reply without "d"; the task then ends with no product
            // and nothing cached.
            if (categories == null) {
                return null;
            }
            noq.setStoresCategories(storeId, categories);

            // Loop through categories to find the product
            for (AppProductCategory category : noq.getStoreCategories(storeId)) {
                products = getProducts(storeId, category.getTitle());
                if (products == null) {
                    continue;
                }
                // Stores again what getProducts has just cached for this category.
                noq.setProductsByStoreIdAndCategory(storeId, category.getTitle(), products);

                // Check if product in this category and finish if product found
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
                categories = getCategories(storeId);
                if (categories == null) {
                    return null;
                }

                noq.setStoresCategories(storeId, categories);

                // Reads back the categories just cached.
                for (AppProductCategory category : noq.getStoreCategories(storeId)) {
                    products = getProducts(storeId, category.getTitle());
                    if (products == null) {
                        continue;
                    }

                    // Check if product in this category and finish if product found
                    for (AppProduct prod : products) {
                        if (prod.getId() == prodId) {
                            return prod;
                        }
                    }
                }
            } else {
                // The categories are cached, but products are still requested from the server for
                // each category searched.
                Log.i(TAG, "Loading products in categories");
                // Loop through categories to find the product
                for (AppProductCategory category : noq.getStoreCategories(storeId)) {
                    products = getProducts(storeId, category.getTitle());
                    if (products == null) {
                        continue;
                    }
                    noq.setProductsByStoreIdAndCategory(storeId, category.getTitle(), products);

                    // Check if product in this category and finish if product found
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
     * Fetches GetStore and parses the reply's "d" entry as an AppStore; a failed request is logged
     * and gives null.
     */
    AppStore getStore(int storeId) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", "" + storeId));

        String response = null;

        try {
            response = (String) WebServices.httpGet("GetStore", nameValuePairs);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        JsonParser parser = new JsonParser();
        JsonObject rootElement = (JsonObject) parser.parse(response);
        Gson gson = new Gson();

        AppStore store = gson.fromJson(rootElement.get("d"), AppStore.class);

        return store;
    }

    AppProductCategory[] getCategories(int storeId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", "" + storeId));

        String response = null;

        try {
            response = (String) WebServices.httpGet("GetStoreProductCategories", nameValuePairs);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        JsonParser parser = new JsonParser();
        JsonObject rootElement = (JsonObject) parser.parse(response);
        Gson gson = new Gson();

        // Gson returns null for a missing "d" entry, and the caller then stops the search.
        AppProductCategory[] categories = gson.fromJson(rootElement.get("d"), AppProductCategory[].class);

        return categories;
    }

    AppProduct[] getProducts(int storeId, String category) {
        // Start category products task
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", "" + storeId));
        // The category title is sent in double quotes, so Coffee is sent as "Coffee".
        nameValuePairs.add(new BasicNameValuePair("Category", "\"" + category + "\""));
        nameValuePairs.add(new BasicNameValuePair("startIndex", "0"));
        // Requests at most 30 products per category, starting from index 0.
        nameValuePairs.add(new BasicNameValuePair("maxCount", "30"));

        AppProduct[] products = null;
        try {
            // Requested right here on the task's thread (a nested AsyncJsonGetTask would build its
            // progress dialog off the UI thread, and throw).
            Object response = WebServices.httpGet("GetStoreProducts", nameValuePairs, AppProduct[].class);
            // A null "d" comes back as the reply's text, which holds no products.
            if (response instanceof AppProduct[]) {
                products = (AppProduct[]) response;
            }
        } catch (IOException e) {
            // A failed request leaves products null, so the caller skips this category.
            Log.e(TAG, e.getMessage(), e);
        }
        // The result is cached even when null after a failure.
        noq.setProductsByStoreIdAndCategory(storeId, category, products);

        return products;
    }
}
