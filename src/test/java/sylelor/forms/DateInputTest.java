/*
 * Drives the date input activity under Robolectric. The form is built from a Julian date and a
 * time zone held in static fields of its class, and its +/- buttons get raw touch events. The
 * tests then read back the fields, the date line and the static Julian date. A second test checks
 * that the now button stores the current time and sets an OK result.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sylelor.forms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sylelor.utils.DateTimeUtils;

@RunWith(RobolectricTestRunner.class)
public class DateInputTest {
	Date_Input_Class form;

	/** A short press of a +/- button. */
	void press(int id) {
		View button = form.findViewById(id);
		long now = SystemClock.uptimeMillis();
		// Both events share one down time and the up comes 50 ms later, so the form sees one short
		// press rather than a held button.
		form.onTouch(button, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		form.onTouch(button, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The form as shown, its first field focused. */
	void open() {
		form = Robolectric.buildActivity(Date_Input_Class.class).setup().get();
		shadowOf(form).setCurrentFocus(form.findViewById(R.id.JD_TEXT));
	}

	String field(int id) {
		return ((android.widget.TextView) form.findViewById(id)).getText().toString();
	}

	@Test
	public void dateAndJulianDateFollowEachOtherAndOkGivesTheResult() throws Exception {
		// The static date and zone must be set before open(), since the form reads them when it is
		// built. 0.90625 is 0.40625 day past the .5 midnight point, which is 9.75 hours.
		Date_Input_Class.setJulDat(2457101.90625);		// 2015 Mar 20, 09:45 UT
		Date_Input_Class.setTimeZone(1);
		open();
		assertEquals("2015", field(R.id.input1));
		assertEquals("03", field(R.id.input2));
		assertEquals("10", field(R.id.input4));		// 10:45 in UTC+1
		assertEquals("Fr, 2015 - 03 - 20  10:45:00", field(R.id.DateLine));

		press(R.id.plusBtn2);		// a month later
		assertEquals("04", field(R.id.input2));
		// March has 31 days, so a month on adds 31 to the Julian date: 2457101.90625 + 31 =
		// 2457132.90625.
		assertEquals(2457132.90625, Date_Input_Class.getJulDat(), 1e-6);
		press(R.id.minusBtn4);		// an hour earlier
		// 10:45 less an hour; the hour field shows no leading zero below ten.
		assertEquals("9", field(R.id.input4));
		// a held button whose touch is taken over stops stepping
		View plusDay = form.findViewById(R.id.plusBtn3);
		long now = SystemClock.uptimeMillis();
		form.onTouch(plusDay, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		form.onTouch(plusDay, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// The wait and the looper drain give any pending repeat step its chance to run, so a day
		// still at 20 shows the cancel stopped it.
		Thread.sleep(1400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20", field(R.id.input3));
		form.setNullClick(form.findViewById(R.id.nullBtn5));		// minutes and seconds to zero
		assertEquals("00", field(R.id.input5));
		// 09:45 with minutes and seconds cleared, on the new day 20 April, a Monday.
		assertEquals("Mo, 2015 - 04 - 20  09:00:00", field(R.id.DateLine));
		// typing a Julian date fills the fields
		((android.widget.EditText) form.findViewById(R.id.JD_TEXT)).setText("2457101.5");
		assertEquals("20", field(R.id.input3));
		// 2457101.5 is midnight UT, which is 01:00 on the same day in UTC+1.
		assertEquals("1", field(R.id.input4));

		form.okBtnClick(null);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());
		assertEquals(2457101.5, Date_Input_Class.getJulDat(), 1e-6);
	}

	@Test
	public void nowButtonTakesTheCurrentTime() {
		open();
		form.nowBtnClick(form.findViewById(R.id.JD_TEXT));
		// A tolerance of 1e-4 day allows about 8.6 seconds between the two clock readings.
		assertEquals(DateTimeUtils.nowJulDat(), Date_Input_Class.getJulDat(), 1e-4);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}
}
