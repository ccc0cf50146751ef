// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * The observer: latitude, east longitude and time zone in whole hours.
 */
public class ObsInfo {
	protected final double latitudeRad;
	protected final double longitudeRad;
	protected final int timeZone;

	public ObsInfo() {
		this(new Latitude(0), new Longitude(0), 0);
	}

	public ObsInfo(Latitude latitude, Longitude longitude, int timeZone) {
		latitudeRad = latitude.getRadians();
		longitudeRad = longitude.getRadians();
		this.timeZone = timeZone;
	}

	public double getLatitudeRad() {
		return latitudeRad;
	}

	public double getLongitudeRad() {
		return longitudeRad;
	}
}
