/*
 * A runner rather than a check. It starts App, optionally with a fix taken from system properties,
 * waits for one display tick, prints the visible texts of the view tree and every notification,
 * and writes a PNG of the decor view. The NATIVE graphics mode makes draw produce real pixels for
 * the screenshot.
 */
package com.sylelor.eclipse2015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, on Robolectric: mvn -B test -Dtest=Start [-Dlat=.. -Dlon=..].
 * Prints the main screen and the notification and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Only lat is tested: when lon is missing, parseDouble(null) throws NullPointerException.
		if (System.getProperty("lat") != null)
			App.gpsFix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
		App app = new App();
		Thread.sleep(1500);		// a tick of the display timer
		// idle runs the timer message that came due during the sleep.
		shadowOf(Looper.getMainLooper()).idle();

		View root = app.activity().getWindow().getDecorView();
		print(root);
		for (Notification n : shadowOf((NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT));
		// The bitmap takes the decor view's laid-out size; a width or height of zero makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		app.close();
	}

	private static void print(View view) {
		// Depth-first walk over the view tree. Visibility is checked only on the view itself, so a
		// visible TextView inside a hidden parent still prints. Buttons are TextViews too and are
		// printed.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
