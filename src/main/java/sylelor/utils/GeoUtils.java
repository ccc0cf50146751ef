/*
 * Converts between radian and metre values, android Location objects and the app's GeoCoordinate,
 * and formats places as text. createLoc and distBear2Latlon work in radians internally but store
 * degrees in the Location. getLocation asks the best enabled fine-accuracy provider for its last
 * fix, and both getCurrentCoordinates overloads wrap it, falling back to a given or new
 * GeoCoordinate. makeLocString prefixes the output of makeCoordString with the place name.
 */
package sylelor.utils;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class GeoUtils {

	/**
	 * Latitude and longitude in radians, height in metres; the Location holds degrees.
	 */
	public static Location createLoc(double latRad, double lonRad, double alt_m) {
		Location l = new Location(GeoCoordinate.DEFAULT_PROVIDER);
		l.setLatitude(Math.toDegrees(latRad));
		l.setLongitude(Math.toDegrees(lonRad));
		l.setAltitude(alt_m);
		return l;
	}

	/**
	 * Puts "to" at distKm and bearingDeg (from north) from "from", on a sphere of
	 * AstroUtils.R_EARTH. Only latitude and longitude of "to" change.
	 */
	public static void distBear2Latlon(Location from, double distKm, double bearingDeg, Location to) {
		// d is the central angle in radians, the distance divided by the sphere's radius, so
		// R_EARTH must be in the same unit as distKm.
		double d = distKm / AstroUtils.R_EARTH;
		double brg = Math.toRadians(bearingDeg);
		double lat1 = Math.toRadians(from.getLatitude());
		double lon1 = Math.toRadians(from.getLongitude());
		// Great-circle destination: with bearing 0, this reduces to sin(lat1)cos d + cos(lat1)sin
		// d = sin(lat1 + d), so due north simply adds d to the latitude.
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brg));
		double lon2 = lon1 + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(lat1),
				Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		to.setLatitude(Math.toDegrees(lat2));
		// atan2 of sine and cosine wraps the longitude into -180 to 180 degrees; for example, 190°
		// becomes -170°.
		to.setLongitude(Math.toDegrees(Math.atan2(Math.sin(lon2), Math.cos(lon2))));
	}

	/**
	 * Last fix of the best enabled provider, or null when there is none.
	 */
	public static Location getLocation(LocationManager locationManager) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		try {
			// With no enabled provider, getBestProvider gives null and getLastKnownLocation
			// throws, as it does with SecurityException when permission is missing; both are
			// RuntimeExceptions and end in null. A provider without a stored fix also returns
			// null.
			return locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
		} catch (RuntimeException e) {		// no provider enabled
			return null;
		}
	}

	/**
	 * The current fix, or an invalid GeoCoordinate when there is none.
	 */
	public static GeoCoordinate getCurrentCoordinates(LocationManager locationManager) {
		return getCurrentCoordinates(locationManager, new GeoCoordinate());
	}

	/**
	 * The current fix, or previous when there is none.
	 */
	public static GeoCoordinate getCurrentCoordinates(LocationManager locationManager, GeoCoordinate previous) {
		Location location = getLocation(locationManager);
		// previous is returned as it is, so the caller gets the same object it passed in.
		return location != null ? new GeoCoordinate(location) : previous;
	}

	/**
	 * Name and country, then the coordinates; on separate lines when newLine is set.
	 */
	public static String makeLocString(GeoCoordinate loc, String coordForm, boolean newLine) {
		String s = loc.getNameAndCountry();
		// An empty name and country leaves only the coordinates, with no leading separator.
		if (!s.equals(""))
			s += newLine ? "\n" : ", ";
		return s + makeCoordString(loc, coordForm);
	}

	public static String makeCoordString(GeoCoordinate loc, String coordForm) {
		// Latitude first, then longitude, both in the coordForm format.
		return AstroUtils.DMSStrgDeg(loc.getLat(), coordForm) + ", " + AstroUtils.DMSStrgDeg(loc.getLon(), coordForm);
	}
}
