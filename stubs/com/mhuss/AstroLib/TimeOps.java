// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

public class TimeOps {
	/**
	 * A fraction of a day as "HH:MM", rounded to the minute; "--:--" for a negative value, which
	 * marks a time not found.
	 */
	public static String formatTime(double dayFraction) {
		if (dayFraction < 0)
			return "--:--";
		long minutes = Math.round(dayFraction * 1440.0);
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}
}
