/*
 * Runs a full-screen camera preview that takes one photo with no user input, saves it as a JPEG
 * and writes the device location into its EXIF GPS tags. TakePicture sets the static rotation
 * angle and starts the activity for a result, passing the file name and a parameter string as
 * extras. onCreate reads these into static fields and hands them to the CameraPreview it places in
 * the layout. onStart polls on a timer until the preview reports focus or a trial limit passes;
 * releaseShutter then stops the timer and requests the picture. jpegCallback saves the bytes,
 * geotags the file and finishes with cameraError as the result code, while failures are appended
 * to the shared CameraPreview.errorLog.
 */
package sylelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/***********************************************************************************************
//	Utility CameraActivity
//
    Camera Activity with automatic Camera Capturing and Geo tagging of the saved picture.
    Should be preset with Intent Data Filename and Camera parameters (optional).  
    Should be called with startActivityForResult().
    Exits with result cameraError <> 0 in case of errors, 
             or with result = 0 at photo success.
    Files saved in location preset by fileName.

***********************************************************************************************/

public class CameraActivity extends Activity {
	
	/**
	 * Obtained in onCreate; jpegCallback passes it to geoTag after the file has been written.
	 */
	protected LocationManager locationManager;
	/**
	 * A new timer is created in each onStart. It is set to null once stopped, which onStop checks
	 * before cancelling.
	 */
	private Timer timer;
	/**
	 * Once true, later poll ticks neither release the shutter again nor end the activity on
	 * timeout.
	 */
	protected boolean releaseCalled = false;
	/**
	 * Number of poll ticks since the last onStart, compared against the trial limit in updateTask.
	 */
	protected int timerCount = 0;
	static ARView arView = null;
	/**
	 * Static, so the anonymous camera callbacks and updateTask reach the preview; each onCreate
	 * replaces it.
	 */
	static CameraPreview cameraPreview;
	/**
	 * Output path; an empty value makes jpegCallback generate a timestamped name under
	 * DEFAULT_DIR.
	 */
	public static String fileName;
	/**
	 * Set by TakePicture before the activity starts and copied into the preview in onCreate; being
	 * static, it carries over to later launches.
	 */
	public static int rotationAngle = 0;
	public static final String DEFAULT_DIR = "/sdcard/DCIM/";
	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1; 
	public static final int UPSIDE_DOWN = 2; 
	public static final int LANDSCAPE_CLOCKWISE = 3; 
	/**
	 * Semicolon-separated key=value pairs, passed unchanged to the preview's paramList.
	 */
	public static String camParameters = "";
	public static String paramError = "";
	/**
	 * Passed to setResult: 0 means the photo was saved, any other value is one of the
	 * CAMERA_ERROR_* codes.
	 */
	public static int cameraError = -1;
	
	/**
	 * Codes 1 and 2 equal CameraPreview's codes, so a value copied from CameraPreview.cameraError
	 * keeps its meaning here.
	 */
	public static final int CAMERA_ERROR_NO_INIT = -1;
	public static final int CAMERA_ERROR_NO_CAM = 1;
	public static final int CAMERA_ERROR_IO_ERR = 2;
	public static final int CAMERA_ERROR_RELEASE_FAIL = 3;
	public static final int CAMERA_ERROR_FILEIO = 10;
	public static final int CAMERA_ERROR_FILENOTFOUND = 11;
	
	/**
	 * Request code for startActivityForResult, letting the caller's onActivityResult recognise
	 * this result.
	 */
	public static final int CAMERAACTIVITYRESULT = 100;
	/**
	 * Delay before the first poll tick; later ticks follow every 200 ms.
	 */
	public static final long DELAY_MILLIS = 500;
	public static final int CAMERA_DELAY_MS = 1100;
	
