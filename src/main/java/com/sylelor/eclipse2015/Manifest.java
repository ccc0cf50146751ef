package com.sylelor.eclipse2015;

/**
 * Wrapper class holding constants for uses-permission elements.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name is this app's package name plus ".MAPS_RECEIVE".
         */
        public static final String MAPS_RECEIVE = "com.sylelor.eclipse2015.MAPS_RECEIVE";
    }
}
