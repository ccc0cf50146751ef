/*
 * Hosts the camera preview surface for CameraActivity and owns the Camera object while the surface
 * exists. surfaceCreated opens the camera, selects the widest supported picture size, sets JPEG
 * quality 100 and the rotation, then applies the caller's pairs from paramList one at a time.
 * surfaceChanged starts the preview and autofocus, and the autofocus callback sets autoFocused,
 * which CameraActivity polls. surfaceDestroyed stops and releases the camera. Failures go into the
 * static cameraError and errorLog, which CameraActivity reads.
 */
package sylelor.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/***********************************************************************************************
//	Utility Camera
//
//	Camera Preview Class for CameraActivity with Auto-Focus.
//	Sets camera parameters incl JPEG Quality and Picture Size.
//
***********************************************************************************************/

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
	SurfaceHolder mHolder;
	public Camera camera;
	/**
	 * Static and reset to 0 by each constructor, so it reflects only the newest preview;
	 * CameraActivity copies it into its result.
	 */
	public static int cameraError = -1;
	/**
	 * Static and appended to by both classes; nothing shown here clears it.
	 */
	public static String errorLog = "";
	/**
	 * Must be set before the surface is created, since surfaceCreated reads it then.
	 */
	public String paramList = "";
	public String paramError = "";
	public int rotationAngle = 0;
	/**
	 * Reset in surfaceCreated and set by the autofocus callback.
	 */
	public boolean autoFocused = false;
	
	public static final int CAMERA_ERROR_NO_INIT = -1;
	public static final int CAMERA_ERROR_NO_CAM = 1;
	public static final int CAMERA_ERROR_IO_ERR = 2;
	
	public static final String TAG = "CameraUtil";
	
	CameraPreview(Context context) {
	    super(context);
	    cameraError = 0;
	    mHolder = getHolder(); 
	    mHolder.addCallback(this);
	    // Camera preview surfaces needed this type on older Android versions; later versions set
	    // it automatically.
	    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	  @Override
	  protected void onDetachedFromWindow() {
	      super.onDetachedFromWindow();
	  }

	@Override 
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "CameraPreview: Try Camera.open()");
		autoFocused = false;
		try {
			// Throws a RuntimeException when no camera is available or it is in use; the outer
			// catch then leaves camera null.
			camera = Camera.open();
			
	    	Log.d(TAG, "CameraPreview: Camera.open() oK");
        	try {
        		Camera.Parameters parameters = camera.getParameters();
        		List<Camera.Size> ps = parameters.getSupportedPictureSizes();
        		Camera.Size imgSize = parameters.getPictureSize();
        		// Keeps the supported size with the largest width, starting from the current one,
        		// and ties keep the earlier entry. For example, current 640 and supported 2048 and
        		// 3264 gives 3264.
        		int i = 0;
                for (i = 0; i < ps.size(); i++)
                	if (imgSize.width < ps.get(i).width) imgSize = ps.get(i); 
        		parameters.setPictureSize(imgSize.width, imgSize.height);
        		parameters.setJpegQuality(100);
     	    	parameters.setRotation(rotationAngle);
     	    	Log.d(TAG, "rotationAngle: " + rotationAngle);
        		// The base settings are applied before the caller's pairs, so a rejected pair
        		// cannot undo them.
        		camera.setParameters(parameters);
        		// paramList format: "key=value;key=value;..."
        		String[] rowData = paramList.split(";");
        		String[] paramToSet;
        		for (i = 0; i < rowData.length; i++) {
        			paramToSet = rowData[i].split("=");
        			// Items that are not exactly key=value, such as an empty item, a missing '='
        			// or a value containing '=', are skipped without error. For example,
        			// "focus-mode=auto;bad" sets only focus-mode.
        			if (paramToSet.length == 2) {
        				parameters.set(paramToSet[0], paramToSet[1]);
        				try {camera.setParameters(parameters);
        					Log.d(TAG, "CameraPreview: Set Camera: " + rowData[i]); 
        	    	 	    } catch (RuntimeException e) {
	    		        	    paramError += "ParamError: " + rowData[i] + ";";
	    		        	    parameters = camera.getParameters();		// without the rejected pair
	       					Log.d(TAG, "CameraPreview: ParamError: " + rowData[i]);
	       					errorLog += "\nCameraPreview: ParamError: " + rowData[i] + "\n" + Log.getStackTraceString(e);
        	    	 	} 
        			}    
        		}					
    	    	Log.d(TAG, "CameraPreview: actual Camera parameters: " + parameters.flatten());
    	    	// An IOException here sets CAMERA_ERROR_IO_ERR but leaves the camera open.
    	    	camera.setPreviewDisplay(holder);
	    	    	} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "CameraPreview: IOException");
					cameraError = CAMERA_ERROR_IO_ERR;
					errorLog += "\nCameraPreview: IOException\n" + Log.getStackTraceString(e);
				}

    	    } catch (RuntimeException e) {
    	    	e.printStackTrace();
    	    	// Release on any runtime failure, so CameraActivity's poll sees no camera.
    	    	if (camera != null) camera.release();
    	    	camera = null;
    	    	Log.d(TAG, "CameraPreview: RuntimeException " + e.toString());
    	    	cameraError = CAMERA_ERROR_NO_CAM;
    	    	errorLog += "\nCameraPreview: RuntimeException :\n" + Log.getStackTraceString(e);
    	}
		
	}

	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() { 
			public void onAutoFocus(boolean arg0, Camera arg1) {
			    // Set whether or not focusing succeeded, so any completed focus attempt triggers
			    // the shutter.
			    autoFocused = true;
			    Log.d(TAG, "\nCameraPreview: myAutoFocusCallback called, Focusing completed"); 
			}
	};

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// If the camera never opened, the NullPointerException is only logged.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		} catch (NullPointerException e) {
			e.printStackTrace();
	        errorLog += "\nCameraPreview: surfaceDestroyed :\n" + Log.getStackTraceString(e); 
    	} catch (RuntimeException e) {
			e.printStackTrace();
	        errorLog += "\nCameraPreview: surfaceDestroyed :\n" + Log.getStackTraceString(e); 
    	}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		try {
			// Each surface change restarts the preview and a new autofocus pass; a null camera
			// lands in the catch.
			camera.startPreview();
			camera.autoFocus(myAutoFocusCallback); 
		} catch (RuntimeException e) {
			e.printStackTrace();
			Log.d(TAG, "CameraPreview: surfaceChanged: " + e.toString());
	        errorLog += "\nCameraPreview: surfaceChanged :\n" + Log.getStackTraceString(e); 
		}
		
	}

	}
