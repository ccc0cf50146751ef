/*
 * Robolectric tests of the main menu actions with fixed delta T and a GPS fix at 62.0107, -6.7741:
 * the calendar insert intent, the tips and info dialogs, and the homepage browser intent. setUp
 * stores the settings and the fix before constructing App, so the first calculation already uses
 * them. Each test gets a new App that close shuts down. Expected times are fixed clock strings, so
 * they depend on deltaT2015 and not on today's date.
 */
package com.sylelor.eclipse2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sylelor.forms.EclipseService;
import sylelor.utils.DateTimeUtils;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	App app;

	@Before
	public void setUp() {
		App.deltaT2015();
		App.gpsFix(62.0107, -6.7741);
		app = new App();
	}

	@After
	public void close() {
		app.close();
	}

	String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog's view is cast to TextView, so this helper only works for dialogs
		// whose content view is a single TextView.
		return ((TextView) shadowOf(dialog).getView()).getText().toString();
	}

	@Test
	public void eclipseIsAddedToTheCalendarFromFirstToLastContact() {
		// Robolectric records the started intent instead of running it, and getNextStartedActivity
		// returns it for inspection.
		shadowOf(app.activity()).clickMenuItem(19);
		Intent event = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		assertEquals("Total eclipse", event.getStringExtra(CalendarContract.Events.TITLE));
		// Begin and end are tdtTimes[1] and tdtTimes[4], moved from TDT back to UTC by subtracting
		// deltaUTC in days and then converted to epoch milliseconds.
		assertEquals(DateTimeUtils.julDat2Millis(EclipseService.tdtTimes[1] - EclipseService.deltaUTC),
				event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(DateTimeUtils.julDat2Millis(EclipseService.tdtTimes[4] - EclipseService.deltaUTC),
				event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		String description = event.getStringExtra(CalendarContract.Events.DESCRIPTION);
		// The description text is matched only as a prefix and a fragment, so changes elsewhere in
		// it do not break the test.
		assertTrue(description, description.startsWith("Total eclipse in GPS position, maximum at 09:41:54"));
		assertTrue(description, description.contains("begins 09:40:53 AM UTC"));
	}

	@Test
	public void observationTipsAndInfoDialogs() {
		app.activity().ObsTipps_BtnClick(null);
		String tips = dialogText();
		// The totality window 09:40:53 to 09:42:53 lasts two minutes, matching the main screen
		// test for the same place.
		assertTrue(tips, tips.startsWith("Take off the filter only during totality (between 09:40:53 AM and 09:42:53 AM UTC). "));
		assertTrue(tips, tips.endsWith("Weather outlook: http://www.weather.example/"));
		assertEquals("west", app.activity().getBearingString(-100));
		shadowOf(app.activity()).clickMenuItem(4);
		// Only the start of the dialog text is compared, so the rest of the text can change.
		assertTrue(dialogText().startsWith("Solar Eclipse 2015   Version 1.0  2015-03-11\n\nComputes the total solar eclipse"));
	}

	@Test
	public void homepageOpensTheBrowser() {
		shadowOf(app.activity()).clickMenuItem(13);
		Intent browser = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The homepage address is compared as the intent's data string.
		assertEquals("http://www.homepage.example/", browser.getDataString());
	}
}
