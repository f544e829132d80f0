/*
 * Gets a new location fix in the background while a dialog is shown, then hands it to an
 * AsyncCaller. onPreExecute shows the dialog and registers this object for updates from the best
 * enabled provider, or from the network provider if none is enabled. onLocationChanged stores the
 * first fix in the shared volatile field and unregisters. doInBackground polls that field once a
 * second and puts a fixed fallback in it after the retry limit. onPostExecute then dismisses the
 * dialog and passes the result with the request code. The caller must also be a Context, because
 * it is cast to one.
 */
package com.github.dorletia;

import android.app.Dialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.NoQProgressDialog;

import java.util.List;

public class AsyncGetFreshLocation extends AsyncTask<Void, Void, Location>
		implements LocationListener {
	private static final String TAG = "AsyncGetFreshLocation";
	/**
	 * Written by the listener callback and polled by the worker thread, so volatile makes each
	 * poll see the latest write.
	 */
	private volatile Location mLocation = null;
	
	int requestCode;
	Dialog dialog;
	private LocationManager mLocationManager;
	Context context; 
	AsyncCaller caller;
	
	/**
	 * Creates its own progress dialog, and requestCode keeps its default of 0 in this form.
	 */
	public AsyncGetFreshLocation(AsyncCaller caller) {
		this.caller = caller;
		this.context = (Context) caller;
		this.dialog = new NoQProgressDialog(context,
				R.drawable.loading_logo);
	}

	/**
	 * Reuses the caller's dialog, which onPreExecute shows, so getDialog has to return a non-null
	 * dialog here.
	 */
	public AsyncGetFreshLocation(AsyncCaller caller, int requestCode) {
		this.caller = caller;
		this.dialog = caller.getDialog();
		this.requestCode = requestCode;
		this.context = (Context) caller;
	}

	@Override
	protected void onPreExecute() {
		dialog.show();
		mLocationManager = (LocationManager) ((Context)caller).getSystemService(Context.LOCATION_SERVICE);

		// An empty Criteria with enabledOnly true accepts any enabled provider, so null here means
		// none qualified, and the enabled list is scanned next for its first non-null name.
		String provider = mLocationManager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			Log.i(TAG, "getBestProvider returned null. Checking all providers");
			List<String> pList = mLocationManager.getProviders(true);
			for (String p : pList) {
				if (p != null) {
					Log.d(TAG, "Found enabled provider: " + p);
					provider = p;
					break;
				}
			}
		}

		if (provider == null) {
			// If that still returns null, just use the network provider.
			Log.w(TAG, "No enabled provider found. Forcing use of network provider");
			mLocationManager
					.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							1000L,
							1000F, this);
		}
		else {
			/*
		 	* Invoke request for location update
		 	*/
			mLocationManager
				.requestLocationUpdates(provider, 1000L, 1000F, this);
		}
	}

	@Override
	protected Location doInBackground(Void... params) {
		int count = 0;
		while (mLocation == null) {
			/*
			 * Keep checking for location every second.
			 */
			count ++;
			try {
				// More than 8 passes means about eight seconds without a fix. A fixed fallback is
				// then returned so the caller always gets a non-null location, and the listener is
				// removed.
				if (count > AsyncGetAnyLocation.LOCATING_RETRIES) {
					mLocation = new Location(LocationManager.NETWORK_PROVIDER);
					mLocation.setLatitude(-33.8535146);
					mLocation.setLongitude(151.2229549);
					mLocation.setAccuracy(60F);
					mLocationManager.removeUpdates(this);
				}
				else {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return mLocation;
	}

	@Override
	protected void onPostExecute(Location result) {
		// Dismisses only a dialog that is still showing; the result is then delivered on the main
		// thread.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		caller.onBackgroundTaskCompleted(requestCode, result);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "Got new location: " + location.getLatitude() + ", " + location.getLongitude());
		mLocation = location;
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
