// Stand-in for Google Maps, a map service and renderer that is not rebuilt here: it keeps what the
// app gives it and hands it back, with no tiles and no drawing. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// Unchecked here; Google Maps rejects a southwest latitude above the northeast one.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double lon = northeast.longitude >= southwest.longitude ? (southwest.longitude + northeast.longitude) / 2
				: (southwest.longitude + northeast.longitude + 360) / 2;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, lon > 180 ? lon - 360 : lon);
	}
}
