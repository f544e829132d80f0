/*
 * Lists store types as rows with an image and a title, leaves out any type titled Florist or
 * Fashion, and opens the store list for the tapped type. onCreate sets up the back button, the
 * list and its adapter, then asks the application object for store types. The reply arrives in
 * onBackgroundTaskCompleted, which filters it and hands the kept entries to the adapter. After
 * that the activity and the adapter share the same filtered list, so a click's id indexes straight
 * back into it to pass that type's title on.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStoreType;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;

public class ItemsActivity extends NoQMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "ItemsActivity created");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);
		// noq must be set before the adapter is built, because the adapter's imageLoader field
		// reads it during construction.
		noq = (NoQ) getApplication();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItemsActivity.this.finish();
			}
		});

		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Items");
		lstImages = (ListView) findViewById(R.id.listView1);
		listAdapter = new PhotoEntriesListAdapter(ItemsActivity.this);

		lstImages.setAdapter(listAdapter);
		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Log.d(TAG, "Postion:" + position + " , Id:" + id);

				Intent intent = new Intent(ItemsActivity.this,
						StoresListActivity.class);
				// The id comes from getItemId and is an index into the shared filtered list.
				intent.putExtra("category",
						storeTypes.get((int) id).getTitle());
				ItemsActivity.this.startActivity(intent);
			}
		});

		noq.getStoreTypes(this);
	}


	/**
	 * Titles are compared ignoring case, so a type titled "florist" is dropped too.
	 */
	private static final String[] categoriesToOmit = { "Florist", "Fashion" };

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object response) {

		// The response is cast to an AppStoreType array, and any other type would throw
		// ClassCastException.
		AppStoreType[] storeTypes = (AppStoreType[]) response;
		this.storeTypes = new ArrayList<AppStoreType>();

		for (AppStoreType storeType : storeTypes) {
			boolean toBeIncluded = true;

			for (String category : categoriesToOmit) {
				if (storeType.getTitle().equalsIgnoreCase(category)) {
					toBeIncluded = false;
				}
			}
			
			if (toBeIncluded)
				this.storeTypes.add(storeType);
		}
		// The adapter receives this same list object rather than a copy.
		listAdapter.setValues(this.storeTypes);
		listAdapter.notifyDataSetChanged();
	}

	private PhotoEntriesListAdapter listAdapter;

	PhotoEntriesListAdapter Adapter;

	ListView lstImages;

	private String TAG = "ItemsActivity";

	private ArrayList<AppStoreType> storeTypes;

	NoQ noq; 

	class PhotoEntriesListAdapter extends BaseAdapter {

		/**
		 * The list starts empty, so no rows show until the store types arrive.
		 */
		ArrayList<AppStoreType> storeTypes = new ArrayList<AppStoreType>();

		Context ctx;
		ImageLoader imageLoader = noq.getImageLoader();

		public PhotoEntriesListAdapter(Context ctx) {

			this.ctx = ctx;
		}

		public void setValues(ArrayList<AppStoreType> result) {
			storeTypes = result;
		}

		@Override
		public int getCount() {
			return storeTypes.size();
		}

		@Override
		public AppStoreType getItem(int i) {
			return storeTypes.get(i);
		}

		@Override
		public long getItemId(int i) {
			AppStoreType storeType = storeTypes.get(i);
			// indexOf returns the first equal element, so the id matches the position unless an
			// earlier entry is equal to this one.
			return storeTypes.indexOf(storeType);
		}

		@Override
		public View getView(int position, View convertedView, ViewGroup viewGroup) {

			AppStoreType entry = getItem(position);

			// A recycled row is reused as is, and only its fields are reset below.
			if (convertedView == null)

				convertedView = LayoutInflater.from(ctx).inflate(
						R.layout.list_item_product_categories, null);

			TextView txtDistance = (TextView) convertedView
					.findViewById(R.id.distance);
			// The distance field of the row layout is hidden for every store type.
			txtDistance.setVisibility(View.INVISIBLE);

			ImageView imageView = (ImageView) convertedView
					.findViewById(R.id.ic_store);

			TextView txtTitle = (TextView) convertedView
					.findViewById(R.id.title);
			txtTitle.setText(entry.getTitle());

			String image_url = entry.getImageUrl();
			// With no image URL the loader is skipped and the image cleared, so a recycled row
			// does not keep the previous entry's image.
			if (image_url != null)
				imageLoader.DisplayImage(image_url, ctx, imageView);
			else
				imageView.setImageDrawable(null);

			return convertedView;
		}
	}
}
