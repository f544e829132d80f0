/*
 * Stand-in replacement for Google Maps' GoogleMap (com.google.android.gms.maps), written for this
 * project because the Google Play services maps SDK is not served by any package registry these
 * machines reach. The real class drives a map renderer; this plain stand-in draws nothing.
 *
 * What it does: keeps the markers it is given (addMarker) and the listeners set on it, with public
 * getters so a test can read them and simulate, for example, an info-window click by calling
 * getOnInfoWindowClickListener().onInfoWindowClick(getMarkers().get(i)). moveCamera points the
 * camera at the update's bounds centre and, as the real map does after a camera move, calls the
 * camera-change listener later on the main thread (a posted message, so a listener that moves the
 * camera and then removes itself runs once). The map's first layout (SupportMapFragment's view)
 * also calls the camera-change listener once.
 * What it does not do: no tiles, no drawing, no gestures, no info windows, no location layer.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private CameraUpdate lastCameraUpdate;

	GoogleMap() {
	}

	/**
	 * A marker with no position is accepted here; Google Maps throws IllegalArgumentException
	 * instead.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markers.size(), options);
		markers.add(marker);
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/**
	 * This works before layout; Google Maps throws IllegalStateException for a bounds update with
	 * padding while the map has no size.
	 */
	public void moveCamera(CameraUpdate update) {
		lastCameraUpdate = update;
		cameraPosition = update.applyTo(cameraPosition);
		postCameraChange();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Markers added so far, in the order added (stand-in only). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** The listener last given to setOnInfoWindowClickListener, or null (stand-in only). */
	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	/** The listener last given to setOnCameraChangeListener, or null (stand-in only). */
	public OnCameraChangeListener getOnCameraChangeListener() {
		return onCameraChangeListener;
	}

	/** The update last given to moveCamera, or null (stand-in only). */
	public CameraUpdate getLastCameraUpdate() {
		return lastCameraUpdate;
	}

	/** Called by SupportMapFragment when its view is first laid out. */
	void onMapLaidOut() {
		postCameraChange();
	}

	private void postCameraChange() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the message runs, so one removed meanwhile is not called.
				OnCameraChangeListener listener = onCameraChangeListener;
				if (listener != null) {
					listener.onCameraChange(cameraPosition);
				}
			}
		});
	}
}
