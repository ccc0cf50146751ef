package com.sylelor.easyeclipse;

public final class Manifest {
	/**
	 * Holds the custom permission name built on the app's package.
	 */
	public static final class permission {
	
	/**
	 * Permission to be able to receive Google Maps Android API notifications.
	 */
	public static final String MAPS_RECEIVE = "com.sylelor.easyeclipse.MAPS_RECEIVE";
	}
}
