// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * Heliocentric places of the planets from the published mean orbital elements of JPL
 * (E. M. Standish, valid 1800 to 2050, J2000 ecliptic) with their rates, precessed to the
 * ecliptic of date: about an arcminute for the inner planets. Body 3 is the Earth (the
 * Earth-Moon barycentre).
 */
public class Vsop {
	// a [AU], e, I, L, long. perihelion, long. node [deg] at J2000, then their rates per century
	private static final double[][] ELEMENTS = {
		null,
		{ 0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
		  0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081 },
		{ 0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
		  0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418 },
		{ 1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
		  0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0 },
		{ 1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
		  0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343 },
		{ 5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
		  -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106 },
		{ 9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
		  -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794 },
		{ 19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
		  -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589 },
		{ 30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
		  0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664 },
		{ 39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
		  -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482 } };

	/**
	 * Ecliptic longitude, latitude (radians, ecliptic and equinox of date) and radius (AU) of
	 * planet 1 to 9, for Julian millennia from J2000.
	 */
	public static void calcAllLEs(LocationElements le, double millennia, int planet) {
		double t = millennia * 10.0;
		double[] el = ELEMENTS[planet];
		double a = el[0] + el[6] * t;
		double e = el[1] + el[7] * t;
		double incl = Math.toRadians(el[2] + el[8] * t);
		double node = Math.toRadians(el[5] + el[11] * t);
		double peri = Math.toRadians(el[4] + el[10] * t);
		double meanAnomaly = Math.toRadians(el[3] + el[9] * t) - peri;
		// Kepler's equation by Newton's method
		double eAnomaly = meanAnomaly;
		for (int i = 0; i < 10; i++)
			eAnomaly -= (eAnomaly - e * Math.sin(eAnomaly) - meanAnomaly) / (1 - e * Math.cos(eAnomaly));
		double[] xyz = { a * (Math.cos(eAnomaly) - e), a * Math.sqrt(1 - e * e) * Math.sin(eAnomaly), 0 };
		MathOps.rotateVector(xyz, peri - node, 2);
		MathOps.rotateVector(xyz, incl, 0);
		MathOps.rotateVector(xyz, node, 2);
		double[] lbr = new double[3];
		MathOps.cartesianToPolar(xyz, lbr);
		// general precession in longitude from J2000 to the date
		le.setLongitude(lbr[0] + Math.toRadians((5029.0966 + 1.11113 * t) * t / 3600.0));
		le.setLatitude(lbr[1]);
		le.setRadius(lbr[2]);
	}
}
