/*
 * File, path and device helpers for the app. Text is written or appended to files, any URL's
 * contents are copied into a file, paths are split at the last '/', and the keyboard, the browser
 * or another app is opened. The static block creates the app folder when the class loads.
 * writeString and downloadFromUrl both create the target folder first through stripFileDir, and
 * bakFile reuses downloadFromUrl with a file: URI. I/O failures are printed rather than thrown.
 */
package sylelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SystemUtils {

	/**
	 * The app's folder on external storage, ending in '/'.
	 */
	public static final String SYLELOR_SD_SPACE = Environment.getExternalStorageDirectory().getPath() + "/sylelor/";

	static {
		// the log, lists and favourites are written straight into it
		new File(SYLELOR_SD_SPACE).mkdirs();
	}

	public static boolean fileExists(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * Writes s to the file, replacing it, or appends; the folder is created when missing.
	 */
	protected static void writeString(String s, String fileName, boolean append) {
		// The parent folders are created first so that FileWriter does not fail on a missing
		// folder; a name without '/' gives "" here.
		new File(stripFileDir(fileName)).mkdirs();
		try {
			// Any IOException is printed and swallowed, so callers get no sign that the write
			// failed.
			FileWriter fw = new FileWriter(fileName, append);
			fw.write(s);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveString(String s, String fileName) {
		writeString(s, fileName, false);
	}

	public static void appendString(String s, String fileName) {
		writeString(s, fileName, true);
	}

	/**
	 * Copies the file to fileName.bak.
	 */
	public static boolean bakFile(String fileName) {
		// Uri.fromFile gives a file: URI, which URL.openStream can read, so the backup goes
		// through the same copy loop as a download and returns its result.
		return downloadFromUrl(Uri.fromFile(new File(fileName)).toString(), fileName + ".bak");
	}

	/**
	 * Copies what the address holds into the file; false on any failure, leaving no file.
	 */
	public static boolean downloadFromUrl(String url, String fileName) {
		new File(stripFileDir(fileName)).mkdirs();
		try (InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(fileName)) {
			// The data is copied in 8 KB chunks, and only the n bytes actually read are written;
			// read returns -1 at the end of the stream, which stops the loop.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// try-with-resources has already closed both streams when the catch runs, so the
			// partly written file can be deleted.
			new File(fileName).delete();
			return false;
		}
	}

	/**
	 * The folder of a path, with its final '/'.
	 */
	public static String stripFileDir(String path) {
		// "/a/b/c.txt" gives "/a/b/"; with no '/', lastIndexOf is -1 and the result is "".
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * The bare file name of a path.
	 */
	public static String stripFileName(String path) {
		// "/a/b/c.txt" gives "c.txt"; with no '/', the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The extension without its dot, "" when there is none.
	 */
	public static String getFileExt(String fileName) {
		String name = stripFileName(fileName);
		// Only the bare name is searched, so a dot in a folder name, as in "/a.b/c", yields no
		// extension; "c.tar.gz" gives "gz".
		return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
	}

	public static String removeFileExt(String fileName) {
		String ext = getFileExt(fileName);
		// The extension and its dot are cut off: "c.tar.gz" becomes "c.tar". A name ending in "."
		// has an empty extension and is returned unchanged, dot included.
		return ext.equals("") ? fileName : fileName.substring(0, fileName.length() - ext.length() - 1);
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's window token identifies the activity's window to the input method
		// manager.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void showKeyboard(Activity activity, View view) {
		// Focus is requested first so that the keyboard targets this view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void launchBrowser(Context context, String url) {
		// startActivity throws ActivityNotFoundException when no app can open the URL.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Starts the app's launch intent; false when the package has none.
	 */
	public static boolean launchApp(String packageName, Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// The launch intent is null when the package is not installed or has no launcher activity.
		if (intent == null)
			return false;
		context.startActivity(intent);
		return true;
	}
}