	public static final String TAG = "CameraUtil";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    FrameLayout fl = new FrameLayout(this);
	    setContentView(fl);
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Static fields survive from a previous launch, so the rejected-parameter text is cleared
	    // for this run.
	    paramError = "";
	    Intent intent = getIntent();
	    if (intent != null) {
	    	fileName = (String) intent.getCharSequenceExtra("fileName");
	    	// A missing extra becomes "", which jpegCallback later treats as a request to generate
	    	// a name.
	    	if (fileName == null) fileName = "";
	    	Log.d(TAG, "fileName preset: " + intent.getCharSequenceExtra("fileName"));
	    	camParameters = (String) intent.getCharSequenceExtra("camParameters");
	    	if (camParameters == null) camParameters = "";
	    	if (!camParameters.equals(""))
	    		Log.d(TAG, "CameraActivity: Camera Parameters: " + camParameters);
	    } else 
	    	camParameters = "";
	    
	    // The preview opens the camera in its surface callbacks once it is attached, so paramList
	    // and rotationAngle must be set before addView.
	    cameraPreview = new CameraPreview(this);
	    
	    cameraPreview.paramList = camParameters;
	    cameraPreview.rotationAngle = rotationAngle;
	    
	    fl.addView(cameraPreview);
	    
	    // The result is preset to -1, so leaving before the picture is processed reports
	    // CAMERA_ERROR_NO_INIT.
	    cameraError = CAMERA_ERROR_NO_INIT;
	    setResult(cameraError);
	    Log.d(TAG, "CameraActivity onCreate'd");
	}
	
	/**
	 * Each start creates a fresh timer and resets the counters, so polling begins again after a
	 * stop.
	 */
	@Override
	public void onStart() { 
		super.onStart();
		Log.d(TAG, "CameraActivity onStart");
		
		timer = new Timer("CameraActivityTimer");
		
		releaseCalled = false;
		timerCount = 0;
		// Polls until the camera is focused (or a trial limit is reached), then releases the shutter
		final Runnable updateTask = new Runnable() {
	    	public void run() {
	    		// The limit is 10 ticks by default and is raised to 20 when the camera's focus
	    		// mode is auto or macro.
	    		int maxTrials = 10;
	    		timerCount++;
	    		Log.d(TAG, "    CameraActivity Timer called #" + timerCount + ", Camera accessible:" + (cameraPreview.camera != null) + ", Focused: " + cameraPreview.autoFocused);	       
	            if ((cameraPreview.camera != null) && (!releaseCalled)) {
		    		if ((Camera.Parameters.FOCUS_MODE_AUTO.equals(cameraPreview.camera.getParameters().getFocusMode())) 
		    		    || (Camera.Parameters.FOCUS_MODE_MACRO.equals(cameraPreview.camera.getParameters().getFocusMode()))) maxTrials = 20;
	            	// The shutter fires when the preview reports focus, or at tick maxTrials-1 at
	            	// the latest. With a limit of 10 that is tick 9, at 500 + 8·200 = 2100 ms;
	            	// with a limit of 20 it is tick 19, at 4100 ms.
	            	if ((cameraPreview.autoFocused) || (timerCount > maxTrials-2))  releaseShutter();
	            }
	        	// Reached only if no release happened by tick maxTrials+1, that is, the camera was
	        	// not open at the ticks where the shutter would have been forced; the activity
	        	// then ends with CAMERA_ERROR_NO_CAM.
	        	if ((timerCount > maxTrials) && (!releaseCalled)) { 
		            try {
			    		timer.cancel();
			    		timer.purge();
		            }
		            catch (NullPointerException e) {
		            	e.printStackTrace();
		       		    CameraPreview.errorLog += "\nCameraActivity run: Error NullPointerException on Timer shutdown:\n" + Log.getStackTraceString(e); 
		            }
		            finally { 
		        		timer = null;
		            	cameraError = CAMERA_ERROR_NO_CAM;
		            	setResult(cameraError);
		        		finish(); 
		            }
		       }
		    }
		};
	    	  
		// The timer runs this on its own thread, and runOnUiThread moves each tick of updateTask
		// onto the UI thread.
		TimerTask tt = new TimerTask() {
			     @Override
			     public void run() {
			    	 runOnUiThread(updateTask);
			     }
			   };
			   
		timer.schedule(tt, DELAY_MILLIS, 200);
    }
    	 
	@Override
	protected void onStop() { 
	   // onStart schedules a new timer, so the one of this start ends here.
	   if (timer != null) timer.cancel();
	   super.onStop();
	}
	
	static Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() { 
		public void onAutoFocus(boolean arg0, Camera arg1) {
		    Log.d(TAG, "Autofocus callback"); 
		}
	};

	/**
	 * Camera.takePicture invokes the shutter, raw and JPEG callbacks in that order. The first two
	 * only copy the preview's list of rejected parameters.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
			public void onShutter() {
			   paramError = cameraPreview.paramError; 
			   Log.d(TAG, "CameraActivity shutterCallback:   " + paramError);
			}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() { 
        	public void onPictureTaken(byte[] data, Camera camera) {
		paramError = cameraPreview.paramError; 
		Log.d(TAG, "CameraActivity rawCallback:  onPictureTaken");
        	}
	};
    	    
	/**
	 * This is the last step of a capture. The file is written only when the preview reported no
	 * error, and the activity finishes in every case.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() { 
        	public void onPictureTaken(byte[] data, Camera camera) {
        		
		cameraError = CameraPreview.cameraError;
		String result = " error";
          	if (cameraError == 0) {
				FileOutputStream outStream = null;
				try { if (fileName.equals("")) fileName = CameraActivity.MakeDateTimeFileName("");
				     // Colons are replaced in caller-supplied paths as well, for example "a 12:30"
				     // becomes "a 12-30".
				     fileName = fileName.replace(":", "-");
				     outStream = new FileOutputStream(fileName);
				     outStream.write(data);
				     outStream.close();
				     Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken " + fileName + " - wrote bytes: " + data.length);
				     result = " OK";
				     // Tagging runs after the stream is closed, because ExifInterface reopens the
				     // file by path and rewrites it.
				     geoTag(fileName, locationManager);
	   		} catch (FileNotFoundException e) {
					e.printStackTrace();
					cameraError = CAMERA_ERROR_FILENOTFOUND;
				    Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken - Camera: FileNotFound Exception: " + fileName);
	       		    CameraPreview.errorLog += "\nCameraActivity jpegCallback: onPictureTaken - Camera: FileNotFound Exception: " + fileName + "\n" + Log.getStackTraceString(e); 
    			} catch (IOException e) {
		                e.printStackTrace();
		                // outStream is non-null here, because a failure in its constructor throws
		                // FileNotFoundException, which the previous catch handles.
		                try { outStream.close(); } catch (IOException e1) {}
		                cameraError = CAMERA_ERROR_FILEIO;
                    		Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken - Camera: IO Exception");
	       		        CameraPreview.errorLog += "\nCameraActivity jpegCallback: onPictureTaken - Camera: IO Exception:\n" + Log.getStackTraceString(e); 
    			}
  	     }
 	  
  	     Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken - jpeg " + fileName + result);
  	     setResult(cameraError);
  	     finish();
        }
    };
    
    /**
     * Stops and clears the timer and sets releaseCalled before requesting the picture, so no
     * further ticks can fire. On success the activity stays open until jpegCallback finishes it;
     * any error finishes it at once.
     */
    public void releaseShutter() {

	try {
        	Log.d(TAG, "CameraActivity releaseShutter: start");
        	timer.cancel();
        	timer.purge();
        	timer = null;
	    	releaseCalled = true;
		try {        	
		    	System.gc();
		    	cameraPreview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			// A nonzero preview error, such as 2 from setPreviewDisplay, makes the finally block
			// finish the activity before the JPEG arrives.
			cameraError = CameraPreview.cameraError;
            		Log.d(TAG, "CameraActivity releaseShutter: oK, cameraError " + cameraError);
		} catch (RuntimeException e) {
			e.printStackTrace();
            		cameraError = CAMERA_ERROR_RELEASE_FAIL;
            		Log.d(TAG, "CameraActivity releaseShutter: Failed!   cameraError " + cameraError);
       		} 				
	} catch (NullPointerException e) {
            	Log.d(TAG, "CameraActivity releaseShutter: Error NullPointerException");
            	e.printStackTrace();
            	cameraError = CAMERA_ERROR_NO_CAM;
	    	CameraPreview.errorLog += "\nCameraActivity releaseShutter: Error NullPointerException :\n" + Log.getStackTraceString(e); 
		} finally {
			setResult(cameraError);
			if (cameraError != 0) finish();
		}
	}
	
    /**
     * packageContext must be an Activity. A failed cast is a RuntimeException, which is caught, so
     * the method then returns false.
     */
    public static boolean TakePicture(Context packageContext, String fileName, String camParameters, int orientation) {
		boolean result = true; 
		rotationAngle = calcRotationAngle(orientation);
    	Intent camIntent = new Intent(packageContext, CameraActivity.class);
    	camIntent.putExtra("fileName", fileName);
    	camIntent.putExtra("camParameters", camParameters);
    	try {
    		((Activity) packageContext).startActivityForResult(camIntent, CAMERAACTIVITYRESULT);
    		Log.d(TAG, "CameraActivity TakePicture Intent started ");
    		} catch (RuntimeException e) {
    		  e.printStackTrace();
  	      	  Log.d(TAG, "CameraActivity TakePicture intent Error");
  	      	  result = false;
    		  CameraPreview.errorLog += "\nCameraActivity TakePicture intent Error:\n" + Log.getStackTraceString(e);
    	    }
    	return result;
    }
    
    /**
     * Maps orientation constants to degrees for Camera.Parameters.setRotation: LANDSCAPE 0,
     * PORTRAIT 90, LANDSCAPE_CLOCKWISE 180, UPSIDE_DOWN 270. Any other value gives 0.
     */
    public static int calcRotationAngle(int orientation) {
		int rotationAngle = 0; 
    	switch (orientation) {
	    	case LANDSCAPE: rotationAngle = 0; break;
	    	case PORTRAIT: rotationAngle = 90; break;   
	    	case LANDSCAPE_CLOCKWISE: rotationAngle = 180; break;
	    	case UPSIDE_DOWN: rotationAngle = 270; break;
    	}
  	    Log.d(TAG, "CameraActivity: Orientation: " + orientation + " Angle: " + rotationAngle);
    	return rotationAngle;
    }
    
