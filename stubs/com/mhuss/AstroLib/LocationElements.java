// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * A position as longitude, latitude (radians) and radius, and as x, y, z.
 */
public class LocationElements {
	protected double[] lbr = new double[3];

	public LocationElements() {
	}

	public LocationElements(double[] xyz) {
		MathOps.cartesianToPolar(xyz, lbr);
	}

	public void setLongitude(double lon) {
		lbr[0] = lon;
	}

	public void setLatitude(double lat) {
		lbr[1] = lat;
	}

	public void setRadius(double r) {
		lbr[2] = r;
	}

	public double getLongitude() {
		return lbr[0];
	}

	public double getLatitude() {
		return lbr[1];
	}

	public double getRadius() {
		return lbr[2];
	}

	protected double[] toXYZ() {
		double[] xyz = new double[3];
		MathOps.polarToCartesian(xyz, lbr);
		return xyz;
	}

	public double getX() {
		return toXYZ()[0];
	}

	public double getY() {
		return toXYZ()[1];
	}

	public double getZ() {
		return toXYZ()[2];
	}
}
