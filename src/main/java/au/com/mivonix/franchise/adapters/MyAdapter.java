/*
 * Pages a list of featured stores' logos for a ViewPager, four logos to a page. The constructor
 * loads one drawable per store, in list order, into a static list and then works out the page
 * count. instantiateItem inflates a four-image gallery for a page and fills it from that page's
 * slice of the list, and destroyItem takes the gallery off the pager again. Because images is
 * static, building another adapter replaces the drawables that every existing instance reads.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.Util;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends PagerAdapter {
    private static final String TAG = "MyAdapter";
    /**
     * Shared by all instances; index i holds the logo of featuredStores entry i, so it must be
     * filled in the same order as that list.
     */
    private static List<Drawable> images;
    private List<AppStore> featuredStores;
    private int viewPages;

    public MyAdapter(List<AppStore> featuredStores) {
        this.featuredStores = featuredStores;
        loadDrawables();
        // Rounds up so that a partly filled last page is still shown: 6 stores give ceil(1.5) = 2
        // pages, 8 stores give exactly 2, and an empty list gives 0 pages.
        viewPages = (int) Math.ceil(featuredStores.size() / 4f);
        Log.d(TAG, "Number of view pages : " + viewPages);
    }

    private void loadDrawables() {
        List<Drawable> drawables = new ArrayList<Drawable>();

        for (AppStore store : featuredStores) {
            drawables.add(Util.drawableFromUrl(store.getLogoFeaturedUrl()));
        }
        MyAdapter.images = drawables;
    }

    @Override
    public int getCount() {
        return viewPages;
    }

    @Override
    public Object instantiateItem(View collection, int position) {

        LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout imageGallery = (LinearLayout) inflater.inflate(R.layout.image_gallery, null);
        Log.i(TAG, "Instantiating item at position: " + position);
        // Equals position * 4, the index of the first logo on this page: page 1 starts at index 4.
        int firstImageIndex = position + (position * 3);

        ImageView imageView1 = (ImageView) imageGallery.findViewById(R.id.imageView1);
        ImageView imageView2 = (ImageView) imageGallery.findViewById(R.id.imageView2);
        ImageView imageView3 = (ImageView) imageGallery.findViewById(R.id.imageView3);
        ImageView imageView4 = (ImageView) imageGallery.findViewById(R.id.imageView4);

        // The first slot needs no bounds check because every page below getCount starts at an
        // index that exists.
        imageView1.setImageDrawable(images.get(firstImageIndex));

        // Later slots are set only when a logo exists, so on the last page of 6 stores (indices 4
        // and 5) views 3 and 4 stay as the layout inflates them.
        if (firstImageIndex + 1 < images.size()) {
            imageView2.setImageDrawable(images.get(firstImageIndex + 1));
        }
        if (firstImageIndex + 2 < images.size()) {
            imageView3.setImageDrawable(images.get(firstImageIndex + 2));
        }
        if (firstImageIndex + 3 < images.size()) {
            imageView4.setImageDrawable(images.get(firstImageIndex + 3));
        }

        ((ViewPager) collection).addView(imageGallery);

        return imageGallery;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((LinearLayout) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Identity comparison works because instantiateItem returns the inflated gallery itself as
        // the page's key object.
        return view == ((LinearLayout) object);
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // No state is saved, so restoreState has nothing to read and is left empty.
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }
}
