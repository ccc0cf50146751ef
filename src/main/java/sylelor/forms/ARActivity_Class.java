/*
 * Shows an augmented-reality sky overlay. Accelerometer and magnetometer readings become a viewing
 * azimuth, elevation and screen roll. A transparent view then draws the horizon with an azimuth
 * scale, the ecliptic, planets, the Moon and a user-chosen object at their projected screen
 * positions. onResume computes all object positions for the time tdt and the place obsLocation,
 * then registers the sensors. Each sensor event updates the shared static direction fields and
 * invalidates the view once the direction has moved more than half a degree. A timed calibration,
 * started from the options menu, averages accelerometer readings into a bias that is stored in
 * preferences and a file and subtracted from later readings. Two empty drawing hooks let
 * subclasses add content in the text-aligned frame and in the device-tilted frame.
 */
package sylelor.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.mhuss.AstroLib.AstroOps;
import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.ObsInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import sylelor.utils.ARView;
import sylelor.utils.AnglePair;
import sylelor.utils.AstroUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.OrbElem;
import sylelor.utils.PlanetoidData;
import sylelor.utils.SystemUtils;

/**
 * Activity that is also the sensor listener and the click listener for its own overlay view. Most
 * of its state is static, so DrawView, ARView and other classes read the current direction and
 * object positions without holding a reference.
 */
@SuppressLint("NewApi")
public class ARActivity_Class extends Activity implements SensorEventListener, View.OnClickListener {

    /**
     * Options menu item ids; onOptionsItemSelected switches on these values.
     */
    public static final int Menu_Settings = Menu.FIRST;
    public static final int Menu_CalibPortrait   = Menu.FIRST + 1;
    /**
     * Localized UI texts are not assigned in this class. They must be set before drawing, because
     * onDraw splits calibToast and draws riseStrg and setStrg directly.
     */
    public static String	  enterHorZStrg;
    public static String	  calibDialogStrg;
    public static String	  okStrg;
    public static String	  cancelStrg;
    public static String	  doNotMove;
    public static String	  riseStrg;
    public static String	  setStrg;
    public static String	  calibToast;
    /**
     * Element count of a 4x4 matrix, the size used for the rotation and inclination matrices
     * filled by SensorManager.
     */
    private static final int matrix_size = 16;
    public static String ShortNE;
    public static String ShortSE;
    public static String ShortSW;
    public static String ShortNW;
    public static String ShortNorth;
    public static String ShortEast;
    public static String ShortSouth;
    public static String ShortWest;
    public static String TAG = "ARActivity";
    public static String prefsName = "ARPreferences";

    public static boolean azimFromNorth = true;
    /**
     * Set on every draw to a tenth of the canvas height; it scales the crosshair, markers, arrows
     * and tick lengths.
     */
    static public int BAR_SIZE;
    public static int cenX;
    public static int cenY;
    /**
     * Baseline of the first status text line, computed in onDraw from the current text rotation.
     */
    protected static float yt;
    public static OrbElem orbElem;
    public static CharSequence[] planetsList;
    /**
     * Added to the averaged magnetic azimuth so that aziRad becomes a true azimuth.
     */
    public static double geomagDec = 0;			// magnetic declination
    /**
     * Format for the status line; it takes azimuth and elevation in degrees.
     */
    public static String  AZI_ELE_STRING = "Az. %3.0f\u00B0  El. %3.0f\u00B0";
    /**
     * Hours offset from UTC. It is rounded to whole hours for ObsInfo and passed as-is to the time
     * formatter.
     */
    public static double timeZone = 0.0;
    public static Locale locale = Locale.getDefault();
    /**
     * Planet number used for the user-selected object in slot MAX_PLANET of the object arrays.
     */
    public static int planet = 0;
    public static String dateTimePattern = "yyyy - MM - dd  HH:mm:ss";
    /**
     * Azimuths in radians of the rise and set markers; -9 is the value that means no marker, since
     * onDraw draws a marker only when the value is greater than -9.
     */
    public static double azimutRise = -9;
    public static double azimutSet = -9;
    public static boolean drawEcliptic = true;
    public static boolean drawCross = false;
    public ARView arView;
    public DrawView dv;
    public RelativeLayout rl;
    /////////////////////
    // accelerometer calibration
    public static final String ACC_CALIB_FILE_NAME = SystemUtils.SYLELOR_SD_SPACE  + "accels.txt";

    /////////////////////
    // array sizes
    public static final int ECLIPTIC_SIZE   = 144;  // number of points for ecliptic display
    /**
     * Capacity of the averaging ring buffers; SUM_SIZE must not exceed it or the buffer loops
     * index past the arrays.
     */
    public static final int MAX_SUM_SIZE    = 200;  // maximal length of the averaging buffers
    /////////////////////
    // arrow tip types
    public static final int NO_TIP    = 0;
    /**
     * Tip styles for drawArrow. Each end is compared with ==, so an end takes one style, not a
     * combination.
     */
    public static final int BAR_TIP   = 1;
    public static final int ARROW_TIP = 2;
    public static final int CIRCLE_TIP= 4;

    static final int ENTER_HORZ    = 1;
    static final int CALIB_CONFIRM        = 0;

    /////////////////////
    // current viewing direction
    public static double aziRad = 0;    // azimuth
    public static double eleRad = 0;    // elevation
    /**
     * Gain of the azimuth correction applied in onSensorChanged for elevation changes; it is
     * persisted in preferences.
     */
    public static double shiftFactor = 5;
    /**
     * Time of the first draw. The calibration hint is shown for 10 seconds after it, and nothing
     * shown here resets it.
     */
    public static long calibReminderStart = 0;

