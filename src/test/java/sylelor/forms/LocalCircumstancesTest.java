/*
 * Opens the local circumstances screen from the main screen's menu for a fixed GPS place, then
 * checks its text table, its menu actions and its links. The place comes from App.gpsFix before
 * the App is built, and setUp calls App.deltaT2015() before every test.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sylelor.easyeclipse.ARActivity;
import com.sylelor.eclipse2015.App;
import com.sylelor.forms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocalCircumstancesTest {
	App app;
	Local_Circumstances screen;

	@Before
	public void setUp() {
		App.deltaT2015();
	}

	@After
	public void close() {
		app.close();
	}

	void open() {
		// Menu item 16 starts the screen with a plain intent rather than for a result, so the next
		// started activity is taken.
		shadowOf(app.activity()).clickMenuItem(16);
		Intent intent = shadowOf(app.activity()).getNextStartedActivity();
		screen = Robolectric.buildActivity(Local_Circumstances.class, intent).setup().get();
	}

	String output() {
		return ((TextView) screen.findViewById(R.id.output)).getText().toString();
	}

	@Test
	public void partialEclipseTableWithSunriseAndSunset() {
		App.gpsFix(51.5074, -0.1278);
		app = new App();
		open();
		String header = ((TextView) screen.findViewById(R.id.header)).getText().toString();
		assertTrue(header, header.startsWith("Fr, 2015 - 03 - 20  partial eclipse"));
		String out = output();
		assertTrue(out, out.contains("C1: 08:24:50.0   20° 118° 257°  2.3"));
		// London sees only a partial eclipse, so the second contact shows dashes instead of a
		// time.
		assertTrue(out, out.contains("C2: --:--:--.-") && out.contains("C4: 10:41:00.0"));
		assertTrue(out, out.contains("\nSunrise 06:04 (az. 89°), culmination 12:08, sunset 18:13 (az. 271°)"));
		// The magnitude appears both as a fraction and as a share of the diameter: 0.868 is 86.8
		// %.
		assertTrue(out, out.contains("\nMagnitude 0.868 (86.8 % of the diameter)"));
		assertTrue(out, out.contains("\nCoverage 84.4 %"));
		assertTrue(out, out.contains("\nDistance to the centre line 814.2 miles"));
		shadowOf(screen).clickMenuItem(Menu.FIRST + 2);		// copy
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text may carry a prefix, so only its end is compared with the table.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(out));
	}

	@Test
	public void partialFixAfterATotalOneHasNoSecondAndThirdContact() {
		App.gpsFix(62.0107, -6.7741);
		app = new App();
		// A newer London fix replaces the Torshavn one the app started with, so no contact times
		// from the total eclipse may remain.
		App.newerGpsFix(51.5074, -0.1278);
		open();
		String out = output();
		assertTrue(out, out.contains("C2: --:--:--.-") && out.contains("C3: --:--:--.-"));
	}

	@Test
	public void totalEclipseWithShadowBandsLinksCalendarAndAr() {
		App.gpsFix(62.0107, -6.7741);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer and a magnetic field sensor are registered before the app is built;
		// with them present, the AR link must be visible.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		app = new App();
		open();
		String out = output();
		assertTrue(out, out.contains("C2: 09:40:53.") && out.contains("C3: 09:42:53."));
		// C2 at 09:40:53 to C3 at 09:42:53 is two minutes, shown as Duration 02:00.
		assertTrue(out, out.contains("\nDuration 02:00"));
		assertTrue(out, out.contains("\nShadow bands: "));

		shadowOf(screen).clickMenuItem(Menu.FIRST + 3);		// 5MCSE
		assertEquals("http://eclipse.gsfc.nasa.gov/5MCSEmap/2001-2100/2015-03-20.gif",
				shadowOf(screen).getNextStartedActivity().getDataString());
		shadowOf(screen).clickMenuItem(Menu.FIRST + 4);		// add to calendar
		// The calendar entry is an insert intent whose description repeats the contact times, here
		// with two spaces after the label.
		Intent event = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals("Total eclipse", event.getStringExtra(CalendarContract.Events.TITLE));
		assertTrue(event.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("C2:  09:40:53"));

		View ar = screen.findViewById(R.id.ARClickLoc);
		assertEquals(View.VISIBLE, ar.getVisibility());
		// Clicking the link must start the AR activity.
		ar.performClick();
		assertEquals(ARActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
