/*
 * Wraps an Android Location with a display name, a country name and a geocoded flag, and exposes
 * latitude, longitude, altitude, bearing and speed through it. An invalid point is marked by
 * setting latitude and longitude to -999.9 under the "void" provider, and isValid tests against
 * -998.9. The static helpers turn degrees or radians plus height into earth-centred XYZ metres on
 * an ellipsoid made from R_EQUATOR and R_POLE, and geoDistance measures the straight line between
 * two such points.
 */
package sylelor.utils;

import android.location.Location;

public class GeoCoordinate {
	
    public static final String DEFAULT_PROVIDER = "GeoCoordinate";
    public static final String INVALID_PROVIDER = "void";
	
	/**
	 * Used as the ellipsoid's semi-axes in latLonRadH2XYZ; the result is in the same unit as these
	 * values.
	 */
	public static final double R_EQUATOR = 6378137.0;
	public static final double R_POLE = 6356752.3142;
	
	public Location location;
	
	public String name;
	public String countryName;
	public boolean isGeocoded;
	
	/**
	 * Stores the given Location itself, not a copy, so setLat and similar setters change the
	 * caller's object; the provider string becomes the name.
	 */
	public GeoCoordinate(Location location) {
		if (location != null) {
			this.location = location;
			this.name = location.getProvider();
			this.countryName = "";
		} else {
			this.location = new Location(INVALID_PROVIDER);
			this.name = "";
			this.countryName = "";
			this.location.setLatitude(-999.9);			
			this.location.setLongitude(-999.9);	
		}
		isGeocoded = false;
		
	}
	
	public GeoCoordinate(double lat, double lon, double alt_m, double accuracy_m, String name) {
		this.location = new Location(DEFAULT_PROVIDER);	
		this.location.setLatitude(lat);			
		this.location.setLongitude(lon);			
		this.location.setAltitude(alt_m);
		this.location.setAccuracy((float) accuracy_m);
		if (name != null) {
			this.name = name;
		} else {
			this.name = "";
		}
		this.countryName = "";
		isGeocoded = false;
	}
	
	public GeoCoordinate(double lat, double lon, double alt_m, String name) {
		this.location = new Location(DEFAULT_PROVIDER);	
		this.location.setLatitude(lat);			
		this.location.setLongitude(lon);			
		this.location.setAltitude(alt_m);
		if (name != null) {
			this.name = name;
		} else {
			this.name = "";
		}
		this.countryName = "";
		isGeocoded = false;
	}
	
	public GeoCoordinate(double lat, double lon, double alt_m, double heading, double speed, String name) {
		this.location = new Location(DEFAULT_PROVIDER);	
		this.location.setLatitude(lat);			
		this.location.setLongitude(lon);			
		this.location.setAltitude(alt_m);
		this.location.setSpeed((float) speed);
		this.location.setBearing((float) heading);
		if (name != null) {
			this.name = name;
		} else {
			this.name = "";
		}
		this.countryName = "";
		isGeocoded = false;
	}
	
	public GeoCoordinate(double lat, double lon, double alt_m) {
		this.location = new Location(DEFAULT_PROVIDER);	
		this.location.setLatitude(lat);			
		this.location.setLongitude(lon);			
		this.location.setAltitude(alt_m);
		this.name = "";
		this.countryName = "";
		isGeocoded = false;
	}
	
	public GeoCoordinate(double lat, double lon, String name) {
		this.location = new Location(DEFAULT_PROVIDER);	
		this.location.setLatitude(lat);			
		this.location.setLongitude(lon);			
		if (name != null) {
			this.name = name;
		} else {
			this.name = "";
		}
		this.countryName = "";
		isGeocoded = false;
	}
	
	public GeoCoordinate(double lat, double lon) {
		this.location = new Location(DEFAULT_PROVIDER);	
		this.location.setLatitude(lat);			
		this.location.setLongitude(lon);			
		this.name = "";
		this.countryName = "";
		isGeocoded = false;
	}
	
	/**
	 * Starts in the invalid state, which isValid reports as false until setLat and setLon give
	 * values above -998.9.
	 */
	public GeoCoordinate() {
		this.location = new Location(INVALID_PROVIDER);	
		this.name = "";
		this.countryName = "";
		isGeocoded = false;
		this.location.setLatitude(-999.9);			
		this.location.setLongitude(-999.9);	
	}
	
