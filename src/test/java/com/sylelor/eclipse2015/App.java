/*
 * Test harness that starts the activity and the service under Robolectric and waits for the
 * service's background calculation. Tests call the static helpers deltaT2015 and gpsFix before
 * constructing App, so the settings and the fix are already present when the activity and the
 * service are created. The helpers and awaitCalculation work on static EclipseService state
 * (geoLocation, isInitialized) that the running app shares.
 */
package com.sylelor.eclipse2015;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import sylelor.forms.EclipseService;

/**
 * The app started as Android starts it: EclipseTSE is created and starts EclipseService, then
 * the activity is started and resumed; the service's calculation thread finishes and the main
 * thread handles its message.
 */
public class App {
	public final ActivityController<EclipseTSE> controller;
	public final ServiceController<EclipseService> service;

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A GPS fix at the given place, as the device reports it.
	 */
	public static void gpsFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		gpsFix(fix);
	}

	/**
	 * A fix at another place that is newer than the one the service holds, and the
	 * recalculation it starts.
	 */
	public static void newerGpsFix(double lat, double lon) {
		// Moving the held fix back one minute makes the new fix, stamped with the current time,
		// the newer one. idle then delivers the location update on the main looper, and
		// awaitCalculation waits for the recalculation it starts.
		EclipseService.geoLocation.location.setTime(System.currentTimeMillis() - 60000);
		gpsFix(lat, lon);
		shadowOf(Looper.getMainLooper()).idle();
		awaitCalculation();
	}

	/** The given fix, as the device reports it now. */
	public static void gpsFix(Location fix) {
		fix.setTime(System.currentTimeMillis());
		// The GPS provider is enabled before simulateLocation, so location listeners and
		// last-known queries both see the fix.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).simulateLocation(fix);
	}

	/**
	 * Stores the delta T of the 2015 elements in the settings, so the times do not depend on
	 * today's date.
	 */
	public static void deltaT2015() {
		RuntimeEnvironment.getApplication().getSharedPreferences("EasyEclipseSettings", 0).edit()
				.putFloat("deltaT", (float) (67.6 / 86400)).putFloat("deltaUTC", (float) (67.184 / 86400)).commit();
	}

	public App() {
		// At this point the activity is only created. Its creation starts EclipseService, which
		// Robolectric records instead of running, so getNextStartedService hands that intent to
		// buildService. startCommand(0, 1) delivers flags 0 and start id 1.
		controller = Robolectric.buildActivity(EclipseTSE.class).create();
		service = Robolectric.buildService(EclipseService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// visible attaches the window, so the views exist and can be read through text().
		controller.start().resume().visible();
		awaitCalculation();
	}

	/**
	 * Waits for the service's calculation thread and lets the main thread handle its message.
	 */
	public static void awaitCalculation() {
		try {
			// Polls up to 600 times every 50 ms, 30 seconds in all. On timeout it carries on
			// without failing, and the assertions that follow report the problem.
			for (int i = 0; i < 600 && !EclipseService.isInitialized; i++)
				Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Runs every message queued on the main looper, including the one the calculation posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public EclipseTSE activity() {
		return controller.get();
	}

	public String text(int id) {
		TextView view = activity().findViewById(id);
		// Hidden or gone views read as "", so a test can assert that a field is not shown by
		// comparing with "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	public void close() {
		// Takes the activity down in lifecycle order and only then destroys the service.
		controller.pause().stop().destroy();
		service.destroy();
	}
}