    // variables for planets and ecliptic
    protected static final int MAX_PLANET = 7;          // array index of the user defined object
    protected static final int OBJ_MOON = MAX_PLANET - 1;            // array index of the moon
    public static double[] objectAziRad = new double[MAX_PLANET + 1];
    public static double[] objectElevRad = new double[MAX_PLANET + 1];
    public static String[] objectName = new String[MAX_PLANET + 1];

    /////////////////////
    // variables for ecliptic
    static double[] eclAzi = new double[ECLIPTIC_SIZE];        // pre-calculated local azimuth of the ecliptic
    static double[] eclEle = new double[ECLIPTIC_SIZE];        // and local elevation
    /**
     * Number of sensor samples averaged for direction and roll; it is loaded from and saved to
     * preferences.
     */
    public static int SUM_SIZE = 10;
    ///////////////////
    // Azimuthal orientation variables
    public static volatile float direction = 0;
    public static volatile float rollingZ  = 0;
    public static volatile float kFilteringFactor = 0.05f;
    public static float aboveOrBelow = 0;
    /**
     * Minimum change of azimuth or elevation (0.5 degrees) needed before a sensor event triggers a
     * redraw.
     */
    public static final double LIMIT_ANGLE = Math.toRadians(0.5);
    static  String dateLine = "";
    // INTERNALS
    public Location	obsLocation = null;
    /**
     * Time used for both the sky positions and the displayed clock line.
     */
    public double tdt = 0;
    // orientation parameters
    public double oriRad = 0;
    /**
     * Set while onDraw runs, so that a nested or repeated call returns immediately.
     */
    protected boolean isDrawing = false;
    public SensorManager sensorManager = null;
    /**
     * Scratch arrays reused on every sensor event, so no allocations happen per event.
     */
    float[] R1 = new float[matrix_size];
    float[] outR = new float[matrix_size];
    float[] I = new float[matrix_size];
    float[] values = new float[3];
    private float[] accels;
    private float[] mags;
    /**
     * Ring buffers of the last SUM_SIZE samples. Azimuth is stored as its cosine and sine so the
     * average does not break at the 0/360 degree wrap. arrPtr is -1 until the first sample fills
     * them.
     */
    double[] xArr = new double[MAX_SUM_SIZE];
    double[] yArr = new double[MAX_SUM_SIZE];
    double[] incArr = new double[MAX_SUM_SIZE];
    double[] accArr0 = new double[MAX_SUM_SIZE];
    double[] accArr1 = new double[MAX_SUM_SIZE];
    int arrPtr = -1;
    /**
     * Direction at the last redraw; used for the redraw threshold and for the elevation-change
     * term of the azimuth correction.
     */
    double oldAzimuth, oldElevation;

    // tilt compensation
    final int maxTiltCorr = 30;
    float[][] tiltCorr = new float[maxTiltCorr][];
    int tiltCorrPtr = -1;

