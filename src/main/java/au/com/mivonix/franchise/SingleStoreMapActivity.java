/*
 * Shows a map with a default marker at the user's location from NoQ and a custom marker, titled
 * with the store's name, for the store in the "storeId" extra. The store is looked up in NoQ by
 * id, then taken from NoQ's temporary store; with neither, the activity finishes. On the first
 * camera change, the camera is fitted once to the bounds of both points.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class SingleStoreMapActivity extends FragmentActivity {
	private GoogleMap mMap;
	private static final String TAG = "SingleStoreMap";
	private NoQ noq;
	private AppStore store;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.storesmapfragment);
		
		// Get storeId from intent that started the activity
		int storeId = getIntent().getIntExtra("storeId", 0);
		Log.i(TAG, "StoreId is : " + storeId);
		
		// getMap() returns the map synchronously and may return null, which showLayout checks.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		noq = (NoQ) getApplicationContext();
		store = noq.getStoreById(storeId);
		
		if (store == null) {
			checkIfStoreAvailable();
		} else {
			showLayout();
		}
	}
	
	/**
	 * Used when the id lookup misses. It falls back to the temporary store NoQ holds, or closes
	 * the screen.
	 */
	private void checkIfStoreAvailable() {
		if (noq.getTempStore() != null) {
			store = noq.getTempStore();
			showLayout();
		} else
			finish();
	}
	
	private void showLayout() {
		// getMap() is null when Play services are unavailable; the screen then stays without markers.
		if (mMap == null)
			return;
		LatLng myLatLng = new LatLng(noq.getMyLocation().getLatitude(), noq.getMyLocation().getLongitude());
		LatLng storeLatLng = new LatLng(store.getLatitude(), store.getLongitude());

		// Create bounds to fit into the right position
		final LatLngBounds bounds = new LatLngBounds.Builder().include(myLatLng).include(storeLatLng).build();

		mMap.addMarker(new MarkerOptions().position(myLatLng));

		// Bounds with padding can only be applied once the map has been laid out, and the first
		// camera change comes after that. The listener then removes itself, so later pans by the
		// user are not overridden.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// 150 is the padding in pixels kept around the two points.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
				// Stop moving the camera and the listener 
				mMap.setOnCameraChangeListener(null);
			}
		});

		MarkerOptions storeMarker = new MarkerOptions().position(storeLatLng).icon(BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker)).title(store.getName());

		mMap.addMarker(storeMarker);

	}
}
