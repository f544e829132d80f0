/*
 * Turns an address string into a Location in the background and passes it to an AsyncCaller with
 * the request code. doInBackground first asks the platform Geocoder for one match. If that throws
 * an IOException or finds nothing, it queries the Google geocoding web service over HTTPS and
 * reads the first result's coordinates from the JSON reply. A null result means neither source
 * produced a location. The caller must also be a Context, because it builds the dialog and the
 * Geocoder.
 */
package com.github.dorletia;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.NoQProgressDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class AsyncGetLocationFromAddress extends
		AsyncTask<String, Void, Location> {

	private static final String TAG = "AsyncGetLocationFromAddress";

	Context context; 
	int requestCode;
	Dialog dialog;
	AsyncCaller caller;

	public AsyncGetLocationFromAddress(AsyncCaller caller, int requestCode) {
		this.caller = caller;
		this.dialog = new NoQProgressDialog((Context) caller,
				R.drawable.loading_logo);
		this.requestCode = requestCode;
		this.context = (Context) caller;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Location doInBackground(String... params) {

		// Only the first parameter is read.
		String addressString = params[0];
		List<Address> returnedAddress = null;
		Location addressLocation = null;
		if (addressString == null) {
			Log.d(TAG, "Null argument passed");
		} else {
			Log.i(TAG, "Retrieving location for address : " + addressString);
		}
		// At most one match is requested; an IOException sends the lookup straight to the web
		// service.
		try {
			Geocoder coder = new Geocoder(context);
			returnedAddress = coder.getFromLocationName(addressString, 1);
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
			Log.i(TAG,
					"Exception thrown, trying Google Map web API instead...");
			addressLocation = getLocationFromWebApi(addressString);
		}

		// Skipped when the web service already gave a location. Otherwise the Geocoder's first
		// match is used, or the web service is tried when the Geocoder gave null or an empty list.
		if (addressLocation == null) {
			if (returnedAddress != null && returnedAddress.size() > 0) {
				// The provider name is empty because these coordinates come from geocoding, not
				// from a location provider.
				addressLocation = new Location("");
				addressLocation.setLatitude(returnedAddress.get(0)
						.getLatitude());
				addressLocation.setLongitude(returnedAddress.get(0)
						.getLongitude());
			} else {
				addressLocation = getLocationFromWebApi(addressString);
				if (addressLocation != null) {
				} else {
					addressLocation = null;
				}
			}
		}
		return addressLocation;
	}

	private Location getLocationFromWebApi(String addressString) {

		Location addressLocation;
		String getURL;
		try {
			// The address is URL-encoded as UTF-8 so that spaces and punctuation survive in the
			// query string, e.g. "1 Main St" becomes "1+Main+St".
			getURL = "https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address="
					+ URLEncoder.encode(addressString, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG, e1.getMessage(), e1);
			return null;
		}
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			URL url = new URL(getURL);
			con = (HttpURLConnection) url.openConnection();
			// Reads wait up to 10 s and connecting up to 15 s, so a stalled server cannot hold the
			// worker thread indefinitely.
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.addRequestProperty("Accept", "application/json");
			con.connect();
			is = con.getInputStream();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// No response stream means the request failed
		if (is == null) {
			if (con != null) {
				con.disconnect();
			}
			return null;
		}
		// Lines are joined without separators, which the JSON parser does not need.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			// A read broken off gives no location; the part read is not parsed.
			try {
				rd.close();
			} catch (IOException e1) {
				Log.e(TAG, e1.getMessage(), e1);
			}
			con.disconnect();
			return null;
		}
		con.disconnect();
		String jString = sb.toString();

		JsonParser parser = new JsonParser();
		JsonElement rootElement = parser.parse(jString);
		JsonObject rootObject = rootElement.getAsJsonObject();
		/*
		 * The root object must have one status attribute, which can be OK,
		 * ZERO_RESULTS or INVALID_REQUEST. Only a status=OK entry will have a
		 * results attribute.
		 */
		if (rootObject.get("status").getAsString().equals("OK")) {
			// Coordinates are taken from results[0].geometry.location, using its lat and lng
			// fields.
			JsonArray results = rootObject.getAsJsonArray("results");

			// Only the first result is used.
			JsonObject result = results.get(0).getAsJsonObject()
					.get("geometry").getAsJsonObject();
			JsonObject location = result.get("location").getAsJsonObject();
			addressLocation = new Location("");
			addressLocation.setLatitude(location.get("lat").getAsDouble());
			addressLocation.setLongitude(location.get("lng").getAsDouble());
			// Not bothering with Accuracy

		} else {
			addressLocation = null;
		}
		return addressLocation;
	}

	@Override
	protected void onPostExecute(Location result) {
		// The dialog is dismissed only if something showed it, since nothing in this class calls
		// show.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		caller.onBackgroundTaskCompleted(requestCode, result);
	}
}
