/*
 * Robolectric shadow that answers Geocoder lookups from a static list of addresses that tests fill
 * through add. Name lookups match the locality, ignoring case, and reverse lookups match within
 * half a degree. max is ignored, so every match is returned. The list is never cleared in this
 * class.
 */
package com.sylelor.eclipse2015;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service for tests: knows the places a test adds.
 */
@Implements(Geocoder.class)
public class FakeGeocoder {
	public static final List<Address> places = new ArrayList<Address>();

	public static void add(String locality, String country, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setLocality(locality);
		a.setCountryName(country);
		a.setLatitude(lat);
		a.setLongitude(lon);
		a.setAddressLine(0, locality + ", " + country);
		places.add(a);
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> found = new ArrayList<Address>();
		for (Address a : places)
			if (a.getLocality().equalsIgnoreCase(name))
				found.add(a);
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) {
		List<Address> found = new ArrayList<Address>();
		for (Address a : places)
			if (Math.abs(a.getLatitude() - lat) < 0.5 && Math.abs(a.getLongitude() - lon) < 0.5)
				found.add(a);
		return found;
	}
}
