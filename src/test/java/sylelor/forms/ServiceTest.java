/*
 * Robolectric tests of the service that App starts: each test builds a new App, then reads or
 * drives the static state of EclipseService to check the notification, alarms, sounds, log, event
 * and emergency lists, and stopping. setUp gives every media source a length of 1000 ms and sets a
 * GPS fix at 62.0107, -6.7741 before any App exists. close shuts the App after each test, so every
 * test must assign app.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;

import com.selranor.SelraNor;
import com.sylelor.eclipse2015.App;
import com.sylelor.forms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import sylelor.utils.ActionsList;
import sylelor.utils.SystemUtils;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	App app;
	Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		App.gpsFix(62.0107, -6.7741);
	}

	@After
	public void close() {
		app.close();
	}

	/** The service's clock run from one time to another (TT Julian dates); its own timer stopped. */
	void clock(double from, double to) {
		app.service.get().stopTimer();
		EclipseService.simulationOffset = 0;
		// Zeroing the offset first makes getTime read the unshifted clock, so the new offset puts
		// the clock at from, whatever a previous call left.
		EclipseService.simulationOffset = from - EclipseService.getTime();
		// The index is reset while the clock stands at from, before the jump to to that the single
		// handleTimer call then sees.
		EclipseService.resetActionsIndex();
		EclipseService.simulationOffset += to - from;
		app.service.get().handleTimer();
	}

	/**
	 * Counts the entries of the actions list that have this action id and fall secondsBefore
	 * seconds ahead of tdtTimes[contact], within 1e-6 day (about 0.09 s). For example, contact 2
	 * with 60.4 matches tdtTimes[2] - 0.000699. A negative secondsBefore looks after the contact.
	 */
	int alarms(int contact, int actionID, double secondsBefore) {
		int n = 0;
		for (ActionsList.ActionElement e : EclipseService.actionsList.list)
			if (e.actionID == actionID && Math.abs(EclipseService.tdtTimes[contact] - secondsBefore / 86400 - e.julDat) < 1e-6)
				n++;
		return n;
	}

	@Test
	public void notificationAndAlarmsBeforeEachContact() {
		app = new App();
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Solar Eclipse 2015", n.extras.getString(Notification.EXTRA_TITLE));
		for (int c = 1; c <= 4; c++) {
			assertEquals(1, alarms(c, 5, 60.4));
			assertEquals(1, alarms(c, 4, 30.4));
			assertEquals(1, alarms(c, 1, 10.4));
		}
		// the 5 minute alarm only where the previous contact is more than 6 minutes earlier
		assertEquals(1, alarms(1, 6, 300.4));
		assertEquals(1, alarms(2, 6, 300.4));
		assertEquals(0, alarms(3, 6, 300.4));
		assertEquals(1, alarms(4, 6, 300.4));
	}

	@Test
	public void noNotificationWhenTurnedOff() {
		context.getSharedPreferences("EasyEclipseSettings", 0).edit().putBoolean("showNotification", false).commit();
		app = new App();
		assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void alarmPlaysItsSoundOnlyWhenOnTime() {
		app = new App();
		// The span from 31 s to 29 s before contact 2 holds the 30.4 s alarm and ends 1.4 s after
		// it, so its sound is chosen.
		clock(EclipseService.tdtTimes[2] - 31 / 86400.0, EclipseService.tdtTimes[2] - 29 / 86400.0);
		assertEquals(R.raw.seconds30, EclipseService.soundIdToPlay);
		EclipseService.soundIdToPlay = 0;
		// 15 s late for the 10 s countdown: skipped
		clock(EclipseService.tdtTimes[2] - 11 / 86400.0, EclipseService.tdtTimes[2] + 5 / 86400.0);
		assertEquals(0, EclipseService.soundIdToPlay);
	}

	@Test
	public void newGpsFixRecomputesTheEclipse() {
		app = new App();
		// The setUp fix gives type 3, and the new fix must be stored and recompute the eclipse to
		// type 1.
		assertEquals(3, SelraNor.eclipseType);
		App.newerGpsFix(51.5074, -0.1278);
		assertEquals(51.5074, EclipseService.geoLocation.getLat(), 1e-6);
		assertEquals(1, SelraNor.eclipseType);
	}

	@Test
	public void deltaTStoredForThisEclipseIsTakenOnRecalculation() {
		app = new App();
		// The values are kept in days (70 s / 86400), and the check scales them back by 86400;
		// float rounding stays far inside 1e-3 s.
		context.getSharedPreferences("EasyEclipseSettings", 0).edit().putBoolean("newDeltaT2457101", true)
				.putFloat("deltaT2457101", (float) (70.0 / 86400)).putFloat("deltaUTC2457101", (float) (69.184 / 86400)).commit();
		EclipseService.initEclipse(true);
		App.awaitCalculation();
		assertEquals(70.0, EclipseService.deltaT * 86400, 1e-3);
	}

	@Test
	public void contactIsLogged() throws Exception {
		app = new App();
		EclipseService.logLocation = true;
		// The span starts exactly at contact 2, so the C2 line must be logged with the setUp fix
		// at six decimals.
		clock(EclipseService.tdtTimes[2], EclipseService.tdtTimes[2] + 2 / 86400.0);
		String log = new String(Files.readAllBytes(new File(EclipseService.logFileName).toPath()));
		assertTrue(log, log.contains(";Contact C2; 62.010700; -6.774100°;"));
	}

	@Test
	public void eventListPlaysFilesAndLaunchesApps() throws Exception {
		String sound = SystemUtils.SYLELOR_SD_SPACE + "gong.mp3";
		SystemUtils.saveString("gong", sound);
		// Each line is contact;offset;action;argument. -00:00:20 puts an entry 20 s before C2, and
		// +00:00:05 puts one 5 s after C3, hence secondsBefore -5. The file /nowhere.mp3 does not
		// exist and gets no entry.
		SystemUtils.saveString("# events\nC2;-00:00:20;PLAY;" + sound + "\nC3;+00:00:05;LAUNCH;org.example.camera\n"
				+ "C4;0;PLAY;/nowhere.mp3\n", EclipseService.eventListFileName);
		ActivityInfo camera = new ActivityInfo();
		camera.packageName = "org.example.camera";
		camera.name = "org.example.camera.Main";
		ComponentName component = new ComponentName(camera.packageName, camera.name);
		shadowOf(context.getPackageManager()).addOrUpdateActivity(camera);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
		app = new App();

		assertTrue(EclipseService.loadEventList);
		assertEquals(1, alarms(2, ActionsList.PLAY, 20));
		assertEquals(1, alarms(3, ActionsList.LAUNCH, -5));
		assertEquals(0, alarms(4, ActionsList.PLAY, 0));		// no such file
		// Each span ends 0.5 s after its entry: 20 s before C2 lies between 21 and 19.5, and 5 s
		// after C3 lies between 4 and 5.5.
		clock(EclipseService.tdtTimes[2] - 21 / 86400.0, EclipseService.tdtTimes[2] - 19.5 / 86400);
		assertEquals(sound, EclipseService.actionToPlay);
		clock(EclipseService.tdtTimes[3] + 4 / 86400.0, EclipseService.tdtTimes[3] + 5.5 / 86400);
		assertEquals(component, shadowOf(context).getNextStartedActivity().getComponent());
		// the list's errors with no screen to show them: the list is still finished
		EclipseService.mHandler = null;
		EclipseService.restartActionsList();
		assertFalse(EclipseService.buildActionsListInProgress);
	}

	@Test
	public void finishedEmergencyListReturnsToTheRegularList() {
		SystemUtils.saveString("E;00:00:05;SHOW;take cover\n", EclipseService.emergencyListFileName);
		app = new App();
		// With both flags set by hand, restartActionsList builds from the emergency file, whose
		// SHOW line becomes the current entry.
		EclipseService.loadEventList = true;
		EclipseService.emergency = true;
		EclipseService.restartActionsList();
		assertEquals("take cover", EclipseService.actionsList.list.get(EclipseService.actionsList.index).action);
		// One minute passes the 5 s entry and the end of the list, which must clear emergency and
		// rebuild the list without that entry.
		clock(EclipseService.getTime(), EclipseService.getTime() + 60 / 86400.0);
		assertFalse(EclipseService.emergency);
		for (ActionsList.ActionElement e : EclipseService.actionsList.list)
			assertFalse(e.action.equals("take cover"));
	}

	@Test
	public void backButtonStopsTheService() {
		app = new App();
		app.activity().onBackPressed();
		assertEquals(EclipseService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
	}
}