    /////////////////////
    // accelerometer calibration
    volatile double sumAccX, sumAccY, sumAccZ;		// shared with the calibration thread
    volatile int nAcc = -1;
    long calibStart = 0;
    /**
     * Calibration length; the progress bar maps it to 0..100 in steps of 40 ms.
     */
    final long	CALIB_MILLIS = 4000;	// duration of the calibration in msec
    private ProgressDialog progressBar;
    // ----------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the layout, loads the stored accelerometer bias and restores the view settings.
        // The auto field-of-view flag falls back to the older key "getViewAngle" and then to
        // whether the API level is at least 8.
        super.onCreate(savedInstanceState);
        rl = new RelativeLayout(this);
        setContentView(rl);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        dv = new DrawView(this);
        loadAccelCalib();
        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        SUM_SIZE 	  = settings.getInt("arSUM_SIZE", SUM_SIZE);
        shiftFactor   = settings.getFloat("shiftFactor", (float) shiftFactor);
        ARView.autoViewAngle =
                settings.getBoolean("autoViewAngle",
                        settings.getBoolean("getViewAngle", Build.VERSION.SDK_INT >= 8));
        ARView.horizontalViewAngle =
                settings.getFloat("horizontalViewAngle", (float)
                        ARView.horizontalViewAngle);
        Log.d(TAG, String.format("AR_Activity_Class.onCreate, read FoV %1.0f\u00B0, Auto: "
                + ARView.autoViewAngle, ARView.horizontalViewAngle));

    }

    /**
     * Recomputes object positions before the views are added, so the first draw already has them.
     * ARView is added before the overlay, so the overlay lies on top.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "ARActivity_Class.onResume");
        calcPlanets();
        arView = new ARView(this);
        rl.addView(arView);
        rl.addView(dv);
        // Without a hardware menu key, a tap on the overlay opens the options menu through
        // onClick.
        if(Build.VERSION.SDK_INT >= 14) {
            if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
                dv.setOnClickListener(this);
            }
        }
        // Both sensors are needed: onSensorChanged computes a direction only after it has received
        // one accelerometer and one magnetometer reading.
        sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Mirrors onResume: it stops the sensors and removes both views, because onResume adds fresh
     * ones. It also saves the settings. The auto field-of-view flag is written under both its old
     * and new key.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        if(arView != null) {
            rl.removeView(arView);
            arView.destroy();
        }
        if(dv != null) {
            rl.removeView(dv);
        }

        Log.d(TAG, String.format("AR_Activity_Class.onPause, save FoV %1.0f\u00B0, Auto: "
                + ARView.autoViewAngle, ARView.horizontalViewAngle));
        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("arSUM_SIZE", 	SUM_SIZE);
        editor.putFloat("shiftFactor", 	(float) shiftFactor);
        // save as float
        editor.putFloat("horizontalViewAngle", (float) ARView.horizontalViewAngle);
        // FoV auto get
        editor.putBoolean("getViewAngle",		ARView.autoViewAngle);
        editor.putBoolean("autoViewAngle",	ARView.autoViewAngle);
        editor.commit();
    }

    // ----------------------------------------------------------------------------------

    public void calcPlanets() {

        // Any exception, such as a null obsLocation, is printed and leaves the arrays with their
        // earlier values.
        try {
            double lst, eps0_rad;
            if (drawEcliptic) {
                double lon_rad;
                // The sidereal time from AstroUtils.sternzeit is multiplied by pi/12, turning
                // hours into radians.
                lst = Math.PI * AstroUtils.sternzeit(tdt, obsLocation.getLongitude()) / 12.0;
                eps0_rad = AstroOps.meanObliquity(AstroOps.toMillenia(tdt));
                for (int i = 0; i < ECLIPTIC_SIZE; i++) {
                    // Ecliptic longitude steps of 360/144 = 2.5 degrees at ecliptic latitude 0;
                    // the hour angle is then local sidereal time minus right ascension.
                    lon_rad = Math.PI * 2.0 * i / ((double) ECLIPTIC_SIZE);
                    double[] veq_de = new double[2];
                    AstroUtils.eclipticalToEquatorial(new double[]{lon_rad, 0}, eps0_rad, veq_de);
                    veq_de[0] = lst - veq_de[0];
                    double[] CoordHorizontal = new double[2];
                    AstroUtils.equatorialToAzimutal(veq_de, Math.toRadians(obsLocation.getLatitude()), CoordHorizontal);
                    // Half a turn is added to the azimuth from equatorialToAzimutal before it is
                    // stored next to the object azimuths.
                    eclAzi[i] = Math.PI + CoordHorizontal[0];
                    eclEle[i] = CoordHorizontal[1];
                }
            }

            ObsInfo obsInfo = new ObsInfo(
                    new Latitude(obsLocation.getLatitude()),
                    new Longitude(obsLocation.getLongitude()),
                    (int) Math.round(timeZone));

            // Maps slot to planet number: slots 0..2 use 0..2, slots 3..5 use 4..6 (number 3 is
            // skipped), the Moon slot uses 10 and the last slot uses the user's choice. For
            // example, i = 4 gives planetNr 5.
            for (int i = 0; i <= MAX_PLANET; ++i) {
                int planetNr = i;
                if (i >= 3) {
                    planetNr++;
                }
                // moon
                if (i == OBJ_MOON)
                    planetNr = 10;
                if (i == MAX_PLANET)
                    //user defined planet
                    planetNr = planet;

                PlanetoidData pde = new PlanetoidData(
                        planetNr, orbElem, tdt, 1 / (24.0 * 60.0),
                        obsInfo);

                // Object azimuths are stored as pi minus the AltAz longitude from PlanetoidData.
                objectAziRad[i] = Math.PI - pde.getAltAzLon();
                objectElevRad[i] = pde.getAltAzLat();

                // Name lookup in planetsList: number 0 uses entry 0, the Moon (10) uses entry 1,
                // numbers 1 and 2 use entries 2 and 3, and 4..6 use entries 4..6. Number 11 takes
                // its name from orbElem.
                if (planetNr == 0)
                    objectName[i] = (String) planetsList[0];
                else if (planetNr == 11)
                    objectName[i] = orbElem.getName();
                else if (planetNr == 10)
                    objectName[i] = (String) planetsList[1];
                else
                    objectName[i] = (String) planetsList[planetNr < 3 ?
                            planetNr + 1 : planetNr];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------------
    // methods drawing extensions
    public void drawRectExtension(Canvas canvas, Paint paint) {}

    /**
     * Empty hook called in the device-tilted frame after all built-in items are drawn; the rect
     * hook above runs in the text-aligned frame before the crosshair.
     */
    public void drawInclinedExtension(Canvas canvas, Paint paint) {}

    /**
     * When a built-in object has the same name as the user-selected one, i is advanced and the
     * next object is drawn instead, so that object appears once. Each object has its own try, so a
     * failing object does not stop the rest.
     */
    public void drawPlanets(Canvas canvas, Paint paint) {
        // an object with the same name as the user selected one is skipped
        for(int i = 0; i <= MAX_PLANET; ++i) {
            try {
                if(i < MAX_PLANET && objectName[i].equals(objectName[MAX_PLANET]))
                    i++;
                drawObject(canvas, paint, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Projects a sky position with the same math as drawObject and reports whether it lies within
     * 0.8 of the horizontal field of view from the view centre.
     */
    public boolean getXY(Canvas canvas, double objectAzRad, double objectEleRad, double[] xy) {
        // dObj.lon is the angular distance from the view centre and dObj.lat the position angle,
        // where 0 points up and positive angles turn right, as the sin/cos use below shows.
        AnglePair dObj = AstroUtils.angularSeparation(aziRad, eleRad, objectAzRad, objectEleRad);
        double r = calcR(dObj.lon, canvas.getWidth(), ARView.horizontalViewAngle);
        xy[0] = cenX + Math.sin(dObj.lat) * r;
        xy[1] = cenY - Math.cos(dObj.lat) * r;
        return (dObj.lon < Math.toRadians(ARView.horizontalViewAngle) * 0.8);
    }

    /**
     * Draws the marker and name of one object slot when it is in view. For the user-selected slot
     * it always draws a pointer from the centre towards the object, even when the object is off
     * screen.
     */
    public void drawObject(Canvas canvas, Paint paint, int planetPtr) {
        int BARHALF = BAR_SIZE / 2;
        AnglePair dObj = AstroUtils.angularSeparation(aziRad, eleRad, objectAziRad[planetPtr], objectElevRad[planetPtr]);
        double r = calcR(dObj.lon, canvas.getWidth(), ARView.horizontalViewAngle);
        // Draws only when the object is less than one field of view away and its projected radius
        // stays under 0.8 of the canvas width.
        if (r < canvas.getWidth() * 0.8 && dObj.lon < Math.toRadians(ARView.horizontalViewAngle)) {
            int objCenX = (int) (cenX + Math.sin(dObj.lat) * r);
            int objCenY = (int) (cenY - Math.cos(dObj.lat) * r);
            paint.setStrokeWidth(1);
            if (drawCross) { // simple cross or diamond
                paint.setStrokeWidth(1.5f);
                canvas.drawLine(objCenX - BARHALF, objCenY,
                        objCenX + BARHALF, objCenY, paint);
                canvas.drawLine(objCenX, objCenY - BARHALF, objCenX,
                        objCenY + BARHALF, paint);
                paint.setStrokeWidth(1);
            } else {
                canvas.drawLine(objCenX - BARHALF, objCenY,
                        objCenX, objCenY + BARHALF, paint);
                canvas.drawLine(objCenX, objCenY + BARHALF,
                        objCenX + BARHALF, objCenY, paint);
                canvas.drawLine(objCenX + BARHALF, objCenY,
                        objCenX, objCenY - BARHALF, paint);
                canvas.drawLine(objCenX, objCenY - BARHALF,
                        objCenX - BARHALF, objCenY, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(objectName[planetPtr], BAR_SIZE / 2 + objCenX,
                    objCenY + paint.getTextSize() / 2, paint);
        }
        double posAng = dObj.lat;
        if (planetPtr == MAX_PLANET) {
            paint.setStrokeWidth(2);
            // point to target
            double dir = AstroUtils.latAngle(objectElevRad[planetPtr] - eleRad);
            // When the target is above the view but the position angle points down, or the
            // reverse, the pointer is turned horizontal on the same side. For example, sin > 0
            // gives pi/2 (right), sin < 0 gives 3pi/2 (left), and sin = 0 gives pi.
            if ((dir > 0 && Math.cos(posAng) < 0) || (dir < 0 && Math.cos(posAng) > 0))
                posAng = Math.PI * (1 - 0.5 * Math.signum(Math.sin(posAng)));
            // The pointer is normally twice BAR_SIZE. When the object is in view and closer than
            // that, it is cut to half the distance so that it does not overshoot the marker.
            double arrowSize = 2 * BAR_SIZE;
            if (dObj.lon < Math.toRadians(ARView.horizontalViewAngle) && r < 2 * arrowSize) {
                arrowSize = r / 2;
            }
            float arrTipX = (float)(+ cenX + Math.sin(posAng) * arrowSize);
            float arrTipY = (float)(+ cenY - Math.cos(posAng) * arrowSize);
            canvas.drawLine(cenX, cenY, arrTipX, arrTipY, paint);
            // The two head strokes leave the tip at plus and minus 144 degrees from the pointer
            // direction, each 0.4 of the pointer length.
            canvas.drawLine(arrTipX, arrTipY, (float)(arrTipX
                            + Math.sin(posAng - 144 / 180.0 * Math.PI) * arrowSize * 0.4),
                    (float)(arrTipY - Math.cos(posAng - 144 / 180.0 * Math.PI) * arrowSize * 0.4),
                    paint);
            canvas.drawLine(arrTipX, arrTipY, (float)(arrTipX
                            + Math.sin(posAng + 144 / 180.0 * Math.PI) * arrowSize * 0.4),
                    (float)(arrTipY - Math.cos(posAng + 144 / 180.0 * Math.PI) * arrowSize * 0.4),
                    paint);
        }
    }

    /**
     * Draws a line from (x0R, y0R) to (x1R, y1R) with an optional tip at each end. A circle tip
     * moves that end of the line in by the circle radius. Bar and arrow tips are skipped for
     * zero-length lines, because their direction is undefined.
     */
    protected void drawArrow(Canvas canvas, double x0R, double y0R, double x1R,
                             double y1R, int tip0, int tip1, double tipSize, Paint paint) {
        double dx = (x1R - x0R);
        double dy = (y1R - y0R);
        double phi = Math.atan2(dy, dx);
        // d is twice the line length. tipSize / d multiplied by dx or dy therefore gives half a
        // tipSize along the perpendicular, so each bar is tipSize long in total.
        double d = 2 * Math.sqrt(dx * dx + dy * dy);
        double dTip = d;
        double x0, y0, x1, y1;
        x0 = x0R;
        y0 = y0R;
        x1 = x1R;
        y1 = y1R;
        if (tip0 == CIRCLE_TIP) {
            canvas.drawCircle((float) x0, (float) y0, (float) (tipSize / 2), paint);
            x0 += tipSize / 2 * Math.cos(phi);
            y0 += tipSize / 2 * Math.sin(phi);
            dTip -= tipSize / 2;
        }
        if (tip1 == CIRCLE_TIP) {
            canvas.drawCircle((float) x1, (float) y1, (float) (tipSize / 2), paint);
            x1 -= tipSize / 2 * Math.cos(phi);
            y1 -= tipSize / 2 * Math.sin(phi);
            dTip -= tipSize / 2;
        }
        // The line is skipped once the circle radii use up dTip.
        if (dTip > 0)
            canvas.drawLine((float) x0, (float) y0, (float) x1, (float) y1, paint);
        if ((tip0 == BAR_TIP) || (tip1 == BAR_TIP)) {
            if (Math.abs(dx) + Math.abs(dy) > 0) {
                if (tip0 == BAR_TIP) {
                    canvas.drawLine(
                            (float) (x0 + dy * tipSize / d),
                            (float) (y0 - dx * tipSize / d),
                            (float) (x0 - dy * tipSize / d),
                            (float) (y0 + dx * tipSize / d), paint);
                }
                if (tip1 == BAR_TIP) {
                    canvas.drawLine((float) (x1 + dy * tipSize / d),
                            (float) (y1 - dx * tipSize / d),
                            (float) (x1 - dy * tipSize / d),
                            (float) (y1 + dx * tipSize / d), paint);
                }
            }
        }
        if ((tip0 == ARROW_TIP) || (tip1 == ARROW_TIP)) {
            if (Math.abs(dx) + Math.abs(dy) > 0) {
                int ARROW_ANGLE = 45;
                // Arrow strokes are tipSize long at 45 degrees either side of the line, drawn back
                // from the tip towards the other end.
                double arrw = Math.PI * ARROW_ANGLE / 180;
                if (tip0 == ARROW_TIP) {
                    canvas.drawLine((float) x0, (float) y0,
                            (float) (x0 + tipSize * Math.cos(phi - arrw)),
                            (float) (y0 + tipSize * Math.sin(phi - arrw)),
                            paint);
                    canvas.drawLine((float) x0, (float) y0,
                            (float) (x0 + tipSize * Math.cos(phi + arrw)),
                            (float) (y0 + tipSize * Math.sin(phi + arrw)),
                            paint);
                }
                if (tip1 == ARROW_TIP) {
                    canvas.drawLine((float) x1, (float) y1,
                            (float) (x1 - tipSize * Math.cos(phi - arrw)),
                            (float) (y1 - tipSize * Math.sin(phi - arrw)),
                            paint);
                    canvas.drawLine((float) x1, (float) y1,
                            (float) (x1 - tipSize * Math.cos(phi + arrw)),
                            (float) (y1 - tipSize * Math.sin(phi + arrw)),
                            paint);
                }
            }
        }
    }

    /**
     * Gnomonic projection: maps an angle from the view centre to a pixel radius so that half the
     * field of view reaches half the canvas width. For example, a width of 1000 and a FoV of 60
     * with viewRad at 30 degrees gives 500. The radius grows without bound as the angle nears 90
     * degrees.
     */
    public static double calcR(double viewRad, int canvasW, double FoV) {
        return Math.tan(viewRad) * canvasW / (2 * Math.tan(Math.toRadians(FoV / 2)));
    }

    // heading from magnetometer readings, compensated for roll (phi) and pitch (theta)
    public static double magnetometer_readings_to_tilt_compensated_heading(double bx, double by, double bz,
            double phi, double theta) {
        // Rotates the magnetic vector back to the horizontal plane using roll phi and pitch theta;
        // the heading is the angle of the horizontal component.
        double Xh = bx * Math.cos(theta) + by * Math.sin(phi) * Math.sin(theta)
                + bz * Math.cos(phi) * Math.sin(theta);
        double Yh = by * Math.cos(phi) - bz * Math.sin(phi);
        return AstroUtils.longAngle(Math.atan2(-Yh, Xh));
    }

    // ----------------------------------------------------------------------------------
    public class DrawView extends View
    {
        /**
         * Transparent overlay that draws all sky content from the static direction and object
         * fields.
         */
        static final int TEXT_SIZE = 30;
        public DrawView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isDrawing) {
                Log.d(TAG, "onDraw refused, busy");
                return;
            }
            isDrawing = true;

            // Layout values are recomputed from the canvas on every draw, so they follow size
            // changes.
            BAR_SIZE = canvas.getHeight() / 10;
            cenX = canvas.getWidth() / 2;
            cenY = canvas.getHeight() / 2;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setTextSize(TEXT_SIZE);
            paint.setTextAlign(Paint.Align.CENTER);

            // rotate the text lines to the nearest multiple of 90 degrees
            // of the device orientation
            float rot = 90 * Math.round(Math.toDegrees(
                    AstroUtils.longAngle(-oriRad)) / 90);
            // Text is kept upright by rotating to the nearest quarter turn of the device roll. For
            // example, -oriRad = 80 degrees rounds to 90. In the sideways cases, the baseline is
            // placed using the width in place of the height.
            canvas.rotate(rot, cenX, cenY);
            if (rot == 90 || rot == 270)
                yt = (float) (cenY + cenX - paint.getTextSize() * 1.2);
            else
                yt = canvas.getHeight() - paint.getTextSize();
///////////////////
            // print the calibration reminder, make it disappear after some time
            if (calibReminderStart == 0)
                calibReminderStart = System.currentTimeMillis();
            // The calibration hint is drawn one line per newline-separated part, below the
            // crosshair.
            if (System.currentTimeMillis() - calibReminderStart < 10 * 1000) {
                int x = cenX;
                int y = (int) (cenY + BAR_SIZE + paint.getTextSize());
                for (String str : calibToast.split("\n")) {
                    canvas.drawText(str, x, y, paint);
                    y += paint.getTextSize();
                }
            }
///////////////////
            canvas.drawText(
                    String.format(AZI_ELE_STRING,
                            Math.toDegrees(azimFromNorth ? aziRad
                                    : AstroUtils.latAngle(aziRad - Math.PI)),
                            Math.toDegrees(eleRad)),
                    cenX, yt, paint);

            // we have time in utc and have to put time zone in order to show local time
            canvas.drawText(FormatterUtils.zeitStrg(
                    tdt, timeZone, dateTimePattern, locale), cenX, yt + paint.getTextSize(), paint);
            // Extension hook runs here, still in the quarter-turn text frame.
            drawRectExtension(canvas, paint);
            // align to the device orientation
            rot = (float) (-Math.toDegrees(oriRad) - rot);
            canvas.rotate(rot, cenX, cenY);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(2);
            // bar horizontal
            canvas.drawLine(cenX - BAR_SIZE, cenY, cenX + BAR_SIZE, cenY, paint);
            // bar vertical
            canvas.drawLine(cenX, cenY - BAR_SIZE, cenX, cenY + BAR_SIZE, paint);
            paint.setColor((int)0xff009000);
            paint.setStrokeWidth(4);

            // horizon line
            double r = calcR(eleRad, canvas.getWidth(),
                    ARView.horizontalViewAngle);
            int xMax = (int) (0.8 * canvas.getWidth());
            if (Math.abs(r) < xMax) {
                int ym = (int) (cenY + r);
                canvas.drawLine(cenX - xMax, ym, cenX + xMax, ym, paint);
                paint.setStrokeWidth(2);
                // azimuth scale
                for (int i = (int) (10 * Math.round((
                                Math.toDegrees(aziRad)
                                        - ARView.horizontalViewAngle / 1.5) / 10.0));
                     i <= (int) (Math.toDegrees(aziRad)
                             + ARView.horizontalViewAngle / 1.5); i += 10) {
                    int x = (int) calcR(
                            Math.toRadians(i) - aziRad,
                            canvas.getWidth(), ARView.horizontalViewAngle);
                    paint.setStrokeWidth(2);
                    canvas.drawLine(
                            cenX + x, ym - 0.3f * BAR_SIZE,
                            cenX + x, ym + 0.3f * BAR_SIZE, paint);
                    paint.setStrokeWidth(1);
                    // Labels are reduced modulo 360; when the azimuth is counted from the south,
                    // 180 is subtracted.
                    canvas.drawText(
                            String.format("%1.0f\u00B0",
                                    azimFromNorth ? AstroUtils.realMod(i, 360)
                                            : AstroUtils.realMod(i, 360) - 180),
                            cenX + x, (float) (ym + 0.3 * BAR_SIZE + paint.getTextSize()), paint);
                    // Compass letters use double text size, which is reset at the end of each
                    // iteration.
                    paint.setTextSize(2 * TEXT_SIZE);
                    if ((i == 0) || (i == 360))
                        canvas.drawText(ShortNorth, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint); // N
                    if (i == 90)
                        canvas.drawText(ShortEast, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint); // E
                    if (i == 180)
                        canvas.drawText(ShortSouth, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint); // S
                    if (i == 270)
                        canvas.drawText(ShortWest, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint); // W
                    // middle inter-bars
                    x = (int) calcR(Math.toRadians(i + 5) - aziRad,
                            canvas.getWidth(), ARView.horizontalViewAngle);
                    canvas.drawLine(cenX + x, ym - 0.3f * BAR_SIZE, cenX + x,
                            ym + 0.3f * BAR_SIZE, paint);
                    // paint text
                    if (i == 40)
                        canvas.drawText(ShortNE, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint);
                    if (i == 130)
                        canvas.drawText(ShortSE, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint);
                    if (i == 220)
                        canvas.drawText(ShortSW, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint);
                    if (i == 310)
                        canvas.drawText(ShortNW, cenX + x,
                                (float) (ym - 0.3 * BAR_SIZE), paint);
                    paint.setTextSize(TEXT_SIZE);
                }
            }
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // ecliptic
            if (drawEcliptic) {
                paint.setColor(Color.BLUE);
                // Joins each ecliptic point to the next, wrapping the last to the first, but only
                // for points whose azimuth lies within one field of view of the view direction.
                for (int i = 0; i < ECLIPTIC_SIZE; i++) {
                    // only segments near the viewing direction
                    if (Math.toDegrees(Math.abs(AstroUtils.latAngle(eclAzi[i] - aziRad)))
                            < ARView.horizontalViewAngle) {
                        AnglePair dObj = AstroUtils.angularSeparation(aziRad, eleRad, eclAzi[i], eclEle[i]);
                        double r1 = calcR(dObj.lon, canvas.getWidth(), ARView.horizontalViewAngle);
                        int x1 = (int) (cenX + Math.sin(dObj.lat) * r1);
                        int y1 = (int) (cenY - Math.cos(dObj.lat) * r1);
                        dObj = AstroUtils.angularSeparation(aziRad, eleRad, eclAzi[(i + 1) % ECLIPTIC_SIZE], eclEle[(i + 1) % ECLIPTIC_SIZE]);
                        r1 = calcR(dObj.lon, canvas.getWidth(), ARView.horizontalViewAngle);
                        int x2 = (int) (cenX + Math.sin(dObj.lat) * r1);
                        int y2 = (int) (cenY - Math.cos(dObj.lat) * r1);
                        canvas.drawLine(x1, y1, x2, y2, paint);
                    }
                }
            }


            paint.setColor(Color.YELLOW);
            drawPlanets(canvas, paint);

            /////////////////////
            // Rising
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(21);
            // Rise and set markers sit on the horizon (elevation 0). Rise is an up arrow with its
            // label above it, and set is a down arrow with its label below it.
            if (azimutRise > -9) {
                double[] xy = new double[2];
                if (getXY(canvas, azimutRise, 0, xy)) {
                    paint.setStrokeWidth(2);
                    drawArrow(canvas, xy[0], xy[1] + BAR_SIZE / 1.5,
                            xy[0], xy[1] - BAR_SIZE / 1.5,
                            NO_TIP, ARROW_TIP, 0.3 * BAR_SIZE, paint);
                    paint.setStrokeWidth(0);
                    canvas.drawText(riseStrg, (float) xy[0],
                            (float) (xy[1] - BAR_SIZE / 1.5 - 3), paint);
                }
            }
            if (azimutSet > -9) {
                double[] xy = new double[2];
                if (getXY(canvas, azimutSet, 0, xy)) {
                    paint.setStrokeWidth(2);
                    drawArrow(canvas, xy[0], xy[1] - BAR_SIZE / 1.5,
                            xy[0], xy[1] + BAR_SIZE / 1.5,
                            NO_TIP, ARROW_TIP, 0.3 * BAR_SIZE, paint);
                    paint.setStrokeWidth(0);
                    canvas.drawText(setStrg, (float) xy[0],
                            (float) (xy[1] + BAR_SIZE / 1.5 + 30), paint);
                }
            }
            drawInclinedExtension(canvas, paint);
            // Clears the re-entry guard; the extension hook above runs before it is cleared.
            isDrawing = false;
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Averages the fused sensor direction over SUM_SIZE samples, publishes aziRad, eleRad and
     * oriRad, and requests a redraw when the change passes LIMIT_ANGLE.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accels = event.values.clone();
                // A calibration is running (doCalibPortrait set nAcc to 0), so the raw readings
                // are summed.
                if (nAcc >= 0) {
                    sumAccX += accels[0];
                    sumAccY += accels[1];
                    sumAccZ += accels[2];
                    nAcc++;
                    Log.d(TAG, String.format(
                            "Acc:  x= %5.2f, y= %5.2f, z= %5.2f",
                            event.values[0], event.values[1], event.values[2]));
                    // After CALIB_MILLIS, the sums become means. The axis whose mean magnitude
                    // exceeds 8 m/s^2 is taken to carry gravity, which is subtracted with its
                    // sign. For example, means 0.1, 0.2 and 9.9 leave z at about 0.09.
                    if (System.currentTimeMillis() - calibStart > CALIB_MILLIS) {
                        if (Math.abs(sumAccX / nAcc) > 8) {
                            sumAccZ /= nAcc;
                            sumAccY /= nAcc;
                            sumAccX = sumAccX / nAcc - Math.signum(sumAccX) * SensorManager.GRAVITY_EARTH;
                        }
                        if (Math.abs(sumAccY / nAcc) > 8) {
                            sumAccX /= nAcc;
                            sumAccZ /= nAcc;
                            sumAccY = sumAccY / nAcc - Math.signum(sumAccY) * SensorManager.GRAVITY_EARTH;
                        }
                        if (Math.abs(sumAccZ / nAcc) > 8) {
                            sumAccX /= nAcc;
                            sumAccY /= nAcc;
                            sumAccZ = sumAccZ / nAcc - Math.signum(sumAccZ) * SensorManager.GRAVITY_EARTH;
                        }
                        Log.d(TAG, String.format(Locale.US,
                                "Calibration complete: n= %d, x= %5.2f, y= %5.2f, z= %5.2f", nAcc, sumAccX, sumAccY, sumAccZ));
                        // Setting nAcc to -1 ends the progress thread loop and switches the fields
                        // to stored-bias mode before saving.
                        nAcc = -1;
                        saveAccelCalib();
                    }
                }
                // With nAcc at -1, dividing by nAcc subtracts the stored bias from the reading.
                accels[0] += sumAccX / nAcc;
                accels[1] += sumAccY / nAcc;
                accels[2] += sumAccZ / nAcc;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mags = event.values.clone();
                break;
        }

        if ((mags != null) && (accels != null)) {
            SensorManager.getRotationMatrix(R1, I, accels, mags);
            // Remaps the axes for a device held upright and looking through the screen; after
            // getOrientation, values[0] is azimuth and -values[1] is elevation.
            SensorManager.remapCoordinateSystem(R1, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
            SensorManager.getOrientation(outR, values);
            // initialize summing arrays
            if (arrPtr < 0)
                for (int i = 0; i < SUM_SIZE; ++i) {
                    xArr[i] = Math.cos(values[0]);
                    yArr[i] = Math.sin(values[0]);
                    incArr[i] = -values[1];
                    accArr0[i] = accels[0];
                    accArr1[i] = accels[1];
                }
            // advance the ring buffer pointer
            if (arrPtr < SUM_SIZE - 1)
                arrPtr++;
            else
                arrPtr = 0;
            // values in radians
            // correct the azimuth for changes of the elevation
            values[0] += + Math.sin(values[0]) * (-values[1] - oldElevation) * shiftFactor;
            xArr[arrPtr] = Math.cos(values[0]);
            yArr[arrPtr] = Math.sin(values[0]);
            incArr[arrPtr] = -values[1];
            accArr0[arrPtr] = accels[0];
            accArr1[arrPtr] = accels[1];
            double x = 0, y = 0, inc = 0, ori0 = 0, ori1 = 0;
            // latitude angle (elevation): positive if upward headed
            for (int i = 0; i < SUM_SIZE; ++i) {
                x += xArr[i];
                y += yArr[i];
                inc += incArr[i];
                ori0 += accArr0[i];
                ori1 += accArr1[i];
            }

            // corrected azimuthal value with magnetic deviation
            aziRad = AstroUtils.longAngle(Math.atan2(y / SUM_SIZE, x / SUM_SIZE) + geomagDec);

            eleRad = inc / SUM_SIZE;

            // Roll from the mean accelerometer x and y, offset by a quarter turn per display
            // rotation step minus one; rotation 1 adds no offset.
            oriRad = Math.atan2(ori1 / SUM_SIZE, ori0 / SUM_SIZE)
                    + (0.5 * (getWindowManager().getDefaultDisplay().getRotation() - 1)) * Math.PI;

            // avoid re-drawing if changes are too marginal
            if (!((Math.abs(aziRad - oldAzimuth) > LIMIT_ANGLE) || (Math.abs(eleRad - oldElevation) > LIMIT_ANGLE)))
                return;
            oldAzimuth = aziRad;
            oldElevation = eleRad;
            dv.invalidate();
        }
    }


    // accelerometer calibration
    public void saveAccelCalib() {
        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("AccelsX", (float) (-sumAccX / nAcc));
        editor.putFloat("AccelsY", (float) (-sumAccY / nAcc));
        editor.putFloat("AccelsZ", (float) (-sumAccZ / nAcc));
        editor.commit();
        SystemUtils.saveString(
                String.format(Locale.US, "Accelerator bias [m/s^2]\n%.5f\n%.5f\n%.5f",
                        -sumAccX / nAcc, -sumAccY / nAcc, -sumAccZ / nAcc), ACC_CALIB_FILE_NAME);
    }

    /**
     * Sets nAcc to -1 so the loaded values act as bias. It reads preferences first, then overrides
     * them from the file when one exists; reading stops at the first line that fails to parse,
     * keeping the values read before it.
     */
    public void loadAccelCalib() {
        nAcc = -1;
        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        sumAccX = settings.getFloat("AccelsX", 0);
        sumAccY = settings.getFloat("AccelsY", 0);
        sumAccZ = settings.getFloat("AccelsZ", 0);
        if (SystemUtils.fileExists(ACC_CALIB_FILE_NAME)) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(ACC_CALIB_FILE_NAME));
                // skip the header line
                in.readLine();
                try {
                    sumAccX = Double.parseDouble(in.readLine());
                    sumAccY = Double.parseDouble(in.readLine());
                    sumAccZ = Double.parseDouble(in.readLine());
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "ReadAccelCalib: FileNotFound Exception: " + ACC_CALIB_FILE_NAME);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "ReadAccelCalib: IO Exception" );
            }
        }
        Log.d(TAG, String.format(Locale.US,
                "Calibration loaded: n= %d, x= %5.2f, y= %5.2f, z= %5.2f",
                nAcc, sumAccX, sumAccY, sumAccZ));
    }
// ------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for ids not handled here.
        boolean retVal = true;
        switch (item.getItemId()) {
            case Menu_Settings:
                Intent arss = new Intent(this, ARSettings.class);
                startActivity(arss);
                break;
            case Menu_CalibPortrait:
                // Asks for confirmation first; only OK starts the calibration.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(calibDialogStrg)
                        .setCancelable(true)
                        .setPositiveButton(okStrg,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        doCalibPortrait();
                                    }
                                })
                        .setNegativeButton(cancelStrg,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            default:
                retVal = false;
        }
        return retVal;
    }
