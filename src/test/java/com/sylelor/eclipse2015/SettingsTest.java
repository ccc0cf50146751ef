/*
 * Robolectric test of the full settings round trip. Menu item 12 starts Settings for a result, the
 * test changes checkboxes, a radio button and a text field, and checks the saved preferences once
 * Settings pauses. It then hands the result back to the main screen and checks the redrawn screen
 * and the alarm list after the recalculation. The media player is shadowed so that the sound
 * started by the volume button can be observed.
 */
package com.sylelor.eclipse2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.sylelor.easyeclipse.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import sylelor.forms.EclipseService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsAreSavedAndTheEclipseRecomputedOnReturn() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports a duration of 1000 ms and no preparation delay; Robolectric's
		// player needs this information for any data source it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The shadow of each created player is collected, so that the sound started by the volume
		// button can be checked below.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		App.gpsFix(62.0107, -6.7741);
		App app = new App();
		shadowOf(app.activity()).clickMenuItem(12);
		ShadowActivity.IntentForResult request = shadowOf(app.activity()).getNextStartedActivityForResult();
		// The main activity pauses before Settings starts and stops after it, the order Android
		// uses when switching activities.
		app.controller.pause();
		// Settings is built with the intent the main screen sent, so it sees the same extras.
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, request.intent).setup();
		app.controller.stop();

		Settings screen = settings.get();
		((CheckBox) screen.findViewById(R.id.metric)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.play5min)).setChecked(false);
		((RadioButton) screen.findViewById(R.id.dddForm)).setChecked(true);
		((EditText) screen.findViewById(R.id.sunRadius)).setText("90");
		screen.findViewById(R.id.Volume_Adjust).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// Settings saves on pause, so the preferences are read back only after it.
		settings.pause();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(EclipseService.PREFS_NAME, 0);
		assertTrue(prefs.getBoolean("metric", false));
		assertEquals(2, prefs.getInt("dmsMode", 0));
		assertEquals(90, prefs.getInt("sunRadius", 0));
		// Robolectric does not route results between separately built activities, so the result
		// code Settings set is handed to the main screen by hand.
		shadowOf(app.activity()).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result is expected to start a new calculation, which is awaited before restart and
		// resume redraw the screen.
		App.awaitCalculation();
		app.controller.restart().resume();
		// The dddForm choice shows the coordinates as decimal degrees with six places, and the
		// metric setting gives the centre-line distance in km.
		assertTrue(app.text(R.id.locText), app.text(R.id.locText).endsWith("+62.010700°, - 6.774100°"));
		assertTrue(app.text(R.id.c3Text), app.text(R.id.c3Text).endsWith(" km from the centre line"));
		// Every queued action is checked, not only the first.
		for (sylelor.utils.ActionsList.ActionElement e : EclipseService.actionsList.list)
			assertTrue(e.actionID != 6);		// no 5 minute alarms
		settings.stop().destroy();
		app.close();
	}
}
