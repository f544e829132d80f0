/*
 * Stand-in replacement for Google Maps' CameraUpdate (com.google.android.gms.maps), written for
 * this project because the Google Play services maps SDK is not served by any package registry
 * these machines reach. Made by CameraUpdateFactory; it remembers the bounds and padding it was made
 * with. Applied by the stand-in GoogleMap, it points the camera at the bounds' centre (the zoom
 * stays, since nothing is drawn and the map has no real size).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The bounds the camera is fitted to (stand-in only). */
	public LatLngBounds getBounds() {
		return bounds;
	}

	/** The padding in pixels around the bounds (stand-in only). */
	public int getPadding() {
		return padding;
	}

	CameraPosition applyTo(CameraPosition current) {
		// Google Maps would also change the zoom to fit the bounds plus the padding.
		return new CameraPosition(bounds.getCenter(), current.zoom, current.tilt, current.bearing);
	}
}