/***********************************************************************************************	
//	MakeDateTimeFileName
//	string  prefix		file name prefix including path
//	returns filename including timestamp
*************************************************************************************************/
		
public static String MakeDateTimeFileName(String prefix) {
	        // Uses the device's current time zone offset.
	        return MakeDateTimeFileName(prefix, DateTimeUtils.GetCurrentTimeZone()); 
}

/***********************************************************************************************	
//	MakeDateTimeFileName
//	string  prefix		file name prefix including path
//	returns filename including timestamp
*************************************************************************************************/

public static String MakeDateTimeFileName(String prefix, double timeZone) {
	String fileName = "";
	// An empty prefix gives DEFAULT_DIR + "CameraUtil" as the base; a null prefix throws.
	if (!prefix.equals("")) fileName = prefix; else fileName = DEFAULT_DIR + "CameraUtil";
	// timestamp is taken 1.1 seconds ahead (offset in days)
	fileName = fileName + " " 
		         + DateTimeUtils.zeitStrg((DateTimeUtils.nowJulDat() + 1.273148148148148e-05), timeZone) + ".jpg";
	// Collapses " - " and double spaces and turns colons into hyphens, so the timestamp forms part
	// of a file name.
	fileName = fileName.replace(" - ", "-").replace("  "," ").replace(":","-"); 
	return fileName;
}

