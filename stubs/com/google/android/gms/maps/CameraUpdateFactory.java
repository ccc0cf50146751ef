// Stand-in for Google Maps, a map service and renderer that is not rebuilt here: it keeps what the
// app gives it and hands it back, with no tiles and no drawing. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position, null);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Padding is ignored here; Google Maps keeps it clear around the bounds.
		return new CameraUpdate(null, bounds);
	}
}
