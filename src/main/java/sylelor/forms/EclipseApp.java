/*
 * Base activity for the eclipse screens. While it is in the foreground it runs two timers: a
 * display timer that ticks every timerInterval ms, and an animation timer that redraws the eclipse
 * view across a time window. Most of its state is static and shared with EclipseService, SelraNor
 * and the other screens. onResume applies the locale and any pending orientation, draws the header
 * and times, then starts the animation timer before the display timer; onPause stops both and
 * drops the view. It also saves settings to shared preferences, routes menu items to other screens
 * and merges reverse-geocoding results into the shared location.
 */
package sylelor.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selranor.EFlight;
import com.selranor.SelraNor;
import com.selranor.EclipseUtils;
import com.selranor.EclipseView;
import com.selranor.TimeLocDep;
import com.google.android.gms.maps.model.LatLng;
import com.sylelor.forms.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.RequestGeoCoder;
import sylelor.utils.SystemUtils;

@SuppressLint("HandlerLeak")
public class EclipseApp extends Activity { 
	/**
	 * Static fields keep their values across activity instances, so a later screen starts from the
	 * last values set.
	 */
	public static  String TAG = "EclipseApp";
	public static Locale locale;
	public static String timePattern;
	public static int timerInterval = 1000; // Display-Update-Timer-Interval
	public static Intent arActivity = null;
	public static boolean showMagTable = false;
	public static int dmsMode = 0;   
	public static Intent MapIntent = null;
	public static String mapNameString;
	public static String distUnit = "km";     // Distance units, "km" or "miles" 
	public static double distFactor = 1.; 
	public static final double KM2MILES = 0.621371192;  

	public static boolean headerDisplayed = false;
	public static boolean destroyed = false;
	public static boolean classicLayout = false;

	/**
	 * The timer tasks are static, so the most recently scheduled task is the one that stopTimer
	 * and stopAnimationTimer cancel.
	 */
	protected static TimerTask tt;
	protected static TimerTask ttAnim;
	protected Timer timer = new Timer();      // Timer fuer Display-Update
	protected Timer animTimer = new Timer();  // Animations-Timer
	/*
	 * Menu items
	 */
	protected static final int Location_Set = Menu.FIRST + 1;
	protected static final int Menu_Copy = Menu.FIRST + 2;
	protected static final int Menu_Info = Menu.FIRST + 3;
	protected static final int Lang_Menu = Menu.FIRST + 4;
	protected static final int Menu_Eclipse = Menu.FIRST + 5;	
	protected static final int Volume_Adjust = Menu.FIRST + 6;
	protected static final int ToggleDMS = Menu.FIRST + 7; 
	protected static final int Menu_Clock = Menu.FIRST + 8;
	protected static final int Actions_Edit_TXT = Menu.FIRST + 9;
	protected static final int Emergency_Edit_TXT = Menu.FIRST + 10;
	protected static final int Menu_Settings = Menu.FIRST + 11;
	protected static final int Menu_Homepage = Menu.FIRST + 12;
	protected static final int Menu_5MCSE = Menu.FIRST + 13;
	protected static final int MenuUSBShutter = Menu.FIRST + 14;
	protected static final int Menu_Circumstances = Menu.FIRST + 15;
	protected static final int Menu_Maps = Menu.FIRST + 16;
	protected static final int Menu_AR = Menu.FIRST + 17;
	protected static final int Menu_AddCal = Menu.FIRST + 18;


	protected static final int Date_Set = 1;	
	protected TextView headText;
	protected TextView timeText;
	protected TextView locText;
	protected TextView nextText;
	protected TextView lastEventText;
	protected TextView[] cText = new TextView[5];
	protected TextView eventsText;
	public static int maxEvents = 5;
	protected EclipseView eclipseView = null;
	protected RelativeLayout rl;	
	public static int sunRadius = 70;

