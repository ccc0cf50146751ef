/*
 * Keeps eclipse contact times current for the observer's position and fires timed alarms and
 * actions around them, also while the app is in the background. On creation it restores settings,
 * takes a position from the location provider or from stored preferences, and starts calcRun on a
 * worker thread. calcRun computes the contact times into tdtTimes, the nearest centerline point
 * and the magnitude, then rebuilds actionsList. A fixed-rate timer then advances tdt, logs
 * contacts and walks actionsList, playing sounds or launching apps on short-lived threads. Almost
 * all state is static and shared with activities, which learn of results through mHandler
 * messages.
 */
package sylelor.forms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selranor.BesselElements;
import com.selranor.EFlight;
import com.selranor.SelraNor;
import com.selranor.EclipseElements;
import com.selranor.EclipseUtils;
import com.selranor.GlobalCalc;
import com.selranor.TimeDep;
import com.selranor.TimeLocDep;
import com.sylelor.forms.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.utils.ActionsList;
import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.RiseSet;
import sylelor.utils.SystemUtils;

// service is running also when Android puts the app into background
public class EclipseService extends Service implements LocationListener, Runnable {
	public static String TAG = "EclipseDroid Service";
	/**
	 * Set in onCreate. Every static helper that reads preferences or posts notifications goes
	 * through it, so they need a created service, and restartActionsList casts it to
	 * EclipseService.
	 */
	protected static Context serviceContext;
	protected Criteria criteria = new Criteria();
	/**
	 * Time in ms and distance in m for fine-accuracy updates; the NET pair below is used with
	 * coarse accuracy after a provider is disabled.
	 */
	public int MIN_GPS_LOCATION_UPDATE_TIME = 5000;
	public int MIN_GPS_LOCATION_UPDATE_DISTANCE = 10;
	public int MIN_NET_LOCATION_UPDATE_TIME = 10000;
	public int MIN_NET_LOCATION_UPDATE_DISTANCE = 50;
	
	public static LocationManager locationManager;
	/**
	 * Both values are in days. deltaUTC is added to the clock's Julian date to get tdt and
	 * subtracted again for display, and calcTimes multiplies both by 86400 to hand seconds to the
	 * elements.
	 */
	public static double deltaT = 0;
	public static double deltaUTC = 0;
	public static double timeZoneHrs = 0;
	/**
	 * A correction in days that getTime adds to the clock while no simulation runs;
	 * clockCorrExpires is the Julian date after which it is dropped.
	 */
	public static double clockCorrection = 0;
	public static double clockCorrExpires = 0;
	/**
	 * Milliseconds added to each GPS fix time before the clock correction is derived in
	 * onLocationChanged.
	 */
	public static long gpsERROR = 0;
	public static GeoCoordinate geoLocation;
	/**
	 * Assigned from outside; sendMessage skips sending while it is null, and buildActionsList
	 * checks it before reporting csv errors.
	 */
	public static Handler mHandler = null;
	public static Class<?>  mainActivity;			// main activity class to start with notifications
	public static String PREFS_NAME = "Settings";
	protected final double UPDATE_MILLIS = 10.0 * 1000.0;
	public static boolean loadEventList = false;    // load an event list from a csv-file into actionsList
	public static String notificationTitle  = "";
	public static String notificationContent = "";
	public static  Bitmap notificationBitmap = null;
	/**
	 * Defaults under the shared storage folder; readSettings replaces them with stored names when
	 * present.
	 */
	public static String logFileName = SystemUtils.SYLELOR_SD_SPACE + "EclipseDroidLog.txt";
	public static String eventListFileName = SystemUtils.SYLELOR_SD_SPACE + "EclipseDroid.csv";
	public static String emergencyListFileName = SystemUtils.SYLELOR_SD_SPACE + "EclipseDroidEmergency.csv"; 
	/**
	 * emergency makes buildActionsList read the emergency csv, and emergency2 makes it read the
	 * name from makeEmergency2FN instead; checkActionsList clears both once the emergency list has
	 * run out.
	 */
	public static boolean emergency = false;
	public static boolean emergency2 = false;
	public static boolean showLastEvents;
	public static boolean showPhotos;
	public static boolean showNotification  = false;// user preference to show the notification
	public static boolean metric;
	/**
	 * Handed from the timer thread to run() on a new thread; a nonzero resource ID is played in
	 * preference to actionToPlay.
	 */
	protected static int  soundIdToPlay = 0; // number of resource ID to play with this.run() in a thread
	protected static String actionToPlay = ""; // name of sound file to play with this.run() in a thread
	public static boolean serviceRunning = false;
	public static boolean isInitialized = false;
	public static boolean mainAppRunning = false;
	public static int eclipseNumber = 0;
	/**
	 * All entries are TDT Julian dates; in manual eFlight mode [0] is rebuilt as the midpoint of
	 * C2 and C3.
	 */
	public static double[] tdtTimes = new double[8];   
	// times, ordered: [0...4] = {maximum=0, C1=1, C2=2, C3=3, C4=4}, + [5..7] = sun rise/set/culmination times
	public static double maxVisibleMag = 0.0;
	public static double tdt = 0;		  // Terrestrial Time Julian Date
	/**
	 * When nonzero it replaces clockCorrection in getTime, shifts the position timestamp in
	 * initEclipse and is passed to each new ActionsList.
	 */
	public static double simulationOffset = 0.0;        // a time offset in days to simulate eclipse times   
	public static boolean syncToGPS = false; 			// synchronize phone clock time with GPS time
	public static boolean useGPSPosition = true;
	public static boolean callRequestGeoCoder = false; 	// if geoLocations are changed, true triggers geocoder to get name
	public static boolean logLocation = true;
	public static boolean logPhotos = true;
	public static boolean logBrightness = true;
	/**
	 * Each 250 ms tick within 10 s of a contact would log it again, so the logged contact time is
	 * remembered here.
	 */
	static double lastContactTDT = 0;        // contact logging is done once with this time
	/**
	 * distanceToCenterline replaces latLonDurCen with a fresh array each time and fills only its
	 * first two entries; calcTimes sets the distance to -1 until a new search has run.
	 */
	public static double[] distM_bearingDegCL = new double[2]; // {Meter, deg from north} centerline actual distance and direction
	public static double[] latLonDurCen = new double[4];   // centerline latRad, lonRad
	/**
	 * Filled as {latitude, longitude, time in hours}; the third entry seeds t_Hrs of the
	 * centerline search.
	 */
	static double[] startCenLatLonT = new double[3];        // saved during distanceToCenterline, coordinates of TDT times
	static double[] endCenLatLonT = new double[3];   
	// fill actionsList with 5 min, 1 min, 30 sec and countdown alarms before the contacts C1..C4
	public static boolean play5min = false; 
	public static boolean play1min = false; 
	public static boolean play30sec = false; 
	public static boolean playCountdown = false; 
	protected  MediaPlayer mediaPlayer = null;
	/**
	 * Values for Message.what sent to mHandler.
	 */
	public static final int MSG_FINISH = 1;
	public static final int MSG_CSV_ERROR = 2;   // error in handling csv, message in msg.obj
	public static final int MSG_EmergencyFinished = 7;
	public static final int MSG_TOAST = 8;
	public static final int MSG_DELTA_T = 4;
	public static final int MSG_UPDATE_LOCATION = 5;
	public static final int MSG_NODEVICE = 10;
	public static final int MSG_USB_ERROR = 11;
	public static final int MSG_BLINK_TORCH = 12;
	public static final int MSG_CAMERA= 13;
	/**
	 * Raw resource IDs for the alarm sounds; mediaPlay only uses the resource branch when the
	 * chosen ID is nonzero.
	 */
	public static int soundCountdownID = 0;  // resourceID
	public static int sound30ID = 0; 
	public static int sound60ID = 0;
	public static int sound300ID = 0;  
	/**
	 * Replaced as a whole by buildActionsList; its index marks the next item the timer has not yet
	 * handled.
	 */
	public static ActionsList actionsList;
	/**
	 * While true, timer ticks skip checkActionsList so they never walk a half-built list.
	 */
	public static boolean buildActionsListInProgress = false;
	Timer timer = null; 
	TimerTask tt;
	/**
	 * Static, so a second onCreate does not schedule another timer while one is running.
	 */
	static boolean timerRunning = false;
	/**
	 * Period of the service timer in ms; it is read only when startTimer schedules the task.
	 */
	public static int timerInterval = 250;
	
