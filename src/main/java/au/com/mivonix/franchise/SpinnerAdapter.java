/*
 * Adapts an array of sizes for a spinner, showing each as "$" followed by its price and using the
 * size's id as the item id. Count, items and ids come from the array given to the constructor, not
 * from ArrayAdapter's own list.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppSize;

public class SpinnerAdapter extends ArrayAdapter<AppSize> {
	private AppSize[] sizes;
	private Context context;

	public int getCount() {
		return sizes.length;
	}

	public AppSize getItem(int position) {
		return sizes[position];
	}

	public long getItemId(int position) {
		return sizes[position].getId();
	}

	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
	}

	public SpinnerAdapter(StoreProductsActivity activity,
			int textViewResourceId, AppSize[] sizes) {
		super(activity, textViewResourceId);

		this.sizes = sizes;
		this.context = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		// A null convertView gets a new TextView; a non-null one is reused as the label, so it
		// must already be a TextView.
		TextView label = (TextView) convertView;

		if (convertView == null) {
			label = new TextView(context);
			convertView = label;
		}

		label.setText("$" + sizes[position].getPrice());
		return convertView;
	}
}
