// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * Altitudes (radians) at which rise and set are counted.
 */
public class RiseSet {
	public static final double SUN_ALT = Math.toRadians(-50.0 / 60.0);		// refraction and semi-diameter
	public static final double MOON_ALT = Math.toRadians(0.125);			// parallax less refraction and semi-diameter
	public static final double PLANET_ALT = Math.toRadians(-34.0 / 60.0);	// refraction
	public static final double C_TWI_ALT = Math.toRadians(-6.0);
	public static final double N_TWI_ALT = Math.toRadians(-12.0);
	public static final double A_TWI_ALT = Math.toRadians(-18.0);
}
