// Stand-in for Google Maps, a map service and renderer that is not rebuilt here: it keeps what the
// app gives it and hands it back, with no tiles and no drawing. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Stored unclamped and unwrapped, unlike Google Maps.
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
