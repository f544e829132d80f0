/*
 * Stand-in replacement for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), written
 * for this project because the Google Play services maps SDK is not served by any package registry
 * these machines reach. Only newLatLngBounds(bounds, padding), the one factory the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		if (bounds == null) {
			throw new NullPointerException("bounds");
		}
		return new CameraUpdate(bounds, padding);
	}
}
