// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * Thrown by PlanetData's getters before a calculation.
 */
public class NoInitException extends Exception {
	public NoInitException() {
		super("no calculation yet");
	}
}
