/*
 * Stand-in replacement for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model),
 * written for this project because the Google Play services maps SDK is not served by any package
 * registry these machines reach. It only remembers which drawable resource it names; nothing is
 * loaded or drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable resource id given to BitmapDescriptorFactory.fromResource (stand-in only). */
	public int getResourceId() {
		return resourceId;
	}
}
