// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

public class AstroOps {
	public static final double J2000 = 2451545.0;

	/**
	 * Julian millennia from J2000.
	 */
	public static double toMillenia(double jd) {
		return (jd - J2000) / 365250.0;
	}

	public static double toDays(double hours) {
		return hours / 24.0;
	}

	/**
	 * Mean obliquity of the ecliptic (IAU 1980) in radians, for Julian millennia from J2000.
	 */
	public static double meanObliquity(double millennia) {
		double t = millennia * 10.0;
		return Math.toRadians(23.4392911111 + (-46.8150 + (-0.00059 + 0.001813 * t) * t) * t / 3600.0);
	}

	/**
	 * Greenwich mean sidereal time (IAU 1982) in radians, for a Julian date in UT.
	 */
	public static double greenwichSiderealTime(double jd) {
		double d = jd - J2000;
		double t = d / 36525.0;
		double deg = 280.46061837 + 360.98564736629 * d + (0.000387933 - t / 38710000.0) * t * t;
		return Math.toRadians(deg - 360.0 * Math.floor(deg / 360.0));
	}
}
