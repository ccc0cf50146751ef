// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

public class Latitude {
	protected final double radians;

	public Latitude(double degrees) {
		radians = Math.toRadians(degrees);
	}

	public double getRadians() {
		return radians;
	}
}