	public double getLat() {
		return this.location.getLatitude();
	}

	public double getLon() {
		return this.location.getLongitude();
	}
	
	public double getLatRadians() {
		return  Math.toRadians(this.location.getLatitude());
	}

	public double getLonRadians() {
		return  Math.toRadians(this.location.getLongitude());
	}
	
	public void setLat(double lat_degrees) {
		this.location.setLatitude(lat_degrees);
	}

	public void setLon(double lon_degrees) {
		this.location.setLongitude(lon_degrees);
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * The country is appended after a comma only if it is non-empty.
	 */
	public String getNameAndCountry() {
		String l = this.name;
		if (! this.countryName.equals("")) l += (", " + this.countryName);
		return l;
	}
	
	public double getHeight() {
		return this.location.getAltitude();
	}

	public double getAlt() {
		return this.location.getAltitude();
	}

	public void setAlt(double alt_m) {
		this.location.setAltitude(alt_m);
	}
	
	public double getAccuracy() {
		return this.location.getAccuracy();
	}
	
	public double getBearing() {
		return this.location.getBearing();
	}
	
	public double getBearingRad() {
		return  Math.toRadians(this.location.getBearing());
	}
	
	public double getSpeed() {
		return this.location.getSpeed();
	}

	public boolean isValid() {
		return this.location.getLatitude() > -998.9 && this.location.getLongitude() > -998.9;
	}
	
	/**
	 * Returns a new Location built from the wrapped one, so changing the result leaves this object
	 * unchanged.
	 */
	public Location toLocation() {
		return new Location(this.location);
	}
	
	/**
	 * Longitude comes before latitude here.
	 */
	@Override
	public String toString() {
		if (this.name != "") {
			return this.name + ": " + this.location.getLongitude() + "/" + this.location.getLatitude();
		} else {
			return this.location.getLongitude() + "/" + this.location.getLatitude();
		}
	}

	/**
	 * xyz must have at least three elements; it is filled in place with metres.
	 */
	public void toXYZ(double[] xyz) {
		latLonH2XYZ(this.location.getLatitude(), this.location.getLongitude(), this.location.getAltitude(), xyz);
	}

	public static void latLonH2XYZ(double latDegree, double lonDegree, double H, double[] xyz) {
		latLonRadH2XYZ(Math.toRadians(latDegree), Math.toRadians(lonDegree), H, xyz);
	}

	// geodetic (ellipsoid) coordinates to earth-centred cartesian coordinates
	public static void latLonRadH2XYZ(double latRad, double lonRad, double H, double[] xyz) {
		double sinPhi = Math.sin(latRad); 
		// EPSILON is the ellipsoid's eccentricity, sqrt(a² − b²) / a.
		double EPSILON = Math.sqrt(R_EQUATOR * R_EQUATOR - R_POLE * R_POLE) / R_EQUATOR;
		// nPhi is the radius of curvature at this latitude; it equals R_EQUATOR at the equator and
		// grows toward the poles.
		double nPhi = R_EQUATOR / Math.sqrt(1.0 - EPSILON*EPSILON*sinPhi*sinPhi);
		// At latitude 0, longitude 0 and H 0 this gives (6378137, 0, 0).
		xyz[0] = (nPhi + H) * Math.cos(latRad) * Math.cos(lonRad);
		xyz[1] = (nPhi + H) * Math.cos(latRad) * Math.sin(lonRad);
		// At the pole nPhi is a²/b, and (1 − e²)·a²/b reduces to b, so Z equals R_POLE when H is
		// 0.
		xyz[2] = ((1.0 - (EPSILON*EPSILON))* nPhi + H) * sinPhi;
	}
	
	/**
	 * Gives the straight chord through the earth between two XYZ points, not the distance along
	 * the surface.
	 */
	public static double geoDistance(double[] xyz1, double[] xyz2) {
		double dx = xyz1[0] - xyz2[0];
		double dy = xyz1[1] - xyz2[1];
		double dz = xyz1[2] - xyz2[2];
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

}
