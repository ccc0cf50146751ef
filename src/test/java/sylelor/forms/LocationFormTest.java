/*
 * Drives the location form, opened from the main screen through menu item 2. Each test works the
 * form's spinners, text fields and buttons, hands its result back to the main screen, waits for
 * the eclipse to be recomputed, and checks the new place and the main screen's text. Name searches
 * go through a fake geocoder, and offline search and world city lists read local files. Downloads
 * come from a temporary directory given as a file URL. Work the form starts runs on myThread or a
 * geocoder thread, so the helpers join that thread or poll, draining the main looper after each
 * step.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.sylelor.eclipse2015.App;
import com.sylelor.eclipse2015.FakeGeocoder;
import com.sylelor.forms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import sylelor.utils.SystemUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class LocationFormTest {
	App app;
	ActivityController<Location_Input_Map> formController;
	Location_Input_Map form;
	ShadowActivity.IntentForResult request;

	@Before
	public void setUp() {
		// The favourites and world city files are deleted so that each test starts without them.
		new File(Location_Input_Class.LOCATION_FILE_NAME).delete();
		new File(Location_Input_Class.WORLDFile).delete();
		App.gpsFix(62.0107, -6.7741);
		app = new App();
	}

	@After
	public void close() {
		app.close();
	}

	/** The Location menu item of the main screen opens the form. */
	void openForm() {
		shadowOf(app.activity()).clickMenuItem(2);
		request = shadowOf(app.activity()).getNextStartedActivityForResult();
		assertEquals(Location_Input_Map.class.getName(), request.intent.getComponent().getClassName());
		// setup runs the form through create, start and resume; the controller is kept so tests
		// can recreate the form as on a rotation.
		formController = Robolectric.buildActivity(Location_Input_Map.class, request.intent).setup();
		form = formController.get();
	}

	/** The form's result handed back to the main screen. */
	void closeForm() {
		assertTrue(form.isFinishing());
		// The form's result code is passed to the main screen as the system would do, and
		// awaitCalculation waits for the recomputed eclipse.
		shadowOf(app.activity()).receiveResult(request.intent, shadowOf(form).getResultCode(), null);
		App.awaitCalculation();
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 20 ms, about 4 seconds, draining the main looper each time so
		// posted results get handled; the final assert fails if the condition never became true.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** What the form's worker thread reads, handled on the main thread. */
	void awaitWorker() throws InterruptedException {
		// Joining first means everything the worker posted is already queued, and the drain then
		// handles it on the main thread.
		form.myThread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user touches the spinner and picks a row. */
	static void pick(Spinner spinner, int position) {
		long now = SystemClock.uptimeMillis();
		// The touch comes before setSelection, as a user's would; draining the looper then runs
		// the selection callback that Spinner posts.
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int row(Spinner spinner, String start) {
		// Row 0 is never matched, and -1 means no row starts with the text.
		for (int i = 1; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).toString().startsWith(start))
				return i;
		return -1;
	}

	@Test
	public void manualCoordinatesGiveTheMainScreenANewPlace() {
		openForm();
		pick(form.spinner1, 8);		// enter coordinates
		assertEquals(Location_Input_Class.MODE_MAN, form.mode);
		// The three numbers are read as degrees, minutes and seconds: 51 + 30/60 + 27/3600 =
		// 51.5075.
		form.editLat.setText("51 30 27");
		// The minus sign covers the whole value even though the degrees are 0: -(7/60 + 40/3600) =
		// -0.12778.
		form.editLon.setText("-0 7 40");
		form.searchBox.setText("London 100%");
		form.okBtn.performClick();
		closeForm();
		assertEquals(51.5075, EclipseService.geoLocation.getLat(), 1e-4);
		assertEquals(-0.12778, EclipseService.geoLocation.getLon(), 1e-4);
		assertEquals("Partial eclipse here, magnitude 86.8 %.", app.text(R.id.c1Text));
	}

	@Test
	public void currentGpsFixIsTakenOnOk() {
		// Both the stored preference and the static flag are cleared, so the GPS position is off
		// before the form opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("EasyEclipseSettings", 0).edit()
				.putBoolean("useGPSPosition", false).commit();
		EclipseService.useGPSPosition = false;
		EclipseService.geoLocation = new sylelor.utils.GeoCoordinate(51.5, -0.13, "London");
		openForm();
		assertEquals(Location_Input_Class.MODE_GPS, form.mode);
		// After recreation the form must show the GPS line again, with no null where the fix
		// belongs.
		formController.recreate();		// the device turned
		form = formController.get();
		assertTrue(form.lastPositionView.getText().toString().contains("GPS:"));
		assertFalse(form.lastPositionView.getText().toString().contains("null"));
		form.okBtn.performClick();
		closeForm();
		// OK in GPS mode switches the GPS position on and takes the Torshavn fix set in setUp.
		assertTrue(EclipseService.useGPSPosition);
		assertEquals(62.0107, EclipseService.geoLocation.getLat(), 1e-6);
	}

	@Test
	public void gpsPlaceWithOnlyADistrictIsNamedOnce() {
		Address district = new Address(Locale.US);
		district.setSubLocality("Hoyvik");
		district.setCountryName("Faroe Islands");
		// The name is emptied so that only the handler can set it.
		EclipseService.geoLocation.name = "";
		for (int i = 0; i < 2; i++)		// no locality: the geocoder is asked again
			app.activity().locDisplayHandler.handleMessage(Message.obtain(null, 1, district));
		// Two answers without a locality must still name the place once, by its district.
		assertEquals("Hoyvik", EclipseService.geoLocation.name);
	}

	@Test
	public void searchByNameUsesTheGeocoder() throws Exception {
		FakeGeocoder.add("Longyearbyen", "Svalbard", 78.2232, 15.6267);
		openForm();
		pick(form.spinner1, 7);		// search
		form.searchBox.setText("Longyearbyen");
		form.locSearchBtn.performClick();
		// The geocoder answers off the test thread, so the buffer is polled until it holds the
		// found place.
		until(() -> "Longyearbyen".equals(Location_Input_Class.coordBuff.getName()));
		form.okBtn.performClick();
		closeForm();
		assertEquals(78.2232, EclipseService.geoLocation.getLat(), 1e-6);
		assertEquals("Total eclipse here!", app.text(R.id.c1Text));
		assertTrue(app.text(R.id.locText).contains("Longyearbyen"));
	}

	@Test
	public void offlineSearchListsFavouritesAndWorldCities() throws Exception {
		// Favourite lines hold a name, a latitude, a longitude and one more field, each line ended
		// by CRLF. World city lines start with a country code.
		SystemUtils.saveString("Oy;62;-7;0\r\nTorshavn harbour;62.0;-6.76;5\r\n", Location_Input_Class.LOCATION_FILE_NAME);
		SystemUtils.saveString("FO;Klaksvik;62.2266;-6.589\nFO;Torshavn;62.0107;-6.7741\n", Location_Input_Class.WORLDFile);
		openForm();
		pick(form.spinner1, 7);
		form.searchBox.setText("Tors");
		form.offlineBtn.performClick();
		awaitWorker();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// "Tors" matches the favourite Torshavn harbour and the city Torshavn but neither Oy nor
		// Klaksvik, so the list has two rows, with the favourite first and marked by an asterisk.
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals("* Torshavn harbour", list.getListView().getAdapter().getItem(0));
		// Row 1 is the world city, and its country code becomes countryName.
		shadowOf(list).clickOnItem(1);
		assertEquals("Torshavn", Location_Input_Class.coordBuff.getName());
		assertEquals("FO", Location_Input_Class.coordBuff.countryName);
		// a search longer than a short favourite's line still reads the lines after it
		form.searchBox.setText("Torshavn harbour");
		form.offlineBtn.performClick();
		awaitWorker();
		assertEquals("Torshavn harbour", Location_Input_Class.coordBuff.getName());
	}

	@Test
	public void worldCitiesAreDownloadedAndChosenByCountryAndLetter() throws Exception {
		File server = Files.createTempDirectory("files").toFile();
		StringBuilder cities = new StringBuilder("FO;Torshavn;62.0107;-6.7741\n");
		for (int i = 0; i < 75; i++)
			cities.append("DE;").append((char) ('A' + i % 26)).append("town ").append(i).append(";50.").append(i).append(";10\n");
		SystemUtils.saveString(cities.toString(), server + "/world_cities.csv");
		// Downloads read from this file URL instead of a server.
		Location_Input_Class.fileURLDir = Uri.fromFile(server).toString() + "/";
		assertFalse(SystemUtils.fileExists(Location_Input_Class.WORLDFile));
		openForm();
		// Row 4 asks before downloading the world city file, and the positive button starts the
		// download on the worker.
		pick(form.spinner1, 4);		// world A - F
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		awaitWorker();
		assertTrue(SystemUtils.fileExists(Location_Input_Class.WORLDFile));
		pick(form.spinner2, row(form.spinner2, "(DE) Germany"));
		awaitWorker();
		// more than 70 cities: first the initial letter
		pick(form.spinner3, 'C' - 'A');
		awaitWorker();
		// The C towns are numbers 2, 28 and 54, which gives three cities plus one more row.
		assertEquals(3 + 1, form.spinner4.getAdapter().getCount());
		pick(form.spinner4, 2);
		assertEquals("Ctown 2", Location_Input_Class.coordBuff.getName());
		assertEquals(50.2, Location_Input_Class.coordBuff.getLat(), 1e-9);
	}

	@Test
	public void failedDownloadIsReportedAndLeavesNoFile() throws Exception {
		// The directory holds no city file, so the download must fail.
		Location_Input_Class.fileURLDir = Uri.fromFile(Files.createTempDirectory("empty").toFile()).toString() + "/";
		openForm();
		pick(form.spinner1, 4);
		// declined: the form stays in its mode
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Location_Input_Class.MODE_GPS, form.mode);
		// After a decline, spinner1 returns to GPS mode's row, its modeToSpinner1 entry plus one.
		assertEquals(Location_Input_Class.modeToSpinner1[Location_Input_Class.MODE_GPS] + 1, form.spinner1.getSelectedItemPosition());
		pick(form.spinner1, 4);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		awaitWorker();
		pick(form.spinner2, row(form.spinner2, "(FO)"));
		awaitWorker();
		// The failure shows a toast and leaves no partial world file behind.
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(SystemUtils.fileExists(Location_Input_Class.WORLDFile));
	}

	@Test
	public void favouritesAreSavedListedEditedAndDeleted() throws Exception {
		openForm();
		pick(form.spinner1, 8);
		form.editLat.setText("48 8 0");
		form.editLon.setText("11 34 0");
		// The checkbox asks for the place to be stored as a favourite, under the name in the
		// search box.
		form.saveChkBox.performClick();
		form.searchBox.setText("Munich home");
		formController.recreate();		// the device turned
		form = formController.get();
		// The checkbox state survives the recreation.
		assertTrue(form.saveChkBox.isChecked());
		form.okBtn.performClick();
		closeForm();
		String file = Location_Input_Class.LOCATION_FILE_NAME;
		// The two entries become decimal degrees to seven places, 48 + 8/60 = 48.1333333 and 11 +
		// 34/60 = 11.5666667, stored in a line ended by CRLF.
		assertEquals("Munich home;48.1333333;11.5666667;0\r\n", new String(Files.readAllBytes(new File(file).toPath())));

		openForm();
		pick(form.spinner1, 2);		// favourites
		awaitWorker();
		// Row 2 of spinner1 lists the favourites through the worker, and the saved place is row 1
		// of spinner4.
		assertEquals("Munich home", form.spinner4.getAdapter().getItem(1));
		form.editFavorites_Btn.performClick();
		Intent edit = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, edit.getAction());
		// Editing opens the favourites file itself with a view intent.
		assertEquals(Uri.fromFile(new File(file)), edit.getData());

		shadowOf(form).clickMenuItem(Location_Input_Class.MENU_MANAGE);
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(delete).clickOnItem(0);
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the only favourite leaves an empty file, and a .bak file exists beside it.
		assertEquals("", new String(Files.readAllBytes(new File(file).toPath())));
		assertTrue(SystemUtils.fileExists(file + ".bak"));

		// a form started with no place from its caller shows the one it stored
		Location_Input_Class.coordBuff = null;
		// Both statics are cleared, so neither the buffer nor the last position can supply the
		// name.
		Location_Input_Class.useLastPosition = false;
		form = Robolectric.buildActivity(Location_Input_Map.class).setup().get();
		assertEquals("Munich home", form.searchBox.getText().toString());
	}
}
