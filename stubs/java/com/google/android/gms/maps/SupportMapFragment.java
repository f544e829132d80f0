/*
 * Stand-in replacement for Google Maps' SupportMapFragment (com.google.android.gms.maps), written
 * for this project because the Google Play services maps SDK is not served by any package registry
 * these machines reach. It extends support-v4's Fragment so it can be used from a layout's
 * <fragment> tag.
 *
 * What it does: getMap() returns this fragment's stand-in GoogleMap (never null); onCreateView
 * returns a plain empty View, and that view's first layout tells the map it has been laid out (the
 * map then calls its camera-change listener once).
 * What it does not do: draw a map, or check for Google Play services.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	/**
	 * Google Maps' getMap may return null when the map is not ready.
	 */
	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = new View(inflater.getContext());
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				getMap().onMapLaidOut();
			}
		});
		return view;
	}
}