	/**
	 * Guards startTimer against scheduling a second task while one is already running.
	 */
	protected static boolean timerRunning = false;
	protected static double startAnimT = 0;
	protected static double endAnimT = 0;
	/**
	 * Animation time in hours; if it lies outside the current window, the first animation tick
	 * resets it.
	 */
	public static double animationT = -10.;
	public static boolean animationRunning = false;
	public static boolean isScreenOn = true;
	protected PowerManager.WakeLock wakeLock = null;
	protected PowerManager powerManager;


	@Override
	protected void onResume() {
		Log.d(TAG, "**** EclipseApp.onResume,   isTaskRoot: " + isTaskRoot());
		super.onResume();
		headerDisplayed = false;
		EclipseService.mainAppRunning = true;
		if (!EclipseService.serviceRunning) {
			startService(new Intent(this, EclipseService.class));
		}
		
		isScreenOn = true;
		// locale is static and must be non-null here; reapplying it restores the resource
		// configuration and timePattern for this activity.
		changeLocale(locale.getLanguage());
		int orientation = getSharedPreferences(EclipseService.PREFS_NAME,0).getInt("orientation", -1);
		// A pending orientation stored in preferences is applied once and then removed, so later
		// resumes do not force it again.
		if (orientation >= 0) {			
			this.setRequestedOrientation(orientation);
			getSharedPreferences(EclipseService.PREFS_NAME,0).edit().remove("orientation").commit();
		}		 

		dispHeader();
		if (EclipseService.isInitialized){
			displayTimesPlain();
		}
		
		// initAnim runs inside startAnimTimer, so the window is recomputed from current eclipse
		// data on every resume.
		startAnimTimer();
		startTimer();
	}

	@Override
	protected void onPause() {		
		// Clearing eclipseView makes any tick that is already queued skip drawing instead of
		// touching views removed from rl.
		stopTimer();
		stopAnimationTimer();
		eclipseView = null;
		if (rl != null) {
			rl.removeAllViews();
		}
		super.onPause();
		
		
		Log.d(TAG, "**** EclipseApp.onPause, stoppedTimers");
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "**** EclipseApp.onBackPressed");
		
