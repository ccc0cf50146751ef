/*
 * Simulates an eclipse flight along a straight course through Torshavn and stores it in
 * preferences and in static EFlight fields. The app then starts in flight mode, and the test
 * checks the computed contact times, the contact points and the flight layers on the map. A second
 * test feeds later position fixes straight into EFlight's update and calculation methods and
 * checks what they keep.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.selranor.EFlight;
import com.sylelor.eclipse2015.App;
import com.sylelor.forms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sylelor.utils.GeoUtils;

@RunWith(RobolectricTestRunner.class)
public class EFlightTest {

	/** A point of a flight along the eclipse path (bearing 30 degrees), km after Torshavn. */
	static Location waypoint(double km, long millis) {
		Location torshavn = new Location("gps");
		torshavn.setLatitude(62.0107);
		torshavn.setLongitude(-6.7741);
		// The copy keeps the Torshavn provider and position, and distBear2Latlon then moves it.
		// Negative distances go the opposite way, at bearing 210, so all points lie on one line.
		Location loc = new Location(torshavn);
		GeoUtils.distBear2Latlon(torshavn, Math.abs(km), km < 0 ? 210 : 30, loc);
		loc.setTime(millis);
		loc.setSpeed(250);		// 900 km/h
		loc.setBearing(30);
		loc.setAltitude(11000);
		return loc;
	}

	static final long OVER_TORSHAVN = 1426844100000L;		// 2015 Mar 20, 09:35 UT

	/** The app started in eclipse-flight mode for a flight along the path over Torshavn. */
	static App flight() {
		// The times match the speed: 1500 km in 6000 s and 100 km in 400 s are both 250 m/s.
		EFlight.loc1 = waypoint(-1500, OVER_TORSHAVN - 6000000);
		EFlight.loc2 = waypoint(0, OVER_TORSHAVN);
		EFlight.loc3 = waypoint(100, OVER_TORSHAVN + 400000);
		EFlight.loc4 = waypoint(1500, OVER_TORSHAVN + 6000000);
		EFlight.calculatedEclipseNumber = -1;
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EasyEclipseSettings", 0);
		// Everything is written before new App(), so the app is built with the stored flight and
		// place.
		EFlight.saveEFlightLocs(prefs.edit(), 99);
		prefs.edit().putBoolean("eFlightMode", true).putBoolean("useGPSPosition", false)
				.putFloat("geoLocation.lat", 62.0107f).putFloat("geoLocation.long", -6.7741f).commit();
		App.deltaT2015();
		return new App();
	}

	@Test
	public void contactTimesAlongTheFlightAndItsMapOverlay() throws Exception {
		App app = flight();

		assertTrue(EFlight.eFlightMode);
		assertEquals("Total eclipse here!", app.text(R.id.c1Text));
		// flying with the shadow: totality lasts longer than the 2:00 on the ground
		double seconds = (EclipseService.tdtTimes[3] - EclipseService.tdtTimes[2]) * 86400;
		assertTrue("" + seconds, seconds > 130);
		// Both contact points lie north of Torshavn, ahead on the north-east course, and C3 lies
		// further along than C2.
		assertTrue(EFlight.locC2.getLatitude() > 62.0107 && EFlight.locC3.getLatitude() > EFlight.locC2.getLatitude());

		shadowOf(app.activity()).clickMenuItem(17);
		EclipseMap map = Robolectric.buildActivity(EclipseMap.class,
				shadowOf(app.activity()).getNextStartedActivityForResult().intent).setup().get();
		// Joining the map's worker thread and then draining the main looper lets the layers it
		// posted be added before they are checked.
		map.mapThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.centerlineAirL.getPoints().size() > 5);
		String titles = "";
		// Each title is followed by a bar, so a match on "|Departure " finds a title starting with
		// that word that is not the first marker.
		for (Marker m : map.mMap.markers)
			titles += m.getTitle() + "|";
		assertTrue(titles, titles.contains("|Departure ") && titles.contains("|C2: ") && titles.contains("|Destination "));
		app.close();
	}

	@Test
	public void fixesAfterTheContactPoints() {
		App app = flight();
		// flying on after the C3 point: C4 is found again and the greatest magnitude kept
		double[] times = new double[8];
		// Cleared first, so a positive value can only come from this update.
		EFlight.maxVisibleMag = 0;
		// 300 km at 250 m/s is 1200 s past Torshavn, the same time the fix carries, so the fix
		// lies on the planned course.
		EFlight.update_eFlight(waypoint(300, OVER_TORSHAVN + 1200000), times, 99);
		assertEquals(EFlight.tdtTimesC4[EFlight.C4], times[EFlight.C4], 0);
		assertTrue(EFlight.maxVisibleMag > 0);

		EclipseService.useGPSPosition = true;
		// a fix off the path after the C3 point: C4 lies on the fix's own course
		Location london = waypoint(0, OVER_TORSHAVN + 1200000);
		london.setLatitude(51.5074);
		london.setLongitude(-0.1278);
		EFlight.calc_eFlight(london, times, 99, false);
		// A tolerance of one degree around the 30 degree course.
		assertEquals(30, london.bearingTo(EFlight.locC4), 1);
		// a fix at rest after the C2 point keeps the C4 point's time
		long c4PointTime = EFlight.loc4.getTime();
		Location atRest = waypoint(0, OVER_TORSHAVN + 60000);
		atRest.setSpeed(0);
		EFlight.calc_eFlight(atRest, times, 99, false);
		assertEquals(c4PointTime, EFlight.loc4.getTime());
		app.close();
	}
}
