/*
 * Robolectric tests of the AR screen, reached through main menu item 18 after a fix at 62.0107,
 * -6.7741. setUp deletes any stored accelerometer calibration and adds shadow accelerometer and
 * magnetometer sensors before the app and the AR activity are built. sense pushes readings to the
 * registered listeners. The first test checks the object positions kept in static ARActivity_Class
 * arrays, the view direction derived from the sensors, and the camera being reopened when the
 * surface changes. The second test covers the AR settings screen and writing the calibration file.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selranor.SelraNor;
import com.sylelor.easyeclipse.ARActivity;
import com.sylelor.eclipse2015.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import sylelor.utils.AstroUtils;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ARTest {
	App app;
	ARActivity ar;
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

	@Before
	public void setUp() {
		// Deleting the stored calibration first means no bias from an earlier run, such as the one
		// the second test writes, applies to this test.
		new File(ARActivity_Class.ACC_CALIB_FILE_NAME).delete();
		// The shadow sensor manager has no sensors until these are added, and they are added
		// before the AR activity is built.
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		App.gpsFix(62.0107, -6.7741);
		app = new App();
		shadowOf(app.activity()).clickMenuItem(18);
		Intent intent = shadowOf(app.activity()).getNextStartedActivity();
		// setup runs create, start, resume and visible on the AR activity.
		ar = Robolectric.buildActivity(ARActivity.class, intent).setup().get();
	}

	@After
	public void close() {
		app.close();
	}

	void sense(Sensor sensor, float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void sunMoonAndPlanetsPlacedAndViewedThroughTheSensors() {
		// the Sun at maximum, as the eclipse calculation has it: 20 degrees high in the south-east
		assertEquals(Math.toDegrees(SelraNor.getAlt(SelraNor.mid)), Math.toDegrees(ARActivity_Class.objectElevRad[7]), 0.05);
		// Slot 7 is checked within 0.05°: its elevation against SelraNor.getAlt at mid, its
		// azimuth against the fixed value 133.31°.
		assertEquals(133.31, Math.toDegrees(ARActivity_Class.objectAziRad[7]), 0.05);
		// slots 0 and 6 show the Sun and Moon now; at the time of maximum they stand together
		ar.calcPlanets();
		// 2e-4 rad is about 0.011°.
		assertEquals(ARActivity_Class.objectElevRad[0], ARActivity_Class.objectElevRad[ARActivity_Class.OBJ_MOON], 2e-4);
		assertEquals(ARActivity_Class.objectAziRad[0], ARActivity_Class.objectAziRad[ARActivity_Class.OBJ_MOON], 2e-4);
		assertEquals("Venus", ARActivity_Class.objectName[2]);
		// the ecliptic passes through the Sun
		double closest = 1;
		for (int i = 0; i < ARActivity_Class.ECLIPTIC_SIZE; i++)
			closest = Math.min(closest, AstroUtils.angularSeparation(ARActivity_Class.objectAziRad[0],
					ARActivity_Class.objectElevRad[0], ARActivity_Class.eclAzi[i], ARActivity_Class.eclEle[i]).lon);
		// The nearest sampled ecliptic point must lie within 2.6° of slot 0.
		assertEquals(0, Math.toDegrees(closest), 2.6);

		// held upright, camera to magnetic north
		sense(accelerometer, 0, 9.81f, 0);
		sense(magnetometer, 0, -40, -15);
		assertEquals(0, ARActivity_Class.eleRad, 1e-3);
		// With gravity along +y and the field at y -40, z -15, eleRad must be 0 and aziRad must
		// equal geomagDec passed through longAngle.
		assertEquals(AstroUtils.longAngle(ARActivity_Class.geomagDec), ARActivity_Class.aziRad, 1e-3);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Drawing into a 480x800 bitmap only checks that the overlay draws in this pose without
		// throwing.
		ar.dv.draw(new Canvas(screen));

		// the camera behind the sky: a changed surface opens it anew, the old one is released
		Camera device = Camera.open();
		Camera.Parameters angles = device.getParameters();
		// View angles of 60 and 45 degrees are set before the AR view opens its own camera.
		angles.set("horizontal-view-angle", "60");
		angles.set("vertical-view-angle", "45");
		device.setParameters(angles);
		device.release();
		ar.arView.surfaceChanged(ar.arView.getHolder(), 0, 480, 800);
		Camera first = ar.arView.camera;
		// Turning the surface to 800x480 must release the camera that was opened at 480x800.
		ar.arView.surfaceChanged(ar.arView.getHolder(), 0, 800, 480);
		assertTrue(shadowOf(first).isReleased());
	}

	@Test
	public void settingsScreenAndAccelerometerCalibration() throws Exception {
		shadowOf(ar).clickMenuItem(1);
		ActivityController<ARSettings> settings = Robolectric.buildActivity(ARSettings.class,
				shadowOf(ar).getNextStartedActivity()).setup();
		// The layout is walked by position: the content root's first child, its ScrollView, then
		// that view's first LinearLayout. Row 0 is a checkbox and row 2 holds an EditText at index
		// 1, so reordering the settings rows breaks this test.
		LinearLayout page = (LinearLayout) ((ViewGroup) settings.get().findViewById(android.R.id.content)).getChildAt(0);
		LinearLayout rows = (LinearLayout) ((ScrollView) page.getChildAt(0)).getChildAt(0);
		((CheckBox) rows.getChildAt(0)).setChecked(false);
		((EditText) ((LinearLayout) rows.getChildAt(2)).getChildAt(1)).setText("250");
		settings.pause();
		assertFalse(ARActivity_Class.drawEcliptic);
		// The 250 entered is expected to read back as 200 after pause saves the settings.
		assertEquals(200, ARActivity_Class.SUM_SIZE);

		shadowOf(ar).clickMenuItem(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ARActivity_Class calibrating = ar;
		// Waits until the calibration, once started, sets nAcc to zero or more.
		while (calibrating.nAcc < 0)
			Thread.sleep(10);
		// Moving calibStart back by CALIB_MILLIS makes the next sample appear to end a full
		// calibration period, so one event completes it.
		calibrating.calibStart -= calibrating.CALIB_MILLIS;		// lying flat long enough
		sense(accelerometer, 0.1f, 0, 9.9f);
		// One sample of (0.1, 0, 9.9) gives a bias of 0.1, 0 and 0.09335, that is 9.9 − 9.80665
		// for z, written with five decimals under a header line.
		assertEquals("Accelerator bias [m/s^2]\n0.10000\n0.00000\n0.09335",
				new String(Files.readAllBytes(new File(ARActivity_Class.ACC_CALIB_FILE_NAME).toPath())));
		// without the file, the next AR screen takes the bias from the settings
		new File(ARActivity_Class.ACC_CALIB_FILE_NAME).delete();
		ARActivity_Class next = Robolectric.buildActivity(ARActivity.class).setup().get();
		// Only x is checked: 0.1 matches the x bias measured above.
		assertEquals(0.1, next.sumAccX, 1e-6);
	}
}
