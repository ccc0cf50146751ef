// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * Three times, e.g. rise, set and culmination as fractions of a day.
 */
public class TimePair {
	public double a, b, c;

	public TimePair(double a, double b, double c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
