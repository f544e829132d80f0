/*
 * Binds a list of orders to list rows, each showing the store the order belongs to. Each order's
 * store is looked up by id in the NoQ cache. The row then shows the store's name, address, suburb
 * line and distance from NoQ's current location in kilometres, plus a details logo loaded through
 * NoQ's ImageLoader. Row views are recycled through a ViewHolder kept in the view's tag. Fonts and
 * paint flags are set only when a row is first inflated, while every bound field is overwritten on
 * each call.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.NoQ;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OrdersListAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount returns 0 until setOrders is called.
     */
    ArrayList<AppOrder> orders = new ArrayList<AppOrder>();
    Context ctx;
    NoQ noq;

    public OrdersListAdapter(Context ctx, NoQ noq) {
        this.ctx = ctx;
        this.noq = noq;
    }

    /**
     * Replaces the list by reference and notifies no observers; the caller must call
     * notifyDataSetChanged for a list already on screen to refresh.
     */
    public void setOrders(ArrayList<AppOrder> orders) {
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public AppOrder getItem(int location) {
        return orders.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the order's own id rather than its position.
        return orders.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        AppOrder order = getItem(position);
        // The store is looked up before the row view is prepared; the fallback for a missing store
        // is applied after.
        AppStore entry = noq.getStoreById(order.getStoreId());
        ImageLoader imageLoader = noq.getImageLoader();

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_stores, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ic_store);
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            // Each newly inflated row loads the same font asset again, once for each of its four
            // text views.
            viewHolder.txtTitle.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            // OR-ing keeps the text view's existing paint flags and adds subpixel positioning.
            viewHolder.txtTitle.setPaintFlags(viewHolder.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            viewHolder.txtAddress = (TextView) convertView.findViewById(R.id.address);
            viewHolder.txtAddress.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            viewHolder.txtAddress.setVisibility(View.VISIBLE);
            viewHolder.txtAddress.setPaintFlags(viewHolder.txtAddress.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            viewHolder.txtCity = (TextView) convertView.findViewById(R.id.city);
            viewHolder.txtCity.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            viewHolder.txtCity.setPaintFlags(viewHolder.txtCity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            viewHolder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
            viewHolder.txtDistance.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            viewHolder.txtDistance.setPaintFlags(viewHolder.txtDistance.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            viewHolder.sectionHeader = (TextView) convertView.findViewById(R.id.separator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // An order whose store is not cached falls back to store 534; when that is not cached
        // either, the row shows no store rather than a recycled row's.
        if (entry == null)
            entry = noq.getStoreById(534);
        if (entry == null) {
            viewHolder.txtTitle.setText("");
            viewHolder.txtAddress.setText("");
            viewHolder.txtCity.setText("");
            viewHolder.txtDistance.setText("");
            viewHolder.imageView.setImageDrawable(null);
            return convertView;
        }

        String storeName = entry.getName();
        viewHolder.txtTitle.setText(storeName);
        viewHolder.txtTitle.setSelected(true); // Required for marquee
        viewHolder.txtAddress.setText(entry.getAddress());
        // Suburb, state and postcode are joined with single spaces into one line.
        viewHolder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());
        // distanceTo gives metres, so dividing by 1000 and formatting to one decimal turns 2340 m
        // into "2.3km"; the decimal mark follows the device's default locale.
        viewHolder.txtDistance.setText(String.format("%.1f", noq.getMyLocation().distanceTo(entry.getLocation()) / 1000) + "km");

        URL xUrl = null;
        String logoUrl = null;
        try {
            // Parsing through URL only validates the address; a malformed one is logged, the
            // image load is skipped and the row's image cleared.
            xUrl = new URL(entry.getLogoDetailsUrl());
            logoUrl = xUrl.toString();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        // String.valueOf logs the word null when the URL failed to parse.
        Log.i("URLEncode", String.valueOf(logoUrl));

        if (logoUrl != null) {
            // The logo is requested through the shared ImageLoader for this row's image view, so a
            // recycled row is rebound to the current store's logo.
            imageLoader.DisplayImage(logoUrl, ctx, viewHolder.imageView);
        } else {
            viewHolder.imageView.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Holds a row's child views so that a recycled row is bound without searching its layout
     * again.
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
