/*
 * Stand-in replacement for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model),
 * written for this project because the Google Play services maps SDK is not served by any package
 * registry these machines reach. fromResource(int) gives a descriptor that remembers the resource
 * id; the image itself is never loaded.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
