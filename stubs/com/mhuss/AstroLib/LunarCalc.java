// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * The Moon from a truncated lunar series: the main periodic terms of the ELP-2000/82 theory
 * as published by J. Meeus (Astronomical Algorithms, ch. 47), about 10 arcseconds.
 */
public class LunarCalc {
	public static final double SYNODIC_MONTH = 29.530588861;
	public static final double AU_KM = 149597870.7;

	// multiples of D, M, M', F; longitude [1e-6 deg]; distance [m]
	private static final int[][] LR = {
		{ 0, 0, 1, 0, 6288774, -20905355 }, { 2, 0, -1, 0, 1274027, -3699111 },
		{ 2, 0, 0, 0, 658314, -2955968 }, { 0, 0, 2, 0, 213618, -569925 },
		{ 0, 1, 0, 0, -185116, 48888 }, { 0, 0, 0, 2, -114332, -3149 },
		{ 2, 0, -2, 0, 58793, 246158 }, { 2, -1, -1, 0, 57066, -152138 },
		{ 2, 0, 1, 0, 53322, -170733 }, { 2, -1, 0, 0, 45758, -204586 },
		{ 0, 1, -1, 0, -40923, -129620 }, { 1, 0, 0, 0, -34720, 108743 },
		{ 0, 1, 1, 0, -30383, 104755 }, { 2, 0, 0, -2, 15327, 10321 },
		{ 0, 0, 1, 2, -12528, 0 }, { 0, 0, 1, -2, 10980, 79661 },
		{ 4, 0, -1, 0, 10675, -34782 }, { 0, 0, 3, 0, 10034, -23210 },
		{ 4, 0, -2, 0, 8548, -21636 }, { 2, 1, -1, 0, -7888, 24208 },
		{ 2, 1, 0, 0, -6766, 30824 }, { 1, 0, -1, 0, -5163, -8379 },
		{ 1, 1, 0, 0, 4987, -16675 }, { 2, -1, 1, 0, 4036, -12831 },
		{ 2, 0, 2, 0, 3994, -10445 }, { 4, 0, 0, 0, 3861, -11650 },
		{ 2, 0, -3, 0, 3665, 14403 }, { 0, 1, -2, 0, -2689, -7003 },
		{ 2, 0, -1, 2, -2602, 0 }, { 2, -1, -2, 0, 2390, 10056 },
		{ 1, 0, 1, 0, -2348, 6322 }, { 2, -2, 0, 0, 2236, -9884 } };

	// multiples of D, M, M', F; latitude [1e-6 deg]
	private static final int[][] B = {
		{ 0, 0, 0, 1, 5128122 }, { 0, 0, 1, 1, 280602 }, { 0, 0, 1, -1, 277693 },
		{ 2, 0, 0, -1, 173237 }, { 2, 0, -1, 1, 55413 }, { 2, 0, -1, -1, 46271 },
		{ 2, 0, 0, 1, 32573 }, { 0, 0, 2, 1, 17198 }, { 2, 0, 1, -1, 9266 },
		{ 0, 0, 2, -1, 8822 }, { 2, -1, 0, -1, 8216 }, { 2, 0, -2, -1, 4324 },
		{ 2, 0, 1, 1, 4200 }, { 2, 1, 0, -1, -3359 }, { 2, -1, -1, 1, 2463 },
		{ 2, -1, 0, 1, 2211 }, { 2, -1, -1, -1, 2065 }, { 0, 1, -1, -1, -1870 },
		{ 4, 0, -1, -1, 1828 }, { 0, 1, 0, 1, -1794 } };

	/**
	 * Geocentric longitude, latitude (radians, ecliptic and mean equinox of date) and distance
	 * (AU) of the Moon, for Julian millennia from J2000 (dynamical time).
	 */
	public static void moonPosition(double millennia, double[] lbr) {
		double t = millennia * 10.0;
		double lMean = 218.3164477 + 481267.88123421 * t;
		double[] arg = { Math.toRadians(297.8501921 + 445267.1114034 * t),		// D
				Math.toRadians(357.5291092 + 35999.0502909 * t),				// M
				Math.toRadians(134.9633964 + 477198.8675055 * t),				// M'
				Math.toRadians(93.2720950 + 483202.0175233 * t) };				// F
		double e = 1 - 0.002516 * t;		// shrinking eccentricity of the Earth's orbit
		double sumL = 0, sumR = 0, sumB = 0;
		for (int[] term : LR) {
			double f = Math.pow(e, Math.abs(term[1]));
			double angle = term[0] * arg[0] + term[1] * arg[1] + term[2] * arg[2] + term[3] * arg[3];
			sumL += term[4] * f * Math.sin(angle);
			sumR += term[5] * f * Math.cos(angle);
		}
		for (int[] term : B)
			sumB += term[4] * Math.pow(e, Math.abs(term[1]))
					* Math.sin(term[0] * arg[0] + term[1] * arg[1] + term[2] * arg[2] + term[3] * arg[3]);
		lbr[0] = Math.toRadians(lMean + sumL / 1e6);
		lbr[1] = Math.toRadians(sumB / 1e6);
		lbr[2] = (385000.56 + sumR / 1000.0) / AU_KM;
	}

	/**
	 * Days since new Moon: the Moon's elongation east of the Sun, as a share of the synodic
	 * month.
	 */
	public static double ageOfMoonInDays(double jd) {
		double millennia = AstroOps.toMillenia(jd);
		double[] moon = new double[3];
		moonPosition(millennia, moon);
		LocationElements earth = new LocationElements();
		Vsop.calcAllLEs(earth, millennia, 3);
		double elongation = moon[0] - (earth.getLongitude() + Math.PI);
		elongation -= 2 * Math.PI * Math.floor(elongation / (2 * Math.PI));
		return elongation / (2 * Math.PI) * SYNODIC_MONTH;
	}
}
