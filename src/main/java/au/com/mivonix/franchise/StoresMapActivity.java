/*
 * Shows the stores cached in the NoQ application on a map, with one default marker at the user's
 * current location and one custom-icon marker per store, titled with the store's name. Every point
 * is collected into a bounds builder, and the camera is fitted to those bounds on the first camera
 * change. Tapping a store marker's info window opens the product-category screen for that store.
 * The NoQ application must already hold a current location before this screen opens.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class StoresMapActivity extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener
{
    private static final String TAG = "StoresMapActivity";
    /**
     * Set once in onCreate and left null only when onCreate returned early.
     */
    private GoogleMap mMap;
    
    private NoQ noq;
    /**
     * Kept so that onInfoWindowClick can map a marker title back to a store.
     */
    private ArrayList<AppStore> stores;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.storesmapfragment);

	// getMap() is null when Play services are unavailable; the screen then stays without markers.
	mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	if (mMap == null)
	    return;
	
	noq = (NoQ)getApplication();
	stores=noq.getStores();
	
	if(stores!=null)
	{	
	    // Assumes NoQ already holds a location, because getMyLocation() is dereferenced here
	    // without a null check.
	    LatLng myLatLng = new LatLng(noq.getMyLocation().getLatitude(), noq.getMyLocation().getLongitude());

	    mMap.addMarker(new MarkerOptions()
	    .position(myLatLng));
	    
	    // Seeded with the user's own position, so the fitted view always includes the user; with
	    // no stores, the bounds collapse to that single point.
	    final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder().include(myLatLng);

	    for (AppStore store : stores)
	    {
		LatLng latLng = new LatLng(store.getLatitude(), store.getLongitude());
		boundsBuilder.include(latLng);
		mMap.addMarker(new MarkerOptions()
		.position(latLng)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
		.title(store.getName()));
	    }
	    // Registered after every marker exists, so a tap always lands on a marker whose store is
	    // in the list.
	    mMap.setOnInfoWindowClickListener(this);
	    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
	    {

		@Override
		public void onCameraChange(CameraPosition arg0)
		{
		    // fit all markers once the map has been laid out, then stop listening
		    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
		    mMap.setOnCameraChangeListener(null);
		    
		}
	    });
	}
	else
	    finish();
	
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
	// get the store we clicked
	String storeName = marker.getTitle();

	// Markers are matched to stores by title, so the first store with the marker's name is opened.
	for (AppStore store : stores)
	{
	    if (store.getName().equals(storeName))
	    {
		Intent intent = new Intent(StoresMapActivity.this, StoreProductCategoriesActivity.class);
		// Only the store id is passed on; none of the extras from the screen that opened the map
		// are carried over.
		intent.putExtra("storeId", store.getId());
		startActivity(intent);
		break;
	    }
	}
	
    }

    
}