	/**
	 * The order matters: the notification is posted only on the first creation, location updates
	 * are requested next, and a fresh ActionsList exists before readSettings starts calcRun
	 * through initEclipse. The timer starts last, so its first tick finds a list to walk.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		Log.d(TAG, "*    Service onCreate, service running: "+serviceRunning+" ***************");
		serviceContext = this;
		if(!serviceRunning) {
			serviceRunning = true;
			// Empty texts are filled from resources; texts already set by the app are kept.
			if (notificationTitle.equals("")) {
				notificationTitle = getString(R.string.eclipseService);  // initial notification
			}
			if (notificationContent.equals("")) {
				notificationContent = getString(R.string.serviceRunning);
			}
			// Read here because readSettings, which also loads this flag, runs only after the
			// notification is posted.
			showNotification = getSharedPreferences(PREFS_NAME, 0).getBoolean("showNotification", true);
			postNotification();
		}
		initLocation(); 
		if(locationManager != null) {
			if (useGPSPosition) { 
				try {
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 
									MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
				} catch (RuntimeException e) { // no best provider available
					Log.d(TAG, "Service onCreate, Error: No geoLocation service!");
				}
			}
		}
		actionsList = new ActionsList(simulationOffset);
		readSettings();  //sets geoLocation, timezone and initializes SelraNor
		startTimer();
	}
	
	/**
	 * The timer is stopped before the player is released, and serviceRunning is cleared so a later
	 * onCreate posts the notification again.
	 */
	@Override
	public void onDestroy(){
		stopTimer();
		try {
			if(mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		serviceRunning = false;
		if(locationManager != null) {
			// Unregisters this instance from all providers it was registered with.
			locationManager.removeUpdates(this);
		}
		removeNotification();
		Log.d(TAG, "********  Service onDestroy  ************");
		super.onDestroy();
		Log.d(TAG, ""); 
	}

	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
/** save and read location, preferences
 *  notifications
 *  event calculation */

	public static void saveLocation(GeoCoordinate geoLocation) {
		// Stores the argument, not the static field of the same name. Floats keep about seven
		// significant digits, so a latitude near 40 degrees keeps a step of roughly half a meter.
		SharedPreferences.Editor editor = serviceContext.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean("useGPSPosition", useGPSPosition);
		editor.putString("geoLocation.name", geoLocation.name);
		editor.putFloat("geoLocation.lat", (float) geoLocation.getLat());
		editor.putFloat("geoLocation.long", (float) geoLocation.getLon());
		editor.putFloat("geoLocation.alt", (float) geoLocation.getHeight());
		editor.putFloat("geoLocation.bearing", (float) geoLocation.getBearing());
		editor.putFloat("geoLocation.speed", (float) geoLocation.getSpeed());
		editor.commit(); 
	}

	public static void saveSettings(){
		// The location is skipped only when eFlight mode is on, times are not manual, a simulation
		// offset is set and GPS is off.
		if ( !EFlight.eFlightMode || EFlight.manualTimes || simulationOffset == 0 || useGPSPosition) {
			saveLocation(geoLocation);
		}
		SharedPreferences.Editor editor = serviceContext.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt("eclipseNumber", eclipseNumber);
		editor.putFloat("clockCorrection", (float) clockCorrection);
		editor.putFloat("simulationOffset", (float) simulationOffset);
		editor.putBoolean("syncToGPS", syncToGPS);
		editor.putFloat("clockCorrExpires", (float) clockCorrExpires);
		editor.putLong("gpsERROR", gpsERROR);
		editor.putBoolean("playCountdown", playCountdown);
		editor.putBoolean("play30sec", play30sec);
		editor.putBoolean("play1min", play1min);
		editor.putBoolean("play5min", play5min);
		editor.putBoolean("loadEventList", loadEventList);
		editor.putBoolean("showGlobalEvents", Local_Circumstances.showGlobalEvents);
		editor.putBoolean("showNotification", showNotification);
		editor.putLong("lastCall", System.currentTimeMillis());
		editor.commit();
		// saveDeltaT commits this editor itself, and the following puts go to the same editor and
		// are written by the later commit. With false, no per-eclipse keys are written, so
		// SelraNor.elements is not needed here.
		saveDeltaT(editor, false);
		editor.putInt("eclipseNumber", eclipseNumber);
		editor.putString("elemString", SelraNor.elemString);
		editor.putBoolean("eFlightMode", EFlight.eFlightMode);
		editor.putBoolean("manualTimes", EFlight.manualTimes);
		editor.putFloat("timeZone", (float) timeZoneHrs);
		// Contact times are stored as raw long bits because a Julian date near 2460000 stored as a
		// float would only keep steps of 0.25 day.
		if (EFlight.manualTimes && EFlight.eFlightMode) {
			editor.putLong("timeC1", Double.doubleToRawLongBits(tdtTimes[1]));
			editor.putLong("timeC2", Double.doubleToRawLongBits(tdtTimes[2]));
			editor.putLong("timeC3", Double.doubleToRawLongBits(tdtTimes[3]));
			editor.putLong("timeC4", Double.doubleToRawLongBits(tdtTimes[4]));
		}
		editor.putBoolean("showPhotos", showPhotos);
		editor.putBoolean("showLastEvents", showLastEvents);
		editor.putString("EventListFileName", eventListFileName);
		editor.putString("emergencyListFileName", emergencyListFileName);
		editor.putString("logFileName", logFileName);
		editor.putBoolean("logPhotos", logPhotos);
		editor.putBoolean("logLocation", logLocation);
		editor.putBoolean("logBrightness", logBrightness);
		editor.putLong("lastChange", System.currentTimeMillis());
		editor.commit(); 
		Log.d(TAG, "***  EclipseService.settings saved");
		editor.commit(); 
	}

	/**
	 * The GPS position comes first; otherwise, or when it is invalid, the stored position is used,
	 * and a fixed default replaces a stored one that is invalid. The timestamp is set to now, and
	 * onLocationChanged measures its 10 s threshold from it.
	 */
	public void initLocation() {
		// Location Manager for GPS location updates
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		syncToGPS = settings.getBoolean("syncToGPS", false);
		gpsERROR = settings.getLong("gpsERROR", gpsERROR);
		useGPSPosition = settings.getBoolean("useGPSPosition", true);   // start with GPS default
		if(useGPSPosition) {
			if (locationManager != null) {
				// Requests a place-name lookup for the position read from the provider.
				callRequestGeoCoder = true;
				geoLocation = GeoUtils.getCurrentCoordinates(locationManager);
			}
		}
		if (!useGPSPosition || !geoLocation.isValid()) {			
			geoLocation = new GeoCoordinate(settings.getFloat("geoLocation.lat", 38.627f),
									  settings.getFloat("geoLocation.long", -90.1994f), 
									  settings.getFloat("geoLocation.alt", 0.0f), 
									  settings.getFloat("geoLocation.bearing", 0.0f), 
									  settings.getFloat("geoLocation.speed", 0.0f),
									  settings.getString("geoLocation.name", "St. Louis, USA"));
			if (!geoLocation.isValid() ) {
				geoLocation = new GeoCoordinate(38.627, -90.1994, "St. Louis, USA");
			}
		} 
		geoLocation.location.setTime(System.currentTimeMillis());
	}

	/**
	 * tdt is taken from the clock before readDeltaT and shifted by deltaUTC only afterwards.
	 * initLocation and initEclipse come last because initEclipse needs geoLocation and
	 * timeZoneHrs.
	 */
	public void readSettings() {
		// read back settings of the service
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		tdt = DateTimeUtils.nowJulDat(); 
		readDeltaT();
		tdt += deltaUTC;
		if ( !SelraNor.elemString.equals("")) {  // append deltaT to the element string
			// Appends deltaT in tenths of a second: 69 s, which is 0.000798611 day, gives
			// ",690.00".
			SelraNor.elemString += String.format(Locale.US,",%.2f", deltaT*864000.0);
		}
		clockCorrection = settings.getFloat("clockCorrection", 0); 
		clockCorrExpires = settings.getFloat("clockCorrExpires", 0);
		// Expiry is checked in the same frame onLocationChanged uses when setting it (Julian date
		// minus the zone offset); a correction set with 1.5 days added is dropped on the first
		// read after those 1.5 days.
		if( (clockCorrection != 0)  && (clockCorrExpires < (DateTimeUtils.nowJulDat() -timeZoneHrs/24.0))) {
			clockCorrection = 0;
			clockCorrExpires = 0;
			Log.d(TAG, "clockCorrection set to 0 because expired");
		}
		playCountdown = settings.getBoolean("playCountdown", true);
		play30sec = settings.getBoolean("play30sec", true);
		play1min = settings.getBoolean("play1min", true);
		play5min = settings.getBoolean("play5min", true);
		loadEventList = settings.getBoolean("loadEventList", false);
		showNotification = settings.getBoolean("showNotification", true);  // on by default
		// Defaults to the device's zone when no zone was ever saved.
		timeZoneHrs = settings.getFloat("timeZone", (float) DateTimeUtils.GetCurrentTimeZone());
		EFlight.eFlightMode = settings.getBoolean("eFlightMode", false);
		EFlight.manualTimes = settings.getBoolean("manualTimes", false);
		if(EFlight.manualTimes && EFlight.eFlightMode) {
			try {
				tdtTimes[1] = Double.longBitsToDouble(settings.getLong("timeC1", Double.doubleToRawLongBits(tdtTimes[1])));
				tdtTimes[2] = Double.longBitsToDouble(settings.getLong("timeC2", Double.doubleToRawLongBits(tdtTimes[2])));
				tdtTimes[3] = Double.longBitsToDouble(settings.getLong("timeC3", Double.doubleToRawLongBits(tdtTimes[3])));
				tdtTimes[4] = Double.longBitsToDouble(settings.getLong("timeC4", Double.doubleToRawLongBits(tdtTimes[4])));
				// Maximum as midpoint: C2 at x.5000 and C3 at x.5020 give x.5010.
				tdtTimes[0] = (tdtTimes[2] + tdtTimes[3]) / 2.0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		showPhotos = settings.getBoolean("showPhotos", true); 
		showLastEvents = settings.getBoolean("showLastEvents", true);
		logFileName = settings.getString("logFileName", logFileName);
		logPhotos = settings.getBoolean("logPhotos", logPhotos);
		logLocation = settings.getBoolean("logLocation", logLocation);
		logBrightness = settings.getBoolean("logBrightness", logBrightness);
		// Overrides the read above; when the key was never stored, its default is whether the
		// event list file exists.
		loadEventList = settings.getBoolean("loadEventList", SystemUtils.fileExists(eventListFileName));
		eventListFileName = settings.getString("EventListFileName", eventListFileName);
		emergencyListFileName = settings.getString("emergencyListFileName", emergencyListFileName);
		// Runs again after onCreate's call so the position matches the settings just read before
		// initEclipse uses it.
		initLocation();
		initEclipse(false);  // takes saved deltaT from settings, after initLocation()
	}
	
	/**
	 * Per-eclipse keys end in the integer part of jd_max, so jd_max 2460409.26 uses
	 * "deltaT2460409". Without such a stored value it falls back to the general keys, then to
	 * values computed from the current tdt.
	 */
	public void readDeltaT() { 
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if ( (SelraNor.elements!=null) && settings.getBoolean("newDeltaT"+(long)SelraNor.elements.jd_max, false) ) {
		// eclipse-element-specific deltaT known from earlier measurement
			deltaT   = settings.getFloat("deltaT"+(long)SelraNor.elements.jd_max, 
													 (float) DateTimeUtils.CalcDeltaT(tdt));
			deltaUTC = settings.getFloat("deltaUTC"+(long)SelraNor.elements.jd_max, 
													 (float) DateTimeUtils.CalcDeltaUTC(tdt));
			
		} else {
			deltaT = settings.getFloat("deltaT", (float) DateTimeUtils.CalcDeltaT(tdt));
			deltaUTC = settings.getFloat("deltaUTC", (float) DateTimeUtils.CalcDeltaUTC(tdt));
		}
		
	}
	
	/**
	 * Always writes the general deltaT and deltaUTC. With newDeltaT it also writes the per-eclipse
	 * keys, which needs SelraNor.elements to be set. Commits the editor itself.
	 */
	public static void  saveDeltaT(SharedPreferences.Editor editor, boolean newDeltaT) {
		editor.putFloat("deltaUTC", (float) deltaUTC);  // save to SharedPrefs "Settings"
		editor.putFloat("deltaT", (float) deltaT);
		// Same key suffix that readDeltaT and initEclipse look up.
		if (newDeltaT) {
			editor.putBoolean("newDeltaT"+(long)SelraNor.elements.jd_max, true);
			editor.putFloat("deltaUTC"+(long)SelraNor.elements.jd_max, (float)deltaUTC);
			editor.putFloat("deltaT"+(long)SelraNor.elements.jd_max, (float)deltaT);
		}
		editor.commit(); 
	}
	
	/** initialize all calculations for the actual eclipse setting,
	 * optionally with a stored eclipse-specific deltaT, and start the calculation thread */

	public static void  initEclipse(boolean updateDeltaT) {
		isInitialized = false;
		// Kept static for calcRun. It is cleared when a stored per-eclipse deltaT is loaded, so
		// calcTimes writes the stored values into the elements instead of taking the elements'
		// own.
		updateTheDeltaT = updateDeltaT;
		String s;
		long jdMax;
		// Numbers up to NUMBER_ECLIPSES come from the built-in table, which gives their jdMax. Larger
		// numbers use elemString, whose first 22 characters serve as the label, so it must be at
		// least that long.
		if( eclipseNumber <= EclipseElements.NUMBER_ECLIPSES()) { // csv eclipses
			// Label made of the date without spaces and the Julian date of maximum to three
			// decimals.
			s = String.format(Locale.US, "%s  %.3f",
				DateTimeUtils.YMDStrg( EclipseElements.getElement(eclipseNumber,0), timeZoneHrs).replace(" ", ""), 
					EclipseElements.getElement(eclipseNumber,0));
			// Truncated to match the per-eclipse key suffix written by saveDeltaT.
			jdMax = (long) EclipseElements.getElement(eclipseNumber,0);
		} else {
			s = SelraNor.elemString.substring(0, 22);
			jdMax = (long) BesselElements.getJDMax(SelraNor.elemString);
		}
		SharedPreferences settings = serviceContext.getSharedPreferences(PREFS_NAME, 0); 
		if (  updateTheDeltaT &&  settings.getBoolean("newDeltaT"+jdMax, false) ) {
			// eclipse-element-specific deltaT known from earlier measurement
				deltaT   = settings.getFloat("deltaT"+jdMax, 
														 (float) DateTimeUtils.CalcDeltaT(tdt));
				deltaUTC = settings.getFloat("deltaUTC"+jdMax, 
														 (float) DateTimeUtils.CalcDeltaUTC(tdt));
				updateTheDeltaT = false;
			}
		Log.d(TAG, String.format(Locale.US, "initEclipse %s  Coord %+.3f° %+.3f°", 
				s, geoLocation.getLat(), geoLocation.getLon()));
		if(useGPSPosition) {
			// The current position is passed in together with the provider. With a simulation
			// offset the fix time moves too, so 2 days adds 172800000 ms.
			geoLocation = GeoUtils.getCurrentCoordinates(locationManager, geoLocation);
			if(simulationOffset != 0.0) {
				geoLocation.location.setTime((long) (geoLocation.location.getTime() + simulationOffset * 86400.0 * 1000.0));
			}
			callRequestGeoCoder = true; // geocoder call allowed in this context
		}
		Thread calcThread = new Thread(calcRun);
		calcThread.start();
	}
	
	/**
	 * Runs on its own thread. In eFlight mode EFlight computes the times, fully when the eclipse
	 * number changed and by update otherwise; in the other mode SelraNor computes local
	 * circumstances and the centerline search follows. Both paths then store the deltas, rebuild
	 * actionsList and set isInitialized before MSG_FINISH is sent.
	 */
	static final Runnable calcRun = new Runnable() {
		public void run() {  
			if (EFlight.eFlightMode) {
				Log.d(TAG, "rc.run.Eflight Run EclNr: "+ EFlight.locEclipseNumber);
    			// Locations are loaded when the eclipse changed; backup locations around
    			// geoLocation are used when loading from preferences fails.
    			if (EFlight.locEclipseNumber != eclipseNumber) {
    				if (!EFlight.initEFlightLocs(serviceContext.getSharedPreferences(PREFS_NAME, 0), eclipseNumber)) {
    					EFlight.initBackupLocations(geoLocation, eclipseNumber);
    				}
    			}
    			if (EFlight.calculatedEclipseNumber != eclipseNumber) { 
    				EFlight.calc_eFlight(
    						geoLocation.location, tdtTimes, eclipseNumber, updateTheDeltaT);
    			} else {
    				EFlight.update_eFlight(geoLocation.location, tdtTimes, eclipseNumber);
    			}
    			maxVisibleMag = EFlight.maxVisibleMag;
    			if (logLocation) {
    				// Times are logged as clock time: tdt minus deltaUTC, shown in the zone
    				// timeZoneHrs.
    				saveLog(String.format(Locale.US, "EFlight Times; %s; %s; %s; %s", 
    					DateTimeUtils.HMSZeitStrg(tdtTimes[1]-deltaUTC, timeZoneHrs),
    	        		DateTimeUtils.HMSZeitStrg(tdtTimes[2]-deltaUTC, timeZoneHrs),
    	        		DateTimeUtils.HMSZeitStrg(tdtTimes[3]-deltaUTC, timeZoneHrs),
    	        		DateTimeUtils.HMSZeitStrg(tdtTimes[4]-deltaUTC, timeZoneHrs) ));
    			}
			} else {
				calcTimes(geoLocation, tdtTimes, eclipseNumber, updateTheDeltaT);
				distanceToCenterline();
				maxVisibleMag = SelraNor.getMagnitude();
			}
    		// Only the general keys are written; per-eclipse keys come only from saveDeltaT with
    		// true.
    		SharedPreferences.Editor editor = serviceContext.getSharedPreferences(PREFS_NAME, 0).edit();
			editor.putFloat("deltaUTC", (float) deltaUTC); 
			editor.putFloat("deltaT", (float) deltaT);
			editor.commit();
        	// Built after the deltas are final because the global-event labels subtract deltaUTC.
        	restartActionsList(); // now with deltaUTC
    		if (SelraNor.riseSetType >= 3) {
    			try {
	    			// Index shift: riseSetType 3 reads tdtTimes[5], the sunrise time, and 5 reads
	    			// [7], the culmination.
	    			TimeLocDep cs = EclipseUtils.calcCircumstance(tdtTimes[SelraNor.riseSetType + 2]);
	    			maxVisibleMag = cs.magnitude; 
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		EclipseService.isInitialized = true;		
   			EclipseService.sendMessage(MSG_FINISH);
		}
	};
	
	/**
	 * Sets the observer in SelraNor, computes the circumstances, exchanges the deltas with the
	 * elements in the direction given by updateDeltaT, then computes global events and copies the
	 * contact times.
	 */
	public static void calcTimes(GeoCoordinate loc, 
				double[] times, int eclipseNumber, boolean updateDeltaT) { 
		SelraNor.setObsvconst(loc.getLat(), loc.getLon(), loc.getHeight(), 
				timeZoneHrs, eclipseNumber);
		SelraNor.getAll();
		if (updateDeltaT) {
			deltaT = SelraNor.elements.getDeltaTDays();
			deltaUTC = SelraNor.elements.getDeltaUTCDays();
		} else {
			// The elements take seconds: 0.0008 day becomes 69.12 s.
			SelraNor.elements.delta_T = deltaT*86400;
			SelraNor.elements.delta_UTC = deltaUTC*86400;
		}
		GlobalCalc.calcGlobalEvents();
		EclipseUtils.copyAllTimes(times);
		double[] rsc = new double[3]; //  sun rise, set and culmination around the maximum
		// The Sun is computed for the maximum converted from TDT by subtracting deltaT, and the
		// results are shifted back. They use the shared geoLocation and go into the shared
		// tdtTimes, whatever array was passed as times.
		RiseSet.sunRiseSetCulm(tdtTimes[0]-deltaT, timeZoneHrs, geoLocation, rsc);
		tdtTimes[5] = rsc[0] + deltaT;
		tdtTimes[6] = rsc[1] + deltaT;
		tdtTimes[7] = rsc[2] + deltaT;
		// Marks the centerline distance as not yet computed for these times.
		distM_bearingDegCL[0] = -1;
	}
	
	// =========== calculation local centerline ==========
	
	public static boolean distanceToCenterline() {
		latLonDurCen = new double[4];
		return distanceToCenterline(latLonDurCen, distM_bearingDegCL);
	}
	
	/**
	 * Starts from whichever of the centerline's start, end and middle point lies nearest, then
	 * walks the eclipse time in hours. Moves that do not increase the distance are accepted;
	 * otherwise the step reverses and shrinks. It returns false, with NaN outputs, when no central
	 * point exists or the walk does not settle within 50 steps.
	 */
	public static boolean distanceToCenterline(double[] latLonCen, double[] distM_bearingDeg) {
		// search the nearest centerline point, return its distance and bearing
		double dist = 4.e7;
		double t_Hrs = 0;
		boolean found;
		Location l = GeoUtils.createLoc(
				SelraNor.obsvconst.lat, 
				-SelraNor.obsvconst.w_lon, 
				SelraNor.obsvconst.alt_m);
		Location lCen = null;
		// find perimeter grid points
		if (GlobalCalc.getExtremeCenterlineLatLon(true, startCenLatLonT)) {
			lCen = GeoUtils.createLoc(startCenLatLonT[0], startCenLatLonT[1], SelraNor.obsvconst.alt_m);
			dist = l.distanceTo(lCen);
			t_Hrs = (startCenLatLonT[2]);
		}
		// In hours: 0.24 h is 14.4 minutes, walking forward from the start; it is negated below
		// when the end point is nearer.
		double step = 0.24; 
		if (GlobalCalc.getExtremeCenterlineLatLon(false, endCenLatLonT)) {
	  		// Keeps the end east of the start in radians: a start of 3.0 with an end of -3.0 gives
	  		// an end of 3.283.
	  		while(endCenLatLonT[1] < startCenLatLonT[1]) {
	  			endCenLatLonT[1] += 2*Math.PI;  // end longitude not below start longitude
	  		}
			Location llCen = GeoUtils.createLoc(endCenLatLonT[0], endCenLatLonT[1], SelraNor.obsvconst.alt_m);
			double ddist = l.distanceTo(llCen);
			if (ddist < dist) {
				dist = ddist;
				lCen = llCen;
				t_Hrs = endCenLatLonT[2];
				step = -step;
			}
		}
		if (GlobalCalc.centerLatLon(SelraNor.mid, latLonCen)) { // try also middle
			Location llCen = GeoUtils.createLoc(latLonCen[0], latLonCen[1] , SelraNor.obsvconst.alt_m); 
			double ddist = l.distanceTo(llCen);
			if (ddist < dist) {
				dist = ddist;
				lCen = llCen;
				t_Hrs = SelraNor.mid.t_Hrs;
			}
		}
		// The 4e7 m start value survives only when none of the three points produced a central
		// position.
		if (dist >= 4.0e7) {
			return false;
		}
		if (dist < 20000) {  // near to centerline modulate step from middle
			// Near the line the step scales with distance: 10000 m gives 0.005 h, which is 18 s,
			// and the direction is kept.
			step = dist / 2000000.0 * Math.signum(step);  
		}
		double lastDist = dist;
		int iter;
		// At least 3 steps are taken. After that the walk continues only while the last accepted
		// move gained more than 400 m, because lastDist and dist change only on acceptance; 50
		// steps is the limit.
		for (iter = 0; iter < 50 && (iter < 3 || Math.abs(dist-lastDist) > 400); iter++) {  // 50 iterations, 400 meter accuracy
			TimeDep ci = SelraNor.timeDependent(t_Hrs+step); 
			boolean isCentral = GlobalCalc.centerLatLon(ci, latLonCen);
			if (isCentral) {
				Location llCen = GeoUtils.createLoc(latLonCen[0], latLonCen[1], SelraNor.obsvconst.alt_m);
				double ddist = l.distanceTo(llCen);
				if ( ddist <= dist ) {
					lastDist = dist;
					t_Hrs+= step;
					dist = ddist;
					lCen = llCen;
				} else {
					// An overshoot reverses the step at a fifth of its size; a time without a
					// central line reverses it at 70%.
					step *= -0.20; // check other direction
				}
			} else {
				step *= -0.70;
			}
			if (Math.abs(step) < 0.001) {
				// The smallest step is 0.001 h, which is 3.6 s, so the walk keeps moving.
				step = 0.001*Math.signum(step);
			}
		}
		// Reaching 50 steps counts as no convergence.
		if (iter < 50) {
			latLonCen[0] = Math.toRadians(lCen.getLatitude()); 
			latLonCen[1] = Math.toRadians(lCen.getLongitude()); 
			distM_bearingDeg[0] = dist;
			// Android's bearingTo gives degrees east of true north.
			distM_bearingDeg[1] = l.bearingTo(lCen);    // degrees from north towards centerline point
			found = true;
		} else {
			latLonCen[0] = Double.NaN;
			latLonCen[1] = Double.NaN;
			distM_bearingDeg[0] = Double.NaN;
			distM_bearingDeg[1] = Double.NaN;
			found = false; 
		}
		return found;
	}
	
/** manage logging of phone conditions to Logfile
 *  helper for Service and Local_Circumstances  */ 

	static String logComment = ""; // allows to enter/edit a comment without restrictions
	/**
	 * Appends one "time;text" line per call; IO errors are only printed.
	 */
	public static void saveLog(String Bemerkung) {
		try (FileWriter fw = new FileWriter(new File(logFileName), true)) {
			String ZeitInfo = DateTimeUtils.zeitStrg().replace(" - ", "-"); 
			fw.write(ZeitInfo +";"+Bemerkung +"\n");
			fw.close();
			Log.d(TAG, "Logfile: "+ZeitInfo+";"+Bemerkung);
		} catch(IOException e) { e.printStackTrace();  } 
	}
	
	/**
	 * Called each tick: a contact within 10 s of tdt is logged once, because any contact more than
	 * 0.1 s away from the last logged one counts as new. At 250 ms ticks about 80 ticks fall in
	 * that 20 s window, and only the first writes. The time is written with zone offset 0.
	 */
	static void logContacts() {
		for (int i=1; i<=4; i++) {
			try {
				if (	Math.abs(tdt - tdtTimes[i]) < 10.0/86400.0
						&& Math.abs(tdtTimes[i] - lastContactTDT) > 0.1/86400.0 ) {
					String contactString = String.format(Locale.US, "Contact C%1d; %.6f; %.6f°; %s; %.0fm/s; %3.0f°",
							i, geoLocation.location.getLatitude(), geoLocation.location.getLongitude(), 
							DateTimeUtils.HMSZeitStrg(tdtTimes[i]-deltaUTC, 0.0, 1),
							geoLocation.location.getSpeed(),	geoLocation.location.getBearing() );
					saveLog(contactString);
					lastContactTDT = tdtTimes[i];
				}
			} catch (Exception e) { e.printStackTrace(); }
		}	
	}

	/** handle media play item for asynchronous calls to alarm or other sound
	 */ 
	@Override
	public void run() {
		Log.d(TAG, "Run sound:"+soundIdToPlay);
		mediaPlay();
	}
	
	/** handle media play item for asynchronous calls or other sound
	*/ 
	public void mediaPlay() {
		// Resource sounds share the mediaPlayer field; file sounds get their own player, and
		// prepare() blocks only this worker thread.
		if(soundIdToPlay != 0){ // number of resource ID
			// Only the last resource player is kept, released at the next sound or in onDestroy.
			// File players release themselves when done.
			if (mediaPlayer != null) mediaPlayer.release();
			mediaPlayer = MediaPlayer.create(getBaseContext(), soundIdToPlay);
			mediaPlayer.start();
		} else if (!actionToPlay.equals("")) {
			try {
				MediaPlayer mp = new MediaPlayer();
				mp.setDataSource(actionToPlay);
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			        @Override
			        public void onPrepared(MediaPlayer mp) {
			            mp.start();
			        }
			    });
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			        public void onCompletion(MediaPlayer mp) { mp.release(); }
			    });
				mp.prepare();
				Log.d(TAG, "Play: "+actionToPlay);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends an empty message that carries only its code.
	 */
	public static void sendMessage(int msgWhat ) {
		if (mHandler != null ) {
			Message m = new Message();
			m.what = msgWhat;
			mHandler.sendMessage(m);
		} else {
			Log.d(TAG, "EclipseService sendMessage: Handler null");
		}
	}
	
	/**
	 * The receiver finds the text in obj.
	 */
	public static void showToast(String s) {
		Message m = new Message();
		m.what = MSG_TOAST;
		m.obj = s;
		mHandler.sendMessage(m);
	}
	
	/**
	 * Ongoing and not auto-cancelled, so the user cannot swipe it away. It always uses ID 0, so
	 * each post replaces the last. A tap brings mainActivity forward with CLEAR_TOP and
	 * SINGLE_TOP, so mainActivity must be set. Nothing happens while showNotification is false.
	 */
	public static void  postNotification() {
		// Creates an Intent for the Activity
		if (showNotification) {
			try {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(serviceContext)
					        .setAutoCancel(false)
					        .setOngoing(true)
					        .setSmallIcon(R.drawable.icon_diamond)
					        .setContentTitle(notificationTitle)
					        .setContentText(    notificationContent);
					if (notificationBitmap != null) {
						builder.setLargeIcon(notificationBitmap);
					}
					Intent notificationIntent = new Intent(serviceContext, mainActivity); 
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent intent = PendingIntent.getActivity(serviceContext, 
								0, notificationIntent, 0);
					builder.setContentIntent(intent);
					NotificationManager notificationManager = (NotificationManager) 
								serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(0, builder.build());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	public static void removeNotification() {
		try {
			NotificationManager notificationManager = (NotificationManager) 
					serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app has shown, not only ID 0.
			notificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
/**     ACTIONSLIST  */
	
	protected void startTimer() {
		// A delay of 0 runs the first tick at once, then every timerInterval ms; 250 gives four
		// ticks a second on the timer's single thread, and fixed rate catches up ticks that run
		// late.
		if(timerRunning) {
			Log.d(TAG, "    timer already running, no restart");
		} else {
			timer = new Timer("EclipseServiceTimer");
			timerRunning = true;
			tt = new TimerTask() { public void run() { handleTimer(); }};
			Log.d(TAG, "**** Start Service Timer");
			timer.scheduleAtFixedRate(tt, 0, timerInterval);
		}
	}
	
	protected void stopTimer(){
		// Cancelling stops future ticks, and purge drops the cancelled task from the timer queue.
		timer.cancel(); 
		timer.purge();
		tt.cancel();
		timerRunning = false;
		Log.d(TAG, "**** Stopped Service Timer");
	}
	
	/**
	 * Clock Julian date plus deltaUTC. The correction is zeroed once that date passes
	 * clockCorrExpires, and a simulation offset takes precedence over it: -1 runs everything one
	 * day earlier.
	 */
	public static double getTime( ){
		double jd = DateTimeUtils.nowJulDat()+ deltaUTC;
		if (jd > clockCorrExpires) {
			clockCorrection = 0;
		}
		if (simulationOffset != 0.0)   // simulationOffset, a simulated time offset in days to test actionsList,  
			jd += simulationOffset;
		else
			jd += clockCorrection;
		return jd;
	}

	/**
	 * True at start, so the first calculation takes deltaT from the elements unless initEclipse
	 * finds a stored per-eclipse value.
	 */
	static boolean updateTheDeltaT = true;
	
	/**
	 * Each tick refreshes tdt first, so the contact log and the action checks see the same time.
	 */
	protected void handleTimer() {
		tdt = getTime();
		if (logLocation) {
			logContacts();  // checks for a contact and creates Logfile entry with exact Time and location
		}
		checkActionsList();
	}
	
	/**
	 * Static entry point used from calcRun's thread and from checkActionsList.
	 */
	public static void restartActionsList() {
		EclipseService myService = (EclipseService) serviceContext;
		myService.buildActionsList();
	}
	
	// ================= BUILD ACTIONSLIST =============================================
	public void buildActionsList(){	 		
		// The flag blocks timer checks until the new list is sorted and its index is set.
		buildActionsListInProgress = true;
		actionsList = new ActionsList(simulationOffset); 
		for(int i=1; i<=4; i++){
			// An alarm is added only if it falls after the previous contact. With C3 150 s after
			// C2, the 5-minute alarm is skipped (150 < 360), while the 1-minute, 30-second and
			// countdown alarms for C3 are added. C1 always gets every enabled alarm.
			if((i == 1) || (i > 1 && tdtTimes[i]-0.004166666666666667 > tdtTimes[i-1]))  // 360 s
				if(play5min)
					actionsList.add(tdtTimes[i]-0.0034768518518518516, 6);  // 300.4 s before contact
			if((i == 1) || (i > 1 && tdtTimes[i]-0.0007060185185185185 > tdtTimes[i-1]))  // 61 s
				if(play1min)
					actionsList.add(tdtTimes[i]-0.0006990740740740741, 5);  // 60.4 s before contact
			if((i == 1) || (i > 1 && tdtTimes[i]-0.0003587962962962963 > tdtTimes[i-1]))  // 31 s
				if(play30sec)
					actionsList.add(tdtTimes[i]-0.00035185185185185184, 4);  // 30.4 s before contact
			if((i == 1) || (i > 1 && tdtTimes[i]-0.0001273148148148148 > tdtTimes[i-1]))  // 11 s
				if(playCountdown)
					actionsList.add(tdtTimes[i]-0.00012037037037037037, 1);  // add alarm 10.4 sec before calculated contact
		}
		// Global penumbral and umbral times are added with ID 11 and a label in local time; the
		// umbral pair is added only when globalType is above 1, and none are added in emergency
		// mode.
		if(Local_Circumstances.showGlobalEvents && !emergency) {
			actionsList.add(GlobalCalc.p1TDT, 11,
					getString(R.string.P1)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.p1TDT - deltaUTC, timeZoneHrs));
			actionsList.add(GlobalCalc.p4TDT, 11,
					getString(R.string.P4)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.p4TDT - deltaUTC, timeZoneHrs));
			if(GlobalCalc.globalType > 1) {
			actionsList.add(GlobalCalc.u1TDT, 11,
					getString(R.string.U1)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.u1TDT - deltaUTC, timeZoneHrs));
			actionsList.add(GlobalCalc.u4TDT, 11,
					getString(R.string.U4)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.u4TDT - deltaUTC, timeZoneHrs));
			}
		}
		if(loadEventList) {
			String fn = eventListFileName;
			// emergency2 takes precedence over emergency when both are set.
			if (emergency ) {
				fn = emergencyListFileName;  
			}
			if (emergency2) {
				fn = makeEmergency2FN();
			}
			String s = actionsList.readActionsFile(fn);
			// A non-blank error text is logged and passed to the UI as MSG_CSV_ERROR.
			if( ! ( s.replace("\n", "").trim()).equals("")  ) {
				Log.d(TAG, "actionsList csv errors:\n"+s);
				Message m = new Message();
				m.what = MSG_CSV_ERROR;
				m.obj = "CSV errors:\n"+s;
				if (mHandler != null) mHandler.sendMessage(m);
			}
		}
		// Sorted before the index is set, since the index is placed by time.
		actionsList.sort();
		resetActionsIndex();
		buildActionsListInProgress = false;
	}
	
	public static void resetActionsIndex() {
		// Building the list takes time, so the index is placed with a fresh time.
		tdt = getTime(); // calculation takes time
		actionsList.setIndexJD(tdt);
		Log.d(TAG, "resetActionsIndex, index = "+actionsList.index+"/"+actionsList.list.size());
	}
	
	// handle the action item at actionsList.index
	protected void checkActionsListItem() {  
		// Handles an item whose time has just passed. Alarm sounds play only if not late: the
		// countdown within 5 s (1/17280 day), the 30 s and 60 s alarms within 10 s, and the
		// 5-minute alarm within 30 s. Older items are consumed silently, while PLAY and LAUNCH run
		// however late.
		String action = actionsList.list.get(actionsList.index).action;
		Log.d(TAG, String.format("Check: %3.3fs ", AstroUtils.realMod(actionsList.list.get(actionsList.index).julDat*86400.0, 100.0))+ action);
		switch(actionsList.list.get(actionsList.index).actionID){
			case ActionsList.COUNTDOWN:
				if( (tdt - actionsList.list.get(actionsList.index).julDat) < 1.0/17280.0 ) {
					soundIdToPlay = soundCountdownID;
					new Thread(this).start(); 
					Log.d(TAG, "Play Countdown");
				}
				break;
			case ActionsList.SEC_30:
				if( (tdt - actionsList.list.get(actionsList.index).julDat) < 1.0/8640.0 ) {
					soundIdToPlay = sound30ID;
					new Thread(this).start(); 
					Log.d(TAG, "Play seconds30");
				}
				break;
			case ActionsList.SEC_60:
				if( (tdt - actionsList.list.get(actionsList.index).julDat) < 1.0/8640.0 ) {
					soundIdToPlay = sound60ID;
					new Thread(this).start(); 
					Log.d(TAG, "Play minutes1");
				}
				break;
			case ActionsList.SEC_300:
				if( (tdt - actionsList.list.get(actionsList.index).julDat) < 1.0/2880.0 ) {
					soundIdToPlay = sound300ID;
					new Thread(this).start(); 
					Log.d(TAG, "Play minutes5");
				}
				break;
			case ActionsList.PLAY: // play a sound file
				// A zero ID makes mediaPlay take the file branch.
				soundIdToPlay = 0;
				actionToPlay = action;
				new Thread(this).start(); 
				break;
			case ActionsList.LAUNCH: // launch an application
				boolean found = SystemUtils.launchApp(action, this);
				saveLog("Launch Application:  "+action+", found: "+found);
				Log.d(TAG, "Launch Application:  "+action+" , found: "+found);
				break;
			default:
				break;
		}
	} 
	
	/**
	 * Handles, in order, every item whose time has passed, so several can fire in one tick.
	 */
	protected void  checkActionsList() {
		if(buildActionsListInProgress){
			return;
		}
		while( actionsList.index < actionsList.list.size() && tdt > actionsList.list.get(actionsList.index).julDat) {
			checkActionsListItem();
			actionsList.index++;
		}
		// emergency list finished: switch back to the regular list
		if (emergency && tdt > actionsList.maxJD + 1.0/86400.0 && !buildActionsListInProgress) {
			emergency = false;
			emergency2 = false;
			Log.d(TAG, "Service checkActionsList: Emergency list finished, load regular list");
			restartActionsList();
			sendMessage(MSG_EmergencyFinished );
		}
	}
	
	/**
	 * Inserts "2" before the extension of the emergency file name.
	 */
	public static String makeEmergency2FN() {
		return SystemUtils.removeFileExt(emergencyListFileName)+"2"+"."+SystemUtils.getFileExt(emergencyListFileName);
	}

//////// handle location events /////////////////////////////////////////////////

	@Override
	public void onLocationChanged(Location loc) {
		if (geoLocation.getName() == "gps" && syncToGPS) {
			clockCorrection = (loc.getTime()+gpsERROR - System.currentTimeMillis())/1000.0/24/3600;
			clockCorrExpires = DateTimeUtils.nowJulDat() - timeZoneHrs/24.0 + 1.5;  // keep 1.5 day longer
			callRequestGeoCoder = true; 
		}
		// ============= GPS service location changes =============
		if(useGPSPosition && (System.currentTimeMillis() - geoLocation.location.getTime()) > 10e3) {
			if (logLocation) {
				saveLog(String.format(Locale.US, "Location; %.6f; %.6f°;%s", loc.getLatitude(), loc.getLongitude(), loc.getProvider()));
			}
			Log.d(TAG, "GPS loc change commit: "+String.format(Locale.US, "%+7.4f %7.4f°", 
							loc.getLatitude(), loc.getLongitude() ));
			initEclipse(false);
		}
		Log.d(TAG, "Service.onLocCh: "+
						String.format(Locale.US, "%+7.4f %7.4f° %s", 
							loc.getLatitude(), loc.getLongitude(),	loc.getProvider() ));
	}

	/**
	 * Falls back to a coarse provider with the NET intervals of 10 s and 50 m; a failed request is
	 * ignored.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		// try to replace with a coarse location provider
		try {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 
								MIN_NET_LOCATION_UPDATE_TIME, MIN_NET_LOCATION_UPDATE_DISTANCE, this);
		} catch (RuntimeException e) { } 
		Log.d(TAG, "Service.onProviderDisabled: "+provider);
	}

	/**
	 * Returns to fine accuracy with the GPS intervals of 5 s and 10 m.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		// set back to standard values with GPS
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 
				MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
		Log.d(TAG, "Service.onProviderEnabled: "+provider);
	}

	/**
	 * Only logs the status change.
	 */
	@Override
	public void onStatusChanged(String provider, int arg1, Bundle arg2) {
		Log.d(TAG, "Service GPS onStatusChanged "+provider+" ["+arg1+"]");
		// arg1, provider status: OUT_OF_SERVICE (0), TEMPORARILY_UNAVAILABLE (1) or AVAILABLE (2)
	}
}
