/*
 * Stand-in replacement for Google Maps' Marker (com.google.android.gms.maps.model), written for this
 * project because the Google Play services maps SDK is not served by any package registry these
 * machines reach. A marker the stand-in GoogleMap made from MarkerOptions; it keeps the options'
 * values for reading. Nothing is drawn and there is no info window.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	/** Made by the stand-in GoogleMap.addMarker; id is unique per map. */
	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** The icon given in the MarkerOptions, or null (stand-in only). */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return "Marker{id=" + id + ", title=" + title + ", position=" + position + "}";
	}
}