/***********************************************************************************************	
//	GPS DMS String for exif info
//	double angleDeg	Angle in degrees
//	returns DMS Angle in exif rational format
//
*************************************************************************************************/
	
public static String gpsDMSStrg(double angleDeg) {
	// DMSStrg receives radians. The replacements rewrite its text into
	// the EXIF rational triple deg/1,min/1,sec/1, with a decimal point instead of a comma.
	return AstroUtils.DMSStrg(angleDeg * AstroUtils.RADFAKT, "dms2").replace(",", ".").replace("\u00B0 ", "/1,0").replace("' ", "/1,0").replace("\"", "/1").replace("+","").replace(" ", "0");
}
	
/***********************************************************************************************	
//	GeoTag Picture
//	string filename
*************************************************************************************************/

public static void geoTag(String filename, LocationManager locationManager) {
  // Lookup or tagging failures are only logged, so a geotag problem never changes cameraError or
  // the saved photo.
  try {
 	Location location = GeoUtils.getLocation(locationManager);
    geoTag(filename, location);
   } catch (RuntimeException e) {
		e.printStackTrace();
  	    CameraPreview.errorLog += "\nCameraActivity GeoTag Error 1:\n" + Log.getStackTraceString(e);
        }
}

/***********************************************************************************************	
//	GeoTag Picture
//	string filename
*************************************************************************************************/