// ----------------------------------------------------------------------------------

    void doCalibPortrait() {
        progressBar = new ProgressDialog(this);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setMessage(doNotMove);
        progressBar.setProgress(0);
        progressBar.show();
        // start the accelerometer calibration and show its progress
        Thread progressThread = (new Thread(new Runnable() {
            public void run() {
                sumAccX = sumAccY = sumAccZ = 0;
                nAcc = 0;
                calibStart = System.currentTimeMillis();
                while (nAcc >= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Elapsed milliseconds divided by CALIB_MILLIS/100 = 40 give the percentage,
                    // so 2000 ms shows 50.
                    progressBar.setProgress((int) ((System.currentTimeMillis() - calibStart)
                            / (CALIB_MILLIS / 100)));
                }
                progressBar.dismiss();
            }
        }));
        progressThread.start();
    }

    /**
     * True only when the device lists at least one accelerometer and at least one magnetometer.
     */
    public static boolean sensorsAvailable(Context c) {
        SensorManager mSensorManager = (SensorManager) c.getSystemService(SENSOR_SERVICE);
        List<Sensor> ac = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        List<Sensor> ma = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        return (ac.size() > 0) && (ma.size() > 0);
    }


    @Override
    public void onClick(View arg0) {
        // Opens the options menu when the overlay is tapped; onResume sets this listener only on
        // devices without a permanent menu key.
        openOptionsMenu();
    }
}
