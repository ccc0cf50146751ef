/*
 * Shows the live camera preview on a surface and publishes camera status and field of view through
 * static fields that other code reads and sets. Each surfaceChanged releases any camera still
 * held, reopens it, picks the largest supported preview size that fits the surface, starts the
 * preview and recomputes the view angles. A pending torch blink also runs there, and the camera is
 * released again afterwards. surfaceDestroyed and destroy() both release the camera. Because the
 * status, blink and angle fields are static, every instance shares them.
 */
package sylelor.utils;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class ARView extends SurfaceView implements SurfaceHolder.Callback {

    public  static String TAG = "ARView";
    public Camera  camera;
    public SurfaceHolder mHolder;

    // Camera Error codes for screen messages
    public final static int CAMERA_ERROR_NO_INIT = -1;
    public final static int CAMERA_ERROR_NO_CAM  =  1;
    public final static int CAMERA_ERROR_IO_ERR  =  2;
    final public static int CAMERA_PREVIEW_OK    = 21;

    /**
     * Starts as CAMERA_ERROR_NO_INIT. surfaceChanged sets CAMERA_ERROR_NO_CAM before opening and
     * sets CAMERA_PREVIEW_OK only after startPreview returns, so a failed open or an IOException
     * leaves NO_CAM.
     */
    public  static int     cameraError        = CAMERA_ERROR_NO_INIT;
    /**
     * When above zero, the next surfaceChanged lights the torch for this many milliseconds,
     * releases the camera and then resets this field to 0.
     */
    public static int      blinkFlashMillis   = 0;

    public static double horizontalViewAngle = 52;  //  Default for 800x480 Screen
    /**
     * Derived once from the 800x480 aspect ratio: 52 * 480 / 800 = 31.2 degrees. surfaceChanged
     * overwrites it using the real preview size.
     */
    public static double verticalViewAngle   = horizontalViewAngle*480.0/800;


    public static boolean autoViewAngle      = false;  //   Auto Camera Viewangle   -  only API Level 8 and above

    public ARView(Context context) {
        super(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push buffers are the surface type older Android versions need for a camera preview;
        // newer versions ignore this setting.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    // surfaceCreated will be called before surfaceChanged
    @Override
    public void surfaceCreated(SurfaceHolder holder) {}


    public void surfaceChanged(SurfaceHolder holder, int format, int width,   int height) {
        Log.d(TAG, "CameraPreview: Try Camera.open()");
        destroy();		// a camera still held from the last surfaceChanged
        try {
            cameraError = CAMERA_ERROR_NO_CAM;
            camera = Camera.open();
            Log.d(TAG, "CameraPreview: Camera.open() oK");
            try {
                Camera.Parameters parameters = camera.getParameters();
                // Returns null when no supported size fits inside the surface, and the camera then
                // keeps its default preview size.
                Camera.Size       size       = getBestPreviewSize(width, height);
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                }
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                cameraError  = CAMERA_PREVIEW_OK;   // Signal activity, that preview is running

                // Scales the horizontal angle by the aspect ratio of the preview size actually
                // applied. For example, a 640x480 preview with 52 degrees gives 52 * 480 / 640 =
                // 39 degrees.
                verticalViewAngle   = horizontalViewAngle * camera.getParameters().getPreviewSize().height / camera.getParameters().getPreviewSize().width;

                // Blocks the calling thread for the blink duration. destroy() runs while
                // blinkFlashMillis is still positive, so it switches the torch off before
                // releasing the camera; the reset to 0 has to come after it.
                if(blinkFlashMillis>0) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    try {   Thread.sleep(blinkFlashMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.d(TAG,"CameraActivity Blink Torch: SleepError");
                    }
                    destroy();
                    blinkFlashMillis = 0;
                }

                if(autoViewAngle) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
                        Log.d(TAG,"ARView.srfChanged: read Auto FoV");
                        // These device-reported angles replace both the default horizontal angle
                        // and the vertical angle derived from the aspect ratio.
                        horizontalViewAngle = parameters.getHorizontalViewAngle();
                        verticalViewAngle   = parameters.getVerticalViewAngle();
                    }
                }
                Log.d(TAG,String.format("ARView.srfChanged: %.0f° x %.0f° Auto: "+autoViewAngle,horizontalViewAngle,verticalViewAngle));
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "CameraPreview: IOException");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            destroy();
            camera = null;
            Log.d(TAG, "CameraPreview: RuntimeException " + e.toString());
        }
    }

    /**
     * Returns the supported size with the largest area that fits within both width and height; on
     * equal areas the first one listed wins. For an 800x480 surface offering 640x480, 800x600 and
     * 720x480, 800x600 is skipped as too tall and 720x480 (345600) beats 640x480 (307200).
     * Requires camera to be open.
     */
    private Camera.Size getBestPreviewSize(int width, int height) {
        Camera.Size result=null;
        Camera.Parameters p = camera.getParameters();
        for (Camera.Size size : p.getSupportedPreviewSizes()) {
            if (size.width <=width  &&  size.height <=height) {
                if (result==null) {
                    result=size;
                } else {
                    int resultArea=result.width*result.height;
                    int newArea = size.width*size.height;
                    if (newArea > resultArea) result=size;
                }
            }
        }
        return result;
    }

    // Called when the holder is destroyed
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroy();
    }
    /**
     * Does nothing when no camera is held. The preview callback is cleared before stopPreview and
     * release so that no frames are delivered during shutdown.
     */
    public void destroy() {
        Log.d(TAG, "ARView.surfaceDestroyed");
        if (camera != null) {
            try {
                if(blinkFlashMillis>0) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }catch(NullPointerException e) {e.printStackTrace();}
            catch(RuntimeException e) {     e.printStackTrace();}
        }
    }

}
