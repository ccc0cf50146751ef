/*
 * Robolectric tests of the main screen's text and timers for a fix at 62.0107, -6.7741 (totality),
 * a fix at 51.5074, -0.1278 (partial eclipse) and no fix (default place). Each test sets up the
 * fix before constructing App, and @After closes it. The tests read and set static EclipseApp and
 * EclipseService fields, such as animationT and simulationOffset, which the running app shares.
 * Timer work is triggered directly through handleTimer and handleAnimTimer, or by sleeping and
 * idling the main looper.
 */
package com.sylelor.eclipse2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selranor.EclipseUtils;
import com.selranor.EclipseView;

import sylelor.forms.EclipseApp;
import sylelor.forms.EclipseService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	App app;

	@After
	public void close() {
		app.close();
	}

	@Test
	public void totalEclipseInTorshavn() {
		App.deltaT2015();
		App.gpsFix(62.0107, -6.7741);
		app = new App();
		assertEquals("Total eclipse here!", app.text(R.id.c1Text));
		String central = app.text(R.id.midText);
		assertTrue(central, central.contains("begins 09:40:53 AM UTC") && central.contains("ends 09:42:53 AM"));
		assertTrue(central, central.contains("duration 2:00"));
		String partial = app.text(R.id.c2Text);
		assertTrue(partial, partial.startsWith("Partial phase 08:38:") && partial.contains(" to 10:47:"));
		// In degree-minute-second form, 62.0107° gives 0.0107 × 60 = 0.642', and 0.642 × 60 =
		// 38.5".
		assertTrue(app.text(R.id.locText).contains("+62° 00' 38.5\""));
		assertEquals(View.VISIBLE, app.activity().findViewById(R.id.iconC).getVisibility());
		// a tick of the display timer draws the Sun and Moon
		app.activity().handleTimer();
		RelativeLayout sky = app.activity().findViewById(R.id.RL);
		// The tick adds the drawing view as the sky layout's only child; the animation checks
		// below read it at index 0.
		assertEquals(1, sky.getChildCount());
		// outside the eclipse the view plays it from first to last contact
		app.activity().handleAnimTimer();
		double t = EclipseApp.animationT;
		app.activity().handleAnimTimer();
		// The first tick's value is taken as the base, so only the fixed step between two ticks is
		// checked, whatever start the first tick set.
		assertEquals(t + 0.04285714285714286, EclipseApp.animationT, 1e-9);
		// The view's magnitude must equal calcCircumstanceT at the advanced time, which ties the
		// drawing to the animation clock.
		assertEquals(EclipseUtils.calcCircumstanceT(t + 0.04285714285714286).magnitude, ((EclipseView) sky.getChildAt(0)).mag, 1e-9);
	}

	@Test
	public void partialEclipseInLondonShowsItsMagnitude() {
		App.gpsFix(51.5074, -0.1278);
		app = new App();
		assertEquals("Partial eclipse here, magnitude 86.8 %.", app.text(R.id.c1Text));
		// midText is hidden for a partial eclipse, and text() reports a hidden view as "".
		assertEquals("", app.text(R.id.midText));
		assertEquals(View.GONE, app.activity().findViewById(R.id.iconC).getVisibility());
	}

	@Test
	public void recreatedScreenShowsTheNextCalculation() {
		App.gpsFix(62.0107, -6.7741);
		app = new App();
		// recreate replaces the activity instance, and the newer fix then checks that the new
		// instance, not the destroyed one, shows the result.
		app.controller.recreate();
		App.newerGpsFix(51.5074, -0.1278);
		assertEquals("Partial eclipse here, magnitude 86.8 %.", app.text(R.id.c1Text));
	}

	@Test
	public void animationStopsWhilePausedAndRunsAgainOnResume() throws Exception {
		App.gpsFix(62.0107, -6.7741);
		app = new App();
		app.controller.pause();
		app.activity().handleAnimTimer();		// a tick queued before the pause
		// The sleep of 1.5 s lets any delayed timer message come due before the looper runs. After
		// the pause, the tick must leave animationRunning unset.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(EclipseApp.animationRunning);
		app.controller.resume();
		double t = EclipseApp.animationT;
		// Polls up to 50 times every 100 ms, 5 seconds in all, for animationT to change after
		// resume, idling the looper each time so that timer messages run.
		for (int i = 0; i < 50 && EclipseApp.animationT == t; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(EclipseApp.animationT != t);
	}

	@Test
	public void noEclipseAtTheDefaultPlaceWithoutFix() {
		// Without a fix, the place shown is St. Louis, where this eclipse is expected to be not
		// visible.
		app = new App();
		assertTrue(app.text(R.id.locText).contains("St. Louis, USA"));
		assertEquals("No eclipse visible here.", app.text(R.id.c1Text));
		app.activity().handleTimer();
		// Without an eclipse, the timer tick adds nothing to the sky layout.
		assertEquals(0, ((RelativeLayout) app.activity().findViewById(R.id.RL)).getChildCount());
	}

	@Test
	public void countdownAndLiveMagnitudeDuringTheEclipse() {
		App.gpsFix(62.0107, -6.7741);
		app = new App();
		// the clock set to five minutes before second contact
		EclipseService.simulationOffset = EclipseService.tdtTimes[2] - 300 / 86400.0
				- EclipseService.getTime();
		app.activity().handleTimer();
		// The pattern accepts 4 or 5 minutes, because real time passes between setting the offset
		// and the tick, and an optional leading zero on the hour.
		assertTrue(app.text(R.id.nextText), app.text(R.id.nextText).matches("C2 in 0?0:0[45]:[0-9]{2}"));
		// The live magnitude five minutes before totality is expected to be in the nineties.
		assertTrue(app.text(R.id.timeText), app.text(R.id.timeText).matches(".*UTC  9[0-9]\\.[0-9] %"));
	}
}
