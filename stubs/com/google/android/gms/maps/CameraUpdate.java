// Stand-in for Google Maps, a map service and renderer that is not rebuilt here: it keeps what the
// app gives it and hands it back, with no tiles and no drawing. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final CameraPosition position;
	private final LatLngBounds bounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		this.position = position;
		this.bounds = bounds;
	}

	/**
	 * A bounds update centres the camera on the bounds and keeps zoom, tilt and bearing.
	 */
	CameraPosition apply(CameraPosition current) {
		if (position != null)
			return position;
		// Zoom is kept here, unlike Google Maps, which zooms to fit the bounds.
		return new CameraPosition(bounds.getCenter(), current.zoom, current.tilt, current.bearing);
	}
}
