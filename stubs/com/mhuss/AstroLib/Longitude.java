// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * East positive.
 */
public class Longitude {
	protected final double radians;

	public Longitude(double degrees) {
		radians = Math.toRadians(degrees);
	}

	public double getRadians() {
		return radians;
	}
}
