/*
 * Shows a store search box that, as the user types, suggests stores whose name or store type
 * contains the typed text, and opens the product categories of the store picked. The stores come
 * from the NoQ application object. If it holds one store or none, noq.getStores(this) is asked to
 * load them, and onBackgroundTaskCompleted receives them and builds the dropdown through
 * showLayout. Typing a four-digit number also starts a location lookup for that Australian post
 * code; its Location result is saved in NoQ and opens StoresListActivity.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.github.dorletia.AsyncCaller;
import com.github.dorletia.AsyncGetLocationFromAddress;

import java.util.ArrayList;
import java.util.Arrays;

public class StoreSearchActivity extends NoQMenu implements AsyncCaller {
	
	private final String TAG = "StoreSearchActivity";
	private NoQ noq;
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.storesearch);
	    noq = (NoQ)getApplication();
	    Button myCancelButton = (Button) findViewById(R.id.cancel);
	    myCancelButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	finish();
	         }
	       });
	    
	    // Use the cached stores if available, otherwise fetch them
	    if(noq.getStores() != null && noq.getStores().size() > 1) {
		    showLayout();	    
	    } else {
	    	noq.getStores(this);
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // The same check runs on every return to this screen, so the dropdown is rebuilt from
	    // whatever NoQ holds at that time.
	    if(noq.getStores() != null && noq.getStores().size() > 1) {
		    showLayout();	    
	    } else {
	    	noq.getStores(this);
	    }
	}

	private ArrayList<AppStore> stores;
	
	private void showLayout() {
		final AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
		
		Log.d(TAG, "Stores size is:" + noq.getStores().size());
		// The filter searches this field, so it must be set before any text is filtered.
		stores = noq.getStores();
		
		final StoreAdapter adapter;
		adapter = new StoreAdapter(this, android.R.layout.simple_dropdown_item_1line, stores);
		searchBox.setAdapter(adapter);

		searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The filter's placeholder row is recognised by its name; picking it clears the
				// box instead of opening a store.
				if(adapter.getItem(position).getName().equals("No stores found")) { // Do nothing
					searchBox.clearListSelection();
					searchBox.setText("");
				} else {
					Intent intent = new Intent (StoreSearchActivity.this, StoreProductCategoriesActivity.class);
					Bundle bundle = new Bundle();
					// The id is the store id, because StoreAdapter.getItemId returns it.
					bundle.putInt("storeId", (int)id);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				
			}
			 
		});
	}
	
	public void onCategoryClicked(View v) {
		startActivity(new Intent(this, ItemsActivity.class));
	}

	/**
	 * Returns the progress dialog, showing the loading logo, that AsyncCaller asks for.
	 */
	@Override
	public Dialog getDialog() {
		return new NoQProgressDialog(this, R.drawable.loading_logo);
	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object result) {
   		// The location lookup was built with the post code as its number, and that number comes
   		// back as requestCode and is sent as the postcode extra, so typing 3000 sends postcode
   		// 3000. The cached stores are replaced with an empty list before StoresListActivity opens.
   		if (result != null && Location.class.isInstance(result)) {
			NoQ noq = ((NoQ) this.getApplication());
			noq.setMyLocation((Location) result);
			noq.setStores(new ArrayList<AppStore>());
			Intent intent = new Intent(this, StoresListActivity.class);
			intent.putExtra("postcode", requestCode);
			startActivity(intent);
			finish();
   		} else if (requestCode == NoQ.REQUEST_CODE_STORES && result instanceof AppStore[]) {
		    AppStore[] storeArray = (AppStore[]) result;
			ArrayList<AppStore> stores = new ArrayList<AppStore>(Arrays.asList(storeArray));
	    	this.noq.setStores(stores);
			showLayout();	   
		} else if (requestCode == 0 && result instanceof ArrayList) { // The stores NoQ already holds
			showLayout();
		} else { // Nothing usable came back; notify the user
   			Log.d(TAG, "Location returned is either null or not a location object :" + result);
   			Toast.makeText(this, "Couldn't retrieve results, please try again", Toast.LENGTH_LONG).show();
   		}
	}
	
	 private class StoreAdapter extends ArrayAdapter<AppStore> {

		 	/**
		 	 * The list starts empty, so the dropdown shows nothing until the first filter result
		 	 * is published; getItem, getItemId and getCount read this list, not the one passed to
		 	 * super.
		 	 */
		 	ArrayList<AppStore> storeList = new ArrayList<AppStore>(); // The filtered store list shown in the dropdown
		 
	        public StoreAdapter(Context context, int textViewResourceId, ArrayList<AppStore> stores) {
	            super(context, textViewResourceId, stores);
	        }
	        @Override
	        public long getItemId (int position){
	        	return storeList.get(position).getId();
	        }
	        @Override
	        public AppStore getItem (int position){
	        	return storeList.get(position);
	        }
	        
	        @Override
		    public int getCount() {
		        return storeList.size();
		    }
	        
	        @Override
	        public Filter getFilter() {
	        	Filter myFilter = new Filter() {
	        		    @Override
	        		    protected FilterResults performFiltering(CharSequence constraint) { // Filter on the store name or store type; a post code also triggers a location lookup
	        		        FilterResults filterResults = new FilterResults();
	        		        if(constraint != null) {
	        		        	if (constraint.length() == 4 && isPostCode(constraint)) {
	        		        		Log.i(TAG, "Search value appear to be a post code. Getting stores");	        		        		        		        	
	        		        		new AsyncGetLocationFromAddress(StoreSearchActivity.this, Integer.parseInt(constraint.toString())).execute(new String[] { constraint + " Australia" });
	        		        	}
	        		        	// The matches are gathered in a list of their own on the filter's
	        		        	// worker thread; publishResults hands it to the dropdown.
	        		        	ArrayList<AppStore> matches = new ArrayList<AppStore>();
	        		        	for (AppStore store : stores) {
	        		        		if (store.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || store.getStoreType().toLowerCase().contains(constraint.toString().toLowerCase())) {
	        		        			matches.add(store);
	        		        		}
	        		        	}
	        		        	// If no stores matched, show a placeholder store that says no stores were found
	        		        	if(matches.size() == 0) {
	        		        		AppStore noStoreFound = new AppStore();
	        		        		noStoreFound.setName("No stores found");
	        		        		noStoreFound.setStoreType("-");
	        		        		noStoreFound.setPostcode("-");
	        		        		matches.add(noStoreFound);
	        		        	}
	        		        	// Now assign the values and count to make the filter to inform that the dataset has changed
	        		        	filterResults.values = matches;
	        		        	filterResults.count = matches.size();
	        		        }
	        		        return filterResults;
	        		    }
	        		    @Override
	        		    protected void publishResults(CharSequence constraint, FilterResults results) {
	        		        // Any non-null constraint yields at least one row because of the
	        		        // placeholder, so a count of 0 comes only from a null constraint.
	        		        if (results != null && results.count > 0) {
	        		            storeList = (ArrayList<AppStore>) results.values;
	        		            notifyDataSetChanged();
	        		        }
	        		        else {
	        		            notifyDataSetInvalidated();
	        		        }
	        		    }
	        		};
	        	return myFilter;	        	
	        }
	        
	        /**
	         * Returns true only if every character is a digit; an empty string also gives true,
	         * but the caller checks for a length of four first.
	         */
	        protected boolean isPostCode (CharSequence constraint) {
	        	for (int i = 0; i< constraint.length(); i+=1) {
	        		if(!Character.isDigit(constraint.charAt(i))) {
	        			return false;
	        			}
	        		}	
	        		return true;
	        	}	
	 }   
}
