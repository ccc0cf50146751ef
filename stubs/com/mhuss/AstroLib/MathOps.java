// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * Polar vectors are {longitude, latitude, radius}, angles in radians.
 */
public class MathOps {
	public static void polarToCartesian(double[] xyz, double lon, double lat, double r) {
		xyz[0] = r * Math.cos(lat) * Math.cos(lon);
		xyz[1] = r * Math.cos(lat) * Math.sin(lon);
		xyz[2] = r * Math.sin(lat);
	}

	public static void polarToCartesian(double[] xyz, double[] lbr) {
		polarToCartesian(xyz, lbr[0], lbr[1], lbr[2]);
	}

	/**
	 * The longitude lies in (-pi, pi].
	 */
	public static void cartesianToPolar(double[] xyz, double[] lbr) {
		double rho = Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1]);
		lbr[0] = Math.atan2(xyz[1], xyz[0]);
		lbr[1] = Math.atan2(xyz[2], rho);
		lbr[2] = Math.sqrt(rho * rho + xyz[2] * xyz[2]);
	}

	/**
	 * Turns the vector by angle about axis 0 (x), 1 (y) or 2 (z), counter-clockwise seen from
	 * the axis' tip; about x by the obliquity takes ecliptic to equatorial coordinates.
	 */
	public static void rotateVector(double[] v, double angle, int axis) {
		int i = (axis + 1) % 3, j = (axis + 2) % 3;
		double c = Math.cos(angle), s = Math.sin(angle);
		double vi = v[i], vj = v[j];
		v[i] = c * vi - s * vj;
		v[j] = s * vi + c * vj;
	}
}