		super.onBackPressed();
		stopService(new Intent(this, EclipseService.class));		
	}

	@Override
	public void onDestroy() {	
		// Only the root instance sets destroyed, which makes a late tick in handleTimer or
		// handleAnimTimer stop its timer.
		if (isTaskRoot()) {   
			destroyed = true;        	
			Log.d(TAG, "*    onDestroy EclipseApp, Stop Timer, detachedDevice, isTaskRoot: " + isTaskRoot() + " *****");
		}else {
			Log.d(TAG, "*    onDestroy EclipseApp, finishing surplus instances, isTaskRoot: " + isTaskRoot());
		}
		
		stopAnimationTimer();
		
		// A cancelled Timer rejects new tasks with IllegalStateException, which startTimer
		// catches.
		if (timer != null)         timer.cancel();
		if (animTimer != null)     animTimer.cancel();
		EclipseService.mainAppRunning = false;

		super.onDestroy();		
	}

	public void saveSettings(){
		SharedPreferences.Editor prefEditor =  getSharedPreferences(EclipseService.PREFS_NAME,0).edit(); 
		prefEditor.putInt("dmsMode", dmsMode);
		prefEditor.putInt("sunRadius", sunRadius); 
		prefEditor.commit();
	}
	public void readSettings(){
		SharedPreferences settings =  getSharedPreferences(EclipseService.PREFS_NAME,0);
		dmsMode = settings.getInt("dmsMode", dmsMode);
		// sunRadius falls back to the resource default, while dmsMode keeps its current value when
		// no preference is stored.
		sunRadius = settings.getInt("sunRadius", getResources().getInteger( R.integer.sunRadius ));
	}

	/**
	 * Returns true only when the menu ID starts a screen or browser; Location_Set fills
	 * Location_Input_Map's static inputs but, like an unknown ID, returns false without starting
	 * anything.
	 */
	public boolean launchActivity(int menuID){
		boolean rc = true;
		
		Intent Local;
		switch (menuID) {	  						

		case Menu_Circumstances: 
			Local = new Intent(this, Local_Circumstances.class);
			startActivity(Local);
			break;

		case Menu_Homepage:
			SystemUtils.launchBrowser(this, getString(R.string.Homepage));
			break;

		case Menu_5MCSE:
			SystemUtils.launchBrowser(this, EclipseUtils.make5MCSE(SelraNor.elements.jd_max));
			break;
		

		case Menu_Maps:
			// Map inputs are passed through EclipseMap's static fields before launch;
			// mapNameString is used as a format pattern with the eclipse date as its argument.
			EclipseMap.titleName = String.format(mapNameString, 
					FormatterUtils.dateStrg(SelraNor.elements.jd_max, EclipseService.timeZoneHrs, "yyyy MMM dd", locale));
			EclipseMap.selLocation = new LatLng(EclipseService.geoLocation.getLat(), 
					EclipseService.geoLocation.getLon());
			EclipseMap.locName = EclipseService.geoLocation.getNameAndCountry();
			// dmsMode is an index into COORD_FORM, so it must stay within that array's bounds.
			EclipseMap.coord_form = Local_Circumstances.COORD_FORM[EclipseApp.dmsMode];
			EclipseMap.drawP1P4 = Local_Circumstances.showGlobalEvents;			
			MapIntent = new Intent(this, EclipseMap.class);
			startActivityForResult(MapIntent,Menu_Maps);	 	
			break; 

		case Menu_AR:
			startActivity(arActivity);
			break; 

		case Location_Set:
			Location_Input_Map.coordBuff = EclipseService.geoLocation;
			Location_Input_Map.useLastPosition = EclipseService.useGPSPosition;
			Location_Input_Map.coord_form = Location_Input_Map.COORD_LP_FORM[EclipseApp.dmsMode];
			rc = false;
			break;
	
		default:
			rc = false;
			break;

		}  // menu switch															
		return rc;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		return launchActivity(item.getItemId());
	}

	public String makeETString (){
		Resources res = getResources();
		CharSequence[] eclipseTypeText = res.getTextArray(R.array.eclipseTypeText);			
		int et = SelraNor.eclipseType;
		// When the global type is 0, the type at mid is used instead; for example, with
		// eclipseType 0 and mid.eclipseType 2, entry 2 of the array is returned.
		if (SelraNor.eclipseType == 0) et = SelraNor.mid.eclipseType;		
		return (String) eclipseTypeText[et];	  
	}  

	protected void dispIcons(ImageView iconP, ImageView iconC, Drawable partial, Drawable annular, Drawable total){			
		// Type 1 shows only the partial icon; type 2 adds the annular icon and type 3 adds the
		// total icon; type 0 hides both.
		if (SelraNor.eclipseType >= 1){
			iconP.setVisibility(View.VISIBLE);
			iconP.setImageDrawable(partial);			
		}
		else {
			iconP.setVisibility(View.GONE);
		}
		if (SelraNor.eclipseType == 3){
			iconC.setVisibility(View.VISIBLE);
			iconC.setImageDrawable(total);

		}else if (SelraNor.eclipseType == 2){
			iconC.setVisibility(View.VISIBLE);
			iconC.setImageDrawable(annular);
		}
		else {
			iconC.setVisibility(View.GONE);
		}
	}
	/*
	 *  Timer Display Update
	 */
	protected void startTimer() {
		Log.d(TAG, "**** EclipseApp Start Timer, running: " + timerRunning + ", " + timerInterval + "ms");		
		// The timer is recreated only when null; a timer cancelled in onDestroy stays non-null.
		if (timer == null){ 
			timer = new Timer("EclipseDroidTimer");
		}

		final Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				handleTimer();	
			}
		};
		// TimerTask runs on the timer thread, so handleTimer is posted to the UI thread, where it
		// can touch views.
		tt = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(updateTask);  
			}
		};

		if (!timerRunning){
			try {
				// The first delay is the clock-corrected current time, with clockCorrection
				// converted from days to milliseconds, taken modulo 1000. For example, a corrected
				// time ending in 250 ms gives a 250 ms delay, followed by a tick every
				// timerInterval ms.
				timer.schedule(tt, 													 			
						(int)AstroUtils.realMod(System.currentTimeMillis() +  
								EclipseService.clockCorrection*86400 * 1000.0, 1000.0),
								timerInterval); // convert correction to milliseconds 

			} catch (IllegalStateException e1) {
				Log.d(TAG, "!!!  Timer schedule canceled!");
			}
		}
		// Set even when scheduling failed, so a later startTimer will not retry until stopTimer
		// clears it.
		timerRunning = true;
	}

	protected void handleTimer(){
		if (destroyed){
			Log.d(TAG, "**** Timer still active, running after app destroyed!");
			stopTimer();
		}
	}


	protected void stopTimer() {
		try {
			if (timer != null) timer.purge();
			if (tt != null) tt.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		timerRunning = false;
		Log.d(TAG, "**** Stopped Timer");
	}


	/*
	 *  Routines to animate screen in Eclipse   
	 */	
	protected void startAnimTimer(){
		Log.d(TAG, "***  EclipseApp.startAnimTimer, running: " + animationRunning + ", View = null: " + (eclipseView == null));	
		initAnim();
		if (animTimer == null){ 
			animTimer = new Timer("EclipseDroidAnimationTimer");
		}
		final Runnable updateAnimTask = new Runnable() {
			@Override
			public void run() {
				handleAnimTimer();
			}		
		};

		final TimerTask tick = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(updateAnimTask);  
			}
		};


		try {
			if (!animationRunning){
				ttAnim = tick;		// only the scheduled task is kept, for stopAnimationTimer to cancel
				animTimer.schedule(ttAnim, 1000, (classicLayout? 1000: 200)); // when animation display is disabled use low timer rate
			}
			animationRunning = true;			
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}


	protected void stopAnimationTimer(){
		try {
			if (animTimer != null) animTimer.purge();
			if (ttAnim != null) ttAnim.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		animationRunning = false;
		Log.d(TAG, "***  stopAnimationTimer");
	}
	public void handleAnimTimer(){		
		// A tick queued before stopAnimationTimer is dropped, so onResume schedules the task again.
		if (!animationRunning) return;
		// Animation is drawn only when a view exists, the classic layout is off and
		// EclipseUtils.actualCircumstance is null.
		if (eclipseView != null && ! classicLayout && EclipseUtils.actualCircumstance == null ){
			// Each tick advances the animation by 3/70 hour, about 154 s; at the 200 ms tick rate
			// this runs at roughly 771 times real speed.
			final double animationStepTime = 0.04285714285714286; // animation step time in hours
			// When the time falls outside the window, it is set one step before the start so that
			// the next addition lands exactly on startAnimT. For example, with startAnimT 1.0 it
			// is reset to about 0.957, then drawn at 1.0; the upper check wraps once the next step
			// would pass endAnimT.
			if (animationT < startAnimT - animationStepTime || animationT > endAnimT - animationStepTime) {
				animationT = startAnimT - animationStepTime;
			}				

			animationT = animationT + animationStepTime;
			TimeLocDep animCircumstance =  EclipseUtils.calcCircumstanceT(animationT); 
			eclipseView.drawCircumstance(animCircumstance, true);	

			// Stops the animation once the service is gone or the root instance has been
			// destroyed.
			if (!EclipseService.serviceRunning || destroyed){   // app has been closed
				stopAnimationTimer();
			}
		} else {
			if (!classicLayout){
				Log.d(TAG, "EclipseApp handleAnimTimer: break, eclipseView == null!");	
			}
		}
	}

	protected final double animationExcessTime = 0.3;  // Zeit in Stunden, die bei Animation zu Beginn & Ende zugefuegt wird
	protected void initAnim(){		
		if (!EclipseService.isInitialized){
			Log.d(TAG, "EclipseApp.initAnim: isInitialized = false:  break Initialization");

		}else {
			// Without both contacts c1 and c4, the window is centred on tMinGamma plus or minus
			// the excess time; each contact that exists then overrides its own end.
			if (SelraNor.c1 == null || SelraNor.c4 == null){
				startAnimT = SelraNor.elements.tMinGamma() - animationExcessTime;  // extra time before first anim step	 										
				endAnimT = startAnimT + 2.*animationExcessTime;				
			}	

			if (SelraNor.c1 != null){
				startAnimT = SelraNor.c1.t_Hrs - animationExcessTime;  // extra time before first anim step	 										

			}
			if (SelraNor.c4 != null){
				endAnimT = SelraNor.c4.t_Hrs + animationExcessTime;    	
			}	
			// When riseSetType is 1 or 3, the window starts at tdtTimes[5]; when it is 2 or 4, the
			// window ends at tdtTimes[6].
			if (SelraNor.riseSetType == 1 || SelraNor.riseSetType == 3){   // local contacts1
				startAnimT = SelraNor.jdToT(EclipseService.tdtTimes[5]);
			}
			if (SelraNor.riseSetType == 2 || SelraNor.riseSetType == 4){   // local contacts4
				endAnimT = SelraNor.jdToT(EclipseService.tdtTimes[6]);
			}	

			// The window is kept 0.01 h inside t_min and t_max. For example, c1 at -1.2 h gives a
			// start of -1.5 h, which becomes -1.39 h when t_min is -1.4.
			if (startAnimT < SelraNor.elements.t_min){ // in case tMin comprised, e.g. if sun rises in central eclipses
				startAnimT = SelraNor.elements.t_min  + 0.01; 
			}
			if (endAnimT > SelraNor.elements.t_max){ // in case tMax comprised, e.g. if sun sets  in central eclipses
				endAnimT = SelraNor.elements.t_max  - 0.01; 
			}			
		}
	}

	/*
	 * set actual  Language to locale
	 */
	public void changeLocale(String language){
		locale = new Locale(language);
		SharedPreferences.Editor prefEditor =  getSharedPreferences(EclipseService.PREFS_NAME,0).edit(); 
		prefEditor.putString("language", language);
		prefEditor.commit();
		AstroUtils.locale = locale;
		Configuration config = new Configuration(); 
		config.locale = locale; 
		getBaseContext().getResources().updateConfiguration( 
				config, getBaseContext().getResources().getDisplayMetrics() );
		// timePattern is recomputed after updateConfiguration so that it reflects the new locale.
		timePattern = FormatterUtils.getTimePattern(this);
	}


	public void displayLocation(){  // define dummy routine, overwritten in subclasses
	}

	public void dispHeader(){  // define dummy routine, overwritten in subclasses
	}

	public void displayTimesPlain(){		
		// cText[0] to cText[2] must already hold views, because the array starts with null
		// entries.
		if (EclipseService.isInitialized ){			

			if (SelraNor.eclipseType == 0) {
				cText[1].setText(getString(R.string.msgNoEclipse));
				cText[2].setVisibility(View.GONE);
				cText[0].setVisibility(View.GONE);

			} else {
				cText[2].setVisibility(View.VISIBLE);
				if (SelraNor.eclipseType > 1) {
					if (SelraNor.eclipseType == 3)
						cText[1].setText(getString(R.string.msgTotal));	
					else
						cText[1].setText(getString(R.string.msgAnnular));	
					cText[0].setVisibility(View.VISIBLE);

				} else {
					// Writes the shared EclipseService.maxVisibleMag, taking it from flight mode
					// when that is active and from the ground position otherwise.
					if (EFlight.eFlightMode) {   
						EclipseService.maxVisibleMag = EFlight.maxVisibleMag;
					} else {
						EclipseService.maxVisibleMag = SelraNor.getMagnitude();
					}
					// for zero rise / zero set display local magnitude at rise/set			
					if (SelraNor.riseSetType >= 3) { 												
						TimeLocDep cs =  EclipseUtils.calcCircumstance(EclipseService.tdtTimes[SelraNor.riseSetType + 2]);
						EclipseService.maxVisibleMag = cs.magnitude;
					}	
					// The magnitude is scaled by 100 for the format; for example, 0.634 becomes
					// 63.4.
					String partialText = String.format(getString(R.string.msgPartial), EclipseService.maxVisibleMag*100);										
					cText[1].setText(partialText);

					cText[0].setVisibility(View.GONE);	
				}
			}
		}

	}


	public static String makeDurString(int contact, String durStrgRes){
		double dur = 0;
		if (contact == 2){   
			// Times are in days, so the factor 24*60 gives minutes; for example, 0.0021 days gives
			// 3.024 min.
			dur = (EclipseService.tdtTimes[3] - EclipseService.tdtTimes[2])*24*60;   // u2 - u3							
		}
		// A non-positive central duration, or any contact other than 2, falls back to the c1 to c4
		// span.
		if (dur <= 0 || contact !=2)
		{  // partial					
			dur = (EclipseService.tdtTimes[4] - EclipseService.tdtTimes[1])*24*60;   // c4 - c1
		}
		String s = makeDurString(dur, durStrgRes);	    	
		return s;
	}

	public static String makeDurString(double durMinutes, String durStrgRes){
		String durStrg;
		// Durations of 60 minutes or more are converted to days for the H:M:S format; for example,
		// 90 min becomes 0.0625 days.
		if (durMinutes >= 60.){ 
			durStrg = DateTimeUtils.HMSDurStrg(durMinutes/1440.,false);
		}else { // smaller 60 min
			durStrg =  DateTimeUtils.MSDurStrg(durMinutes, false, 1);				
		}
		// Only durations above 0 and below 480 minutes produce text; for example, 500 min returns
		// an empty string.
		return (Math.abs(durMinutes) < 480 && durMinutes > 0)? durStrgRes + " " + durStrg :("");
	}


	public void locationUpdater(){
		if (EclipseService.callRequestGeoCoder)  {
			// A geocoder request is made only while the flag is set and more than
			// GOOGLE_RATE_MILLIS have passed since RequestGeoCoder.t0; its result arrives in
			// locDisplayHandler.
			if (System.currentTimeMillis() - RequestGeoCoder.t0 > RequestGeoCoder.GOOGLE_RATE_MILLIS){   // delay next call of geocoding thread
				Log.d(TAG, "locationUpdater: call RequestGeoCoder");			
				new RequestGeoCoder(this, EclipseService.geoLocation, locDisplayHandler);
			}	
		} 
	}

	/**
	 * The Handler binds to the looper of the thread that constructs the activity, so handleMessage
	 * runs there.
	 */
	protected Handler locDisplayHandler = new Handler (){
		@Override
		public void handleMessage(Message msg){
			// MSG_ADDRESS carries an Address. Any other result re-arms callRequestGeoCoder so the
			// next locationUpdater retries.
			if (msg.what == RequestGeoCoder.MSG_ADDRESS){
				Address address = (Address) msg.obj;
				if (address != null){ 
					// Only a non-empty locality clears the retry flag; otherwise the flag stays
					// set and locationUpdater asks again.
					if (address.getLocality()!= null && !address.getLocality().equals("")) {
						EclipseService.callRequestGeoCoder = false;	
						EclipseService.geoLocation.name = address.getLocality(); 
					}else {
						Log.d(TAG, "locDisplayHandler: No valid Location name!");
					}
					EclipseService.geoLocation.countryName = address.getCountryName();
					// The sub-locality is appended with " - " unless it equals the locality or
					// already ends the name; for example, "Town" and "North" give "Town - North".
					if (address.getSubLocality() != null && !address.getSubLocality().equals(address.getLocality())
							&& !EclipseService.geoLocation.name.endsWith(address.getSubLocality())){
						if (!EclipseService.geoLocation.name.equals("")) EclipseService.geoLocation.name += " - ";
						EclipseService.geoLocation.name += address.getSubLocality();
						Log.d(TAG, "locDisplayHandler: New Name: " + EclipseService.geoLocation.name);
					}
					// An exception thrown by a subclass's displayLocation is logged, so it does
					// not escape the handler.
					try{
						displayLocation();	
					} catch (Exception e){
						e.printStackTrace();
					}
					
				}			  
			} else {
				EclipseService.callRequestGeoCoder = true;
			}	
				
		}
	};


}