public static void geoTag(String filename, Location location) {
	
	 // Without a location the file is left untagged.
	 if (location != null) {
	  	try {
	   	ExifInterface exif = new ExifInterface(filename);
    	// EXIF keeps the hemisphere in the REF tag and the magnitude in the value, hence Math.abs.
    	// For example, latitude -33.5 becomes "S" plus the DMS of 33.5.
    	if (location.getLatitude() >= 0) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N"); else exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
    	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gpsDMSStrg(Math.abs(location.getLatitude())));
    	Log.d(TAG, "Geotag Lat: " + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    	if (location.getLongitude() >= 0) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E"); else exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
    	exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gpsDMSStrg(Math.abs(location.getLongitude())));
    	Log.d(TAG, "Geotag Lon: " + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
    	if (location.hasAltitude()) {
    		// EXIF altitude ref "0" means above sea level and "1" means below.
    		if (location.getAltitude() >= 0) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0"); else exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "1");
    		// The altitude is rounded to whole units and padded to three digits, for example 12.6
    		// becomes "013/1".
    		exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.format("%03.0f/1", Math.abs(location.getAltitude())));
    	}
    	// The time and date are formatted with zone offset 0, that is UTC, as the EXIF GPS tags
    	// expect.
    	exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, DateTimeUtils.HMSZeitStrg(DateTimeUtils.millis2JulDat(location.getTime()), 0).replace(":", "/1,"));
    	exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, DateTimeUtils.YMDStrg(DateTimeUtils.millis2JulDat(location.getTime()), 0).replace(" - ", ":").replace(" ","0"));
    	// Nothing is written to the file until this call.
    	exif.saveAttributes();
    	Log.d(TAG, "Geotag finish");
   	} catch (IOException e) {
   	    e.printStackTrace();
   	    Log.d(TAG, "GeoTag Error");
  	    CameraPreview.errorLog += "\nCameraActivity GeoTag Error 2:\n" + Log.getStackTraceString(e);
   	}
   
    } else Log.d(TAG, "GeoTag location = null");
	
}

/***********************************************************************************************	
//	Blink torch light
//  
 *************************************************************************************************/
	
public static boolean blinkTorch(int millis, LinearLayout view, Context context) {
	// Any previous ARView is detached and destroyed before a new one is created; blinkFlashMillis
	// is set before construction so the new view can read it.
	if (arView != null) {view.removeView(arView); arView.destroy(); arView = null;}
	ARView.blinkFlashMillis = millis;
	arView = new ARView(context);
	view.addView(arView);
	arView.destroy();
	return true;
}

}
