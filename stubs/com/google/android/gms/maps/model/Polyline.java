// Stand-in for Google Maps, a map service and renderer that is not rebuilt here: it keeps what the
// app gives it and hands it back, with no tiles and no drawing. Only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final PolylineOptions options;

	/**
	 * Made by GoogleMap.addPolyline only.
	 */
	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public void setPoints(List<LatLng> points) {
		options.points.clear();
		options.points.addAll(points);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(options.points);
	}
}
