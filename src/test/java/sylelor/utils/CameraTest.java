/*
 * Robolectric tests of CameraActivity, run with native graphics. The first test starts the
 * activity through TakePicture, checks that a stopped activity's timer stays idle, and offers two
 * picture sizes. It then raises the preview surface and the autofocus by hand and idles the main
 * looper until the activity finishes with the file saved. The second test writes a small JPEG and
 * checks that geoTag puts the current fix into its EXIF data.
 */
package sylelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;

import com.sylelor.eclipse2015.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

	@Test
	public void takePictureFocusesShootsAndSaves() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		String file = SystemUtils.SYLELOR_SD_SPACE + "eclipse.jpg";
		assertTrue(CameraActivity.TakePicture(caller, file, "jpeg-quality=90", CameraActivity.PORTRAIT));
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		// The intent that TakePicture started builds the activity, so its extras reach it.
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		// stopped before the shutter: its timer ticks no more
		controller.pause().stop();
		// The sleep lets any tick fall due before the looper runs, so a timerCount of 0 shows that
		// none was counted.
		Thread.sleep(900);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, controller.get().timerCount);
		CameraActivity camera = controller.start().resume().get();
		// the device offers its widest picture size last
		Camera device = Camera.open();
		Camera.Parameters sizes = device.getParameters();
		sizes.set("picture-size-values", "640x480,1600x1200");
		device.setParameters(sizes);
		device.release();
		// the device's surface comes up
		CameraPreview preview = CameraActivity.cameraPreview;
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
		assertEquals(90, preview.camera.getParameters().getInt("rotation"));
		assertEquals(90, preview.camera.getParameters().getJpegQuality());
		// 1600x1200 is chosen over 640x480; rotation 90 goes with PORTRAIT, and quality 90 comes
		// from the jpeg-quality=90 string.
		assertEquals(1600, preview.camera.getParameters().getPictureSize().width);
		shadowOf(preview.camera).invokeAutoFocusCallback(true, preview.camera);
		// the shutter is released on a timer tick after focusing
		for (int i = 0; i < 100 && !camera.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(camera.isFinishing());
		// 0 equals Activity.RESULT_CANCELED.
		assertEquals(0, shadowOf(camera).getResultCode());
		assertTrue(new File(file).exists());
	}

	@Test
	public void photoIsGeotaggedWithTheCurrentFix() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(62.0107);
		fix.setLongitude(-6.7741);
		fix.setAltitude(25);		// above sea level
		App.gpsFix(fix);
		String file = SystemUtils.SYLELOR_SD_SPACE + "photo.jpg";
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 16×16 bitmap compressed to JPEG gives a real file that ExifInterface can tag.
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		CameraActivity.geoTag(file, App.locationManager());
		float[] latLon = new float[2];
		assertTrue(new ExifInterface(file).getLatLong(latLon));
		// The 1e-3 degree tolerance allows for the rational form in which EXIF stores degrees.
		assertEquals(62.0107, latLon[0], 1e-3);
		assertEquals(-6.7741, latLon[1], 1e-3);
		assertEquals(25, new ExifInterface(file).getAltitude(0), 0.5);
	}
}
