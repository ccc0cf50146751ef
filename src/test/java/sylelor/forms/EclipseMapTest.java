/*
 * Tests the eclipse map activity, which is opened for a result either by the main screen's menu
 * item 17 or by the location form. Each test waits for the path to be computed and drawn, then
 * checks layers, markers and camera, map taps, menu items and the result handed back. Taps are
 * named by a fake geocoder that only knows the places added to it. Static fields of EclipseMap and
 * EclipseService carry the chosen place between the map, the form and the main screen.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selranor.GlobalCalc;
import com.sylelor.eclipse2015.App;
import com.sylelor.eclipse2015.FakeGeocoder;
import com.sylelor.forms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class EclipseMapTest {
	App app;
	ActivityController<EclipseMap> mapController;
	EclipseMap map;

	@Before
	public void setUp() {
		FakeGeocoder.add("Klaksvik", "Faroe Islands", 62.2266, -6.589);
		// These statics keep their values from one test to the next, so they are reset before the
		// app is built.
		EclipseMap.followGPS = false;
		EclipseMap.deviceLocation = null;
		// The fix is set before new App(), so the main screen starts at Torshavn.
		App.gpsFix(62.0107, -6.7741);
		app = new App();
	}

	@After
	public void close() {
		app.close();
	}

	/** The map started by the given activity, with its path computed and drawn. */
	ShadowActivity.IntentForResult openMap(Activity from, int requestCode) throws InterruptedException {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		// The intent must name the map class and carry the caller's request code; otherwise a
		// different screen was opened.
		assertEquals(EclipseMap.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		mapController = Robolectric.buildActivity(EclipseMap.class, request.intent).setup();
		map = mapController.get();
		// The path is computed on mapThread, and joining it before draining the main looper runs
		// the drawing it posted, so layers and markers exist on return.
		map.mapThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	/** A tap on Klaksvik, named by the geocoder, confirmed as the new place. */
	void chooseKlaksvik() throws InterruptedException {
		// The tap uses the same coordinates the fake geocoder was given, so the lookup returns
		// Klaksvik.
		map.onMapClick(new LatLng(62.2266, -6.589));
		// Naming finishes off the test thread, so until polls for up to about 4 seconds.
		LocationFormTest.until(() -> EclipseMap.selectionName.equals("Klaksvik"));
		// The tapped point's marker is the one added last.
		Marker tip = map.mMap.markers.get(map.mMap.markers.size() - 1);
		assertEquals("Selected point: Klaksvik, Faroe Islands", tip.getTitle());
		// another marker's confirmation, cancelled first
		map.onInfoWindowClick(map.mMap.markers.get(1));
		// Another marker's dialog is cancelled first, so the dialog taken next must belong to the
		// tapped marker alone.
		ShadowDialog.getLatestDialog().cancel();
		map.onInfoWindowClick(tip);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Klaksvik"));
		// Confirming sets an OK result and finishes the map; the looper drain runs anything the
		// click posted.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertTrue(map.isFinishing());
	}

	@Test
	public void mapsMenuDrawsThePathAndATapBecomesTheNewPlace() throws Exception {
		shadowOf(app.activity()).clickMenuItem(17);
		ShadowActivity.IntentForResult request = openMap(app.activity(), 17);
		assertTrue(map.centerline1L.getPoints().size() > 10);
		assertTrue(map.pathNL.getPoints().size() > 10 && map.pathSL.getPoints().size() > 10);
		assertTrue(map.partNL.getPoints().size() + map.partSL.getPoints().size() > 10);
		assertNotNull(map.rise1L);
		// the red marker of the place, then start, end and maximum of the centre line
		assertTrue(map.mMap.markers.size() >= 4);
		LatLng target = map.mMap.getCameraPosition().target;
		// The camera starts on the point of greatest duration, which GlobalCalc holds in radians.
		assertEquals(Math.toDegrees(GlobalCalc.maxLatLonTDur[0]), target.latitude, 1e-9);
		chooseKlaksvik();
		// The result goes back to the main screen with the request's intent, and awaitCalculation
		// waits for the eclipse to be recomputed for the new place.
		shadowOf(app.activity()).receiveResult(request.intent, Activity.RESULT_OK, null);
		App.awaitCalculation();
		assertEquals(62.2266, sylelor.forms.EclipseService.geoLocation.getLat(), 1e-9);
		assertTrue(app.text(R.id.locText).contains("Klaksvik"));
		assertEquals("Total eclipse here!", app.text(R.id.c1Text));

		// the location form opens in map mode afterwards
		shadowOf(app.activity()).clickMenuItem(2);
		Location_Input_Map form = Robolectric.buildActivity(Location_Input_Map.class,
				shadowOf(app.activity()).getNextStartedActivityForResult().intent).setup().get();
		// Once a place has been chosen on the map, the form opens in map mode.
		assertEquals(Location_Input_Class.MODE_MAP, form.mode);
	}

	@Test
	public void secondTapShowsTheDistanceToTheFirst() throws Exception {
		shadowOf(app.activity()).clickMenuItem(17);
		openMap(app.activity(), 17);
		// The two taps are about 52 km apart at latitude 62, and the toast converts to miles: 52.5
		// / 1.609344 ≈ 32.6.
		map.onMapClick(new LatLng(62.0, -7.0));
		map.onMapClick(new LatLng(62.0, -6.0));
		// 52.5 km, in miles with the English locale
		assertEquals("Distance 32.6 miles", ShadowToast.getTextOfLatestToast());
		// a place the geocoder knows no country for
		Address noCountry = new Address(Locale.US);
		noCountry.setLocality("Tvoroyri");
		// The handler is called directly with message 1 and the address as its object. With no
		// country, the selection is named by the locality alone.
		map.locDisplayHandler.handleMessage(Message.obtain(null, 1, noCountry));
		assertEquals("Tvoroyri", EclipseMap.selectionName);
		// no map could be obtained: pausing still works
		map.mMap = null;
		mapController.pause();
	}

	@Test
	public void locationFormMapModeTakesTheChosenPoint() throws Exception {
		shadowOf(app.activity()).clickMenuItem(2);
		ShadowActivity.IntentForResult formRequest = shadowOf(app.activity()).getNextStartedActivityForResult();
		Location_Input_Map form = Robolectric.buildActivity(Location_Input_Map.class, formRequest.intent).setup().get();
		// Row 3 of the first spinner puts the form in map mode, and the form then starts the map
		// with request code 7.
		LocationFormTest.pick(form.spinner1, 3);		// map
		ShadowActivity.IntentForResult request = openMap(form, 7);
		chooseKlaksvik();
		shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, null);
		// The name may carry more text after the place, so only its start is checked.
		assertTrue(Location_Input_Class.coordBuff.getName().startsWith("Klaksvik"));
		form.okBtn.performClick();
		// The form's own result code is passed on, as the system would do.
		shadowOf(app.activity()).receiveResult(formRequest.intent, shadowOf(form).getResultCode(), null);
		App.awaitCalculation();
		assertEquals(62.2266, EclipseService.geoLocation.getLat(), 1e-9);
	}

	@Test
	public void menuSetsMapTypeMovesAndFollowsGps() throws Exception {
		shadowOf(app.activity()).clickMenuItem(17);
		ShadowActivity.IntentForResult request = openMap(app.activity(), 17);
		shadowOf(map).clickMenuItem(EclipseMap.MENU_SAT);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mMap.getMapType());
		shadowOf(map).clickMenuItem(EclipseMap.MENU_END);
		// The end of the centre line is held in radians, while the camera longitude is in degrees.
		assertEquals(map.endCenLatLonT[1], Math.toRadians(map.mMap.getCameraPosition().target.longitude), 1e-9);
		shadowOf(map).clickMenuItem(EclipseMap.MENU_HELP);
		String help = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(help, help.contains("Refraction at the horizon is applied."));

		shadowOf(map).clickMenuItem(EclipseMap.MENU_GPS);
		// Following GPS centres the camera on the fix set in setUp.
		assertEquals(62.0107, map.mMap.getCameraPosition().target.latitude, 1e-9);
		map.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		shadowOf(app.activity()).receiveResult(request.intent, Activity.RESULT_OK, null);
		App.awaitCalculation();
		// Choosing GPS on the map switches the main screen to the GPS position once the result is
		// handled.
		assertTrue(EclipseService.useGPSPosition);
	}
}
