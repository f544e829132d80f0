package com.github.dorletia;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import au.com.mivonix.franchise.NoQMenu;

import java.util.List;

/**
 * Delivers a location to the caller. It uses the last known fix if one exists, otherwise waits for
 * an update, and after the retries gives up and uses a fixed fallback.
 */
public class AsyncGetAnyLocation extends AsyncTask<Void, Void, Location> implements
		LocationListener {

	private static final String TAG = "AsyncGetLocation";
	private int count = 0;
	private NoQMenu caller;
	private int requestCode;
	public static final int LOCATING_RETRIES = 8;

	volatile Location mLocation;
	LocationManager mLocationManager;

	public AsyncGetAnyLocation(NoQMenu context, int requestCode) {
		this.caller = context;
		this.requestCode = requestCode;
	}

	@Override
	protected void onPreExecute() {

		mLocationManager = (LocationManager) caller
				.getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = mLocationManager.getProviders(new Criteria(),
				true);
		for (String provider : providers) {

			mLocation = mLocationManager.getLastKnownLocation(provider);
			if (mLocation != null) {
				Log.i(TAG, "Got last known location from provider : "
						+ provider);
				// Returning here skips requestLocationUpdates, so no listener is ever registered
				// in this case.
				return;
			}
		}

		/*
		 * Invoke request for location update; with no enabled provider none is asked, and the
		 * fallback below gives the result
		 */
		String provider = mLocationManager.getBestProvider(new Criteria(), true);
		if (provider != null)
			mLocationManager.requestLocationUpdates(provider, 1000L, 1000F, this);
	}

	@Override
	protected Location doInBackground(Void... params) {

		while (mLocation == null) {
			/*
			 * Second attempt - keep checking for location every second
			 */

			try {
				count++;
				// After LOCATING_RETRIES one-second sleeps (8 × 1000 ms, about 8 s), a fixed
				// fallback location ends the loop, so the result is never null, and the listener
				// is removed.
				if (count > LOCATING_RETRIES) {
					mLocation = new Location("network");
					mLocation.setLatitude(-33.8535146);
					mLocation.setLongitude(151.2229549);
					mLocation.setAccuracy(60);
					mLocationManager.removeUpdates(this);
				} else {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				// An interrupt does not stop the loop. It just moves on to the next count.
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return mLocation;

	}

	@Override
	protected void onPostExecute(Location result) {

		caller.onBackgroundTaskCompleted(requestCode, result);
	}

	@Override
	public void onLocationChanged(Location location) {

		mLocation = location;
		// Removing the listener stops later fixes from replacing mLocation. Setting mLocation here
		// is what ends the doInBackground loop.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
