/*
 * Shows a fixed array of stores as list rows, each with its name, address, suburb line, distance
 * and listing logo. The stores, the location and the image loader are all fixed at construction.
 * Distances therefore reflect the location passed at that time, and showing different stores takes
 * a new adapter. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public class StoresListAdapter extends BaseAdapter {
    private final Context context;
    private final Location myLocation;
    private final ImageLoader imageLoader;
    private final AppStore[] stores;

    public StoresListAdapter(Context ctx, AppStore[] stores, ImageLoader imageLoader, Location myLocation) {
        this.context = ctx;
        this.stores = stores;
        this.imageLoader = imageLoader;
        this.myLocation = myLocation;
    }

    @Override
    public int getCount() {
        // The row count is the array length, so an empty array gives an empty list.
        return stores.length;
    }

    @Override
    public Object getItem(int position) {
        return stores[position];
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each store's id, not from its position.
        return stores[position].getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        AppStore entry = (AppStore) getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_stores, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ic_store);
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.title);

            viewHolder.txtAddress = (TextView) convertView.findViewById(R.id.address);
            // Made visible once when the row is inflated; nothing in this adapter hides it later.
            viewHolder.txtAddress.setVisibility(View.VISIBLE);

            viewHolder.txtCity = (TextView) convertView.findViewById(R.id.city);
            viewHolder.txtDistance = (TextView) convertView.findViewById(R.id.distance);

            viewHolder.sectionHeader = (TextView) convertView.findViewById(R.id.separator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String storeName = entry.getName();
        viewHolder.txtTitle.setText(storeName);
        viewHolder.txtTitle.setSelected(true); // Required for marquee
        viewHolder.txtAddress.setText(entry.getAddress());
        viewHolder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());
        // Metres from distanceTo are divided by 1000 and shown to one decimal, so a store 15600 m
        // away shows "15.6km".
        viewHolder.txtDistance.setText(String.format("%.1f", myLocation.distanceTo(entry.getLocation()) / 1000) + "km");

        URL xUrl = null;
        String logoUrl = null;
        try {
            // These rows use the store's listing logo, where the order rows use its details logo.
            xUrl = new URL(entry.getLogoListingUrl());
            logoUrl = xUrl.toString();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        Log.i("URLEncode", String.valueOf(logoUrl));

        // A malformed URL is logged and no image load is started for this row.
        if (logoUrl != null) {
            imageLoader.DisplayImage(logoUrl, context, viewHolder.imageView);
        }

        return convertView;
    }

    /**
     * Caches a row's child views, stored in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtAddress;
        TextView txtCity;
        TextView txtDistance;
        TextView sectionHeader;
    }
}
