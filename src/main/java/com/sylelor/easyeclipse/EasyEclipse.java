/*
 * Runs the main eclipse screen for the selected eclipse and the current location. It shows contact
 * times, durations and the distance to the central line, keeps a live clock with the current
 * magnitude and a countdown to the next event, and draws the eclipse. onCreate writes the
 * preference name, sounds and the message handler into static fields of EclipseService and starts
 * that service. When the service sends MSG_FINISH, myHandler fills the header, and in the plain
 * layout it lists the times and starts the animation timer, after which handleTimer runs on each
 * tick. onStart reads preferences and registers a battery receiver that keeps the screen bright
 * while charging, and onStop saves the preferences and releases the lock. Menu actions open
 * location, map and settings activities, and onActivityResult applies their results to the shared
 * location and recalculates the eclipse.
 */
package com.sylelor.easyeclipse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selranor.SelraNor;
import com.selranor.EclipseElements;
import com.selranor.EclipseUtils;
import com.selranor.EclipseView;
import com.selranor.GlobalCalc;

import java.util.Locale;
import java.util.TimeZone;

import sylelor.forms.EclipseApp;
import sylelor.forms.EclipseMap;
import sylelor.forms.EclipseService;
import sylelor.forms.Local_Circumstances;
import sylelor.forms.Location_Input_Class;
import sylelor.forms.Location_Input_Map;
import sylelor.utils.AndroidCalendar;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.RequestGeoCoder;

/**
 * Fields used here without a declaration, such as TAG, cText, wakeLock, locale, distUnit,
 * distFactor and eclipseView, are inherited from EclipseApp. The display and timer hooks of
 * EclipseApp are overridden here.
 */
public class EasyEclipse extends EclipseApp {
	
	public static String APP_NAME;
	
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	protected static final int INFO_DIALOG = 1;
	protected static final int OBS_TIPPS = 0;
	
	/**
	 * Built in onCreate from a resource text with a link text inserted, and appended as the last
	 * paragraph of the observation tips.
	 */
	public static String obsTippsWeather;
	/**
	 * Placed in front of the obsTippsMaxEclipse1 resource text to form the format string for the
	 * hint about the place of longest duration.
	 */
	public static String obsTippsMaxEclipse;	


/***************************** Members ********************************/

	final int RED = 0xFFFF2000;
	final int GREEN = 0xFF00FF40;
	final int GRAY = 0xFF808080;
	
	/**
	 * Read from the default zone in each onStart, used to turn UT times into local times and zone
	 * abbreviations, and saved by its ID in saveSettings.
	 */
	public static TimeZone timeZone;
	
	static String logComment="";
	
	
	
	/**
	 * Registered in onStart and unregistered in onStop, so it only acts while the screen is
	 * visible. ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
	 * battery state at once.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		/* Keeps the screen bright while the device is charging or full,
		 * releases the wake lock when it is no longer charging.
		*/ 
    	@Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            	// A missing status gives BATTERY_STATUS_UNKNOWN, which falls to the default branch
            	// and only logs, leaving the lock as it is.
            	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 
                                               BatteryManager.BATTERY_STATUS_UNKNOWN);
            	switch(status){
            	case BatteryManager.BATTERY_STATUS_CHARGING:
            	case BatteryManager.BATTERY_STATUS_FULL:
            		// The null check also means at most one lock is held, so the single release in
            		// onStop or in the discharging branch balances it.
            		if(wakeLock == null){		// the broadcast repeats while charging
            			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
            			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and
            			// ON_AFTER_RELEASE keeps it lit for a short time after the release.
            			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK 
            					| PowerManager.ON_AFTER_RELEASE, TAG);
            			wakeLock.acquire();
                		Log.d(TAG,"SCREEN_BRIGHT_WAKE_LOCK"+" on ");
            		}
            		break;
            	case BatteryManager.BATTERY_STATUS_DISCHARGING:
            	case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            		if(wakeLock != null){
            			wakeLock.release();
                		// Resetting to null lets the next charging broadcast acquire a fresh lock.
                		wakeLock = null;
                    	Log.d(TAG,"SCREEN_BRIGHT_WAKE_LOCK"+" off ");
                	}
            		break;
            	default:
            		 Log.d(TAG,"ACTION_BATTERY_CHANGED"+" Status:  "+status);
            	}
            }
		}
    };
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so handleMessage may update views directly.
	 */
	Handler myHandler = new Handler() {
		// Receives the messages of EclipseService
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case EclipseService.MSG_FINISH:
				Log.d(TAG,"EasyEclipse myHandler MsgReceived: "+msg.what+" = MSG_FINISH");
				// Redraws the header from the current values of the EclipseService and SelraNor
				// fields.
				dispHeader();
				// In the classic layout only the header is refreshed. In the plain layout the
				// times are listed and the animation timer is started.
				if (!classicLayout) {
					displayTimesPlain();
					startAnimTimer();
				}
				break;
			default:
				Log.d(TAG,"!!! EasyEclipse myHandler MsgReceived Uncaught Message: "+msg.what);
			}
    	}
    };

	
/***************************** Methods ********************************/

	@ Override
    public void onCreate(Bundle savedInstanceState) {			// --------------------------------- onCreate
		// The superclass must be created before any static EclipseService field is changed or the
		// layout is set.
		super.onCreate(savedInstanceState);
		// Set before any getSharedPreferences call here. Location_Input_Map is given the same
		// name, so both read and write one preference file.
		EclipseService.PREFS_NAME = "EasyEclipseSettings";
		Location_Input_Map.PREFS_NAME = EclipseService.PREFS_NAME;	// Sharing the preferences
		EclipseMap.applyRefraction = true;			// Map display: refr. ON
		EclipseService.logLocation = false;			// Use user log for location coordinates verification
		// Kept in the inherited arActivity field; this class does not start the intent itself.
		arActivity = new Intent(this, ARActivity.class);
		
		// The link text is inserted into the weather tip by String.format, so the resource must
		// contain exactly one matching format placeholder.
		obsTippsWeather = String.format(getString(R.string.obsTippsWeather),getString(R.string.obsTippsAndersonLink));
		
		// Only configure the service when it is not yet running; a running service keeps its
		// preferences name and sounds.
		if(!EclipseService.serviceRunning){
			EclipseService.PREFS_NAME = "EasyEclipseSettings";
			EclipseService.sound300ID  = R.raw.minutes5;		// "Time 5 minutes left";
			EclipseService.sound60ID   = R.raw.minutes1;      	// "1 minute left";
			EclipseService.sound30ID   = R.raw.seconds30;      // "Time 30 seconds left";
			EclipseService.soundCountdownID = R.raw.countdown; // "Countdown five very last seconds";
		    // The app name is used as the title of the service notification.
		    EclipseService.notificationTitle = getString(R.string.app_name);
		} 
		// Set on every create, so a recreated activity also receives messages from a service that
		// kept running.
		EclipseService.mHandler 	= myHandler;     // EclipseService sends its messages to this object.

		// The layout must be inflated before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.main);

    	Log.d(TAG,"*    "+"EasyEclipse"+" onCreate, isTaskRoot: "+isTaskRoot());
    	
    	//  Look up the text views
    	headText= (TextView) findViewById(R.id.headText);	// Eclipse type and Date
    	locText= (TextView) findViewById(R.id.locText);		// Location (Lat, Lon)
    	cText[0] = (TextView) findViewById(R.id.midText);	// Maximum, Duration 
    	cText[1] = (TextView) findViewById(R.id.c1Text); 	// First contact
    	cText[2] = (TextView) findViewById(R.id.c2Text); 	// Second/Third contact, duration
    	cText[3] = (TextView) findViewById(R.id.c3Text); 	// Distance to the centre line
    	cText[4] = (TextView) findViewById(R.id.c4Text);	// Fourth contact
    	// The fourth-contact line is hidden because timeDispPlain writes contacts 1 and 4 and the
    	// maximum into cText[2], and contacts 2 and 3 into cText[0].
    	cText[4].setVisibility(View.GONE);
    	nextText= (TextView) findViewById(R.id.nextText); 	// Time to the next event
    	timeText= (TextView) findViewById(R.id.timeText);
    	eventsText = (TextView) findViewById(R.id.eventsText);
    	lastEventText = (TextView) findViewById(R.id.lastEventText);
    	lastEventText.setVisibility(View.GONE);
		// With no view, the next makeEclipseView call builds one sized for the current window.
		eclipseView=null;
		// In this file, index 0 is shown with the maximum header, 1 to 4 hold the contacts, 5
		// holds sunrise and 6 holds sunset, as used by timeDispPlain and handleTimer.
		EclipseService.tdtTimes = new double[8];
		
    	try{
    		// On a fresh start savedInstanceState is null, so the call throws and the catch runs.
    		// After a recreation such as a rotation, the saved offset is restored and the
    		// preferences stay untouched.
    		EclipseService.simulationOffset = savedInstanceState.getDouble("simulationOffset");
    	}catch (NullPointerException e){		// no saved state: reset the simulation offset
    		// A fresh start cancels any simulation: the offset is zero in memory and is stored as
    		// zero, so preference readers see no offset either.
    		EclipseService.simulationOffset = 0.;
    		SharedPreferences settings = getSharedPreferences(EclipseService.PREFS_NAME, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putFloat("simulationOffset",(float)EclipseService.simulationOffset);
			editor.commit();
    		
		}

    	mapNameString = getString(R.string.map_name);
    	
    	// The static serviceRunning flag keeps a second startService call from being made when the
    	// activity is recreated.
    	if(! EclipseService.serviceRunning)
    		startService(new Intent(this, EclipseService.class)); 		// Start EclipseService 

	  } 	// end onCreate  
    

	@ Override
	protected void onStart(){			// --------------------------------------------------------- onStart
		super.onStart();
		// Cleared on each start; this class never sets it.
		destroyed = false;
	    // The inherited settings are read first, and the reads below use the same preference file.
	    readSettings();
	    
	    SharedPreferences settings = getSharedPreferences(EclipseService.PREFS_NAME, Context.MODE_PRIVATE); 
		Log.d(TAG,"**   "+"EasyEclipse"+" onStart ecl#: "+EclipseService.eclipseNumber+",  "
				+DateTimeUtils.YMDStrg(EclipseElements.getElement(EclipseService.eclipseNumber, 0), 0.) );
		// Taken anew on each start, so a zone change made while the screen was stopped is used for
		// all local times.
		timeZone=TimeZone.getDefault();

		// The current static values are the defaults, so a missing key keeps them unchanged.
		ARActivity.SUM_SIZE = settings.getInt("arSUM_SIZE", ARActivity.SUM_SIZE);
		ARActivity.drawEcliptic = settings.getBoolean("drawEcliptic", ARActivity.drawEcliptic);
		
		// Updates the inherited locale from the device language; the metric default and the title
		// below depend on it.
		changeLocale(Locale.getDefault().getLanguage());
		
		// Drops the cached tips dialog, so the next showDialog rebuilds it with the current
		// location and times.
		removeDialog(OBS_TIPPS);		// Force new observation tips
		
		// Set dist. units defaults
    	EclipseService.metric=settings.getBoolean("metric", !locale.getLanguage().equals("en"));  
    	if(EclipseService.metric){
    		distUnit = getString(R.string.km);
    		distFactor=1;
    	}else{
    		distUnit = getString(R.string.miles);
    		// Converts kilometres to miles. Distances in metres are divided by 1000 and multiplied
    		// by this factor, so 25000 m shows as about 15.5 miles.
    		distFactor=.621371192;
    	}
    		
    	// The date of eclipse element 0 is formatted with the timeZoneHrs offset last set in
    	// EclipseService.
    	setTitle(getString(R.string.Menu_Eclipse) + 
				FormatterUtils.dateStrg(EclipseElements.getElement(EclipseService.eclipseNumber, 0), EclipseService.timeZoneHrs, " yyyy MMM dd, EE", locale)); 
		
    	// Paired with unregisterReceiver in onStop. Each onStart must be followed by one onStop
    	// before the next registration.
    	registerReceiver(mReceiver,
    			new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	
	} // onStart
    

	/* Saves the preferences, unregisters the battery receiver
	 * and releases the wake lock.
	 */
    @ Override
    protected void onStop(){			// ---------------------------------------------------------- EasyEclipse - onStop 
    	// Preferences are written before teardown, so the values read in the next onStart reflect
    	// this session.
    	saveSettings();
    	Log.d(TAG,"**  "+"EasyEclipse"+" onStop");
		unregisterReceiver(mReceiver);
		// The lock is released when the screen stops, so the device can dim again even while it is
		// still charging.
		if(wakeLock != null){
			wakeLock.release();
			wakeLock = null;
	    	Log.d(TAG,"SCREEN_BRIGHT_WAKE_LOCK"+" off ");
		}
		// Discarded so the view is rebuilt with fresh window sizes after the next start.
		eclipseView = null;
       	super.onStop();
		
    } // onStop
    
    
    /**
     * Always use the same editor for preferences "PREFS_NAME"
     */
    @ Override
    public void saveSettings() {			// ------------------------------------------------ saveSettings 
    	// The superclass writes its own settings first, into the same preference file.
    	super.saveSettings();
	    SharedPreferences settings = getSharedPreferences(EclipseService.PREFS_NAME, Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("timeZoneID",timeZone.getID());       
	    editor.putBoolean("metric", EclipseService.metric);  
 		editor.putInt("arSUM_SIZE", ARActivity.SUM_SIZE);
		editor.putBoolean("drawEcliptic", ARActivity.drawEcliptic);

       	// commit writes synchronously, so the values are stored before onStop continues.
       	editor.commit();
     }

	@ Override
	protected void onSaveInstanceState(Bundle outState) {
		// Restored in onCreate, so a recreation keeps the running simulation instead of resetting
		// it to zero.
		outState.putDouble("simulationOffset", EclipseService.simulationOffset);
		outState.putBoolean("NoDispDeltaT", true);	
	}    
	
    
    /**
     * Displays location, contact times and durations
     */
    @ Override
    public void dispHeader(){
    	// The header is built only after the service has computed the eclipse for the current
    	// location.
    	if(!EclipseService.isInitialized) 
    		return;

    	displayLocation();
    	
    	// These lines are appended to below, so they are cleared or replaced first to keep
    	// repeated MSG_FINISH calls from piling up text.
    	cText[2].setText("");
    	// Type 3 labels the central line as totality, and every other type labels it as
    	// annularity.
    	if(SelraNor.eclipseType == 3)
    		cText[0].setText(FormatterUtils.inCapital(getString(R.string.totality)));
    	else  cText[0].setText(FormatterUtils.inCapital(getString(R.string.annularity)));

    	// Contacts 1 and 4 go to cText[2], and contacts 2 and 3 go to cText[0]. At sunrise or
    	// sunset the hidden contact is swapped for the sunrise or sunset time.
    	for (int i=1; i<5; i++){                      //  Event times
    		timeDispPlain(EclipseService.tdt, i);
    	}
    	// When the whole eclipse is in daylight, its total duration is appended. Replacing " 0"
    	// with " " drops leading zeros, so " 05" becomes " 5".
    	if(SelraNor.riseSetType==0)                           	// Eclipse during day
    		cText[2].append(getString(R.string.duration)+makeDurString(1,getString(R.string.durStrg)).replace(" 0", " "));

    	// Central eclipses get the duration of the central phase. For a partial eclipse the
    	// maximum is listed only when the Sun is up at that moment: always for daytime, after
    	// sunrise for type 1, and before sunset for type 2.
    	if (SelraNor.eclipseType>1)                           //  Durations
    		cText[0].append(getString(R.string.duration)+makeDurString(2,getString(R.string.durStrg)).replace(" 0", " "));
   		else if(SelraNor.eclipseType==1 &&                    // partial eclipse
    			(SelraNor.riseSetType == 0
	    	    	|| SelraNor.riseSetType == 1 && EclipseService.tdtTimes[5]<=EclipseService.tdtTimes[0]
			    	|| SelraNor.riseSetType == 2 && EclipseService.tdtTimes[6]>=EclipseService.tdtTimes[0] ))
    					timeDispPlain(EclipseService.tdt, 0); 
		
    	// The distance is shown only beyond 1000 m. For example, 25000 m with miles selected gives
    	// 25 × 0.621 ≈ 15.5.
    	if(EclipseService.distM_bearingDegCL[0]>1000){					// Distance & Bearing centerline
    		cText[3].setVisibility(View.VISIBLE);
    		cText[3].setText(String.format(getString(R.string.distCL), EclipseService.distM_bearingDegCL[0]/1000*distFactor, distUnit));
    	}else cText[3].setVisibility(View.GONE);

    	dispIcons((ImageView)findViewById(R.id.iconP), (ImageView)findViewById(R.id.iconC),	
					getResources().getDrawable(R.drawable.icon_partial),
					getResources().getDrawable(R.drawable.icon_annular),
					getResources().getDrawable(R.drawable.icon_total));
	} // dispHeader

    
    /********************* Displaying Location **********************/
    
    @ Override
    public void displayLocation() {						
    	// The header line is hidden, and the location line carries the information instead.
    	headText.setVisibility(View.GONE);
		if(EclipseService.useGPSPosition)
			locText.setText(getString(R.string.yourLocation));
	   	else locText.setText(getString(R.string.yourSelLocation));
       	// A null name is set to an empty string. The provider names "gps" and "network" are
       	// replaced by localized labels before the location string is built.
       	if(EclipseService.geoLocation != null) { 
       		if(EclipseService.geoLocation.getName() == null) 
       			EclipseService.geoLocation.name = "";
       		if(EclipseService.geoLocation.getName() != null && EclipseService.geoLocation.getName().equals("gps" ))
       			EclipseService.geoLocation.name = getString(R.string.GPSLoc); 
       		else if(EclipseService.geoLocation.getName() != null && EclipseService.geoLocation.getName().equals("network")) 
       			EclipseService.geoLocation.name = getString(R.string.NetLoc);
       		// The coordinate format is chosen by the inherited dmsMode, and the last argument
       		// tells the formatter whether the screen is in portrait.
       		locText.append(GeoUtils.makeLocString(EclipseService.geoLocation, Local_Circumstances.COORD_FORM[dmsMode],
       				getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
	   	}
    } // displayLocation
    
    /**
     *  One line per Time
     */
    void timeDispPlain( double tdtTime, int i) {		// ----------------------------------- timeDispPlain
    	Resources res=this.getResources();
		CharSequence[] header= res.getTextArray(R.array.timesText);
		double eventTime=EclipseService.tdtTimes[i];

		// Type 1 means the eclipse is already in progress at sunrise, so first contact is not
		// visible and the sunrise label and time are used instead. Type 2 does the same for fourth
		// contact and sunset.
		if( SelraNor.riseSetType ==1 && i==1) {                // ....not visible sunrise, T1 ==> Sunrise
    		header[1]=header[5];
    		eventTime=EclipseService.tdtTimes[5];
		}
		if( SelraNor.riseSetType ==2 && i==4) {               // ....not visible sunset, T4 ==> Sunset
      		header[4]=header[6];
    		eventTime=EclipseService.tdtTimes[6];
		}
		// This stores the zone offset of each event's own date, so daylight saving at the event is
		// respected. The last call wins, and enterEvent and the title later read this value.
		EclipseService.timeZoneHrs = DateTimeUtils.getTimeZoneHrs(eventTime-EclipseService.deltaUTC, timeZone);
		// Subtracting deltaUTC turns dynamical time into UT before local formatting.
		String timeStrg = FormatterUtils.timeStrg(eventTime-EclipseService.deltaUTC, 
				DateTimeUtils.getTimeZoneHrs(eventTime-EclipseService.deltaUTC, timeZone),timePattern, locale);
		// Only contacts 1 and 2 carry the zone abbreviation.
		if(i==1||i==2) timeStrg+=" "+FormatterUtils.getTimeZoneAbbr(locale, eventTime-EclipseService.deltaUTC, timeZone);

		int textViewIdx=0;
        if( i==1 || i==4 || i==0)
			textViewIdx=2;                         // => second line
		// Each header text is a format with one slot for the time string, and it is appended so
		// several events share one line.
		cText[textViewIdx].append( String.format(header[i].toString(),timeStrg));
    } // timeDispPlain


/**
 * Remaining time in days, or as h:mm:ss when less than about two days
 */
    String makeRemainingTime (double diff, boolean addSign){			// ----------------- makeRemainingTime
    	String newNextString;
		// The threshold equals 2 days minus 6 minutes. A difference of 3.24 days with a sign gives
		// "+3.2" followed by the days text, and 1.5 days gives an h:mm:ss string.
		if (Math.abs(diff) >= 1.99583333333333333333333333333)
			newNextString =  String.format("%"+(addSign?"+":"")+".1f "+getString(R.string.daysStrg), diff);
		else newNextString = DateTimeUtils.HMSDurStrg(diff, addSign);
		return newNextString;
	}
	

/**
 * Called on every timer tick: updates the current time, the eclipse view and the next event.
 */
    @ Override
    public void handleTimer() {				// ----------------------------------------- handleTimer
    	// The superclass runs its part of the tick before the time and the view are updated.
    	super.handleTimer();
    	
        // The drawing is cleared only when there is no eclipse here and the magnitude is outside
        // (-0.1, 0]. A near miss of -0.05 is still drawn, while -0.3 clears the area.
        if(SelraNor.eclipseType<1 && (  !( SelraNor.mid.magnitude>-0.1 && SelraNor.mid.magnitude<=0) ))  
        	((RelativeLayout)(findViewById(R.id.RL))). removeAllViews();  
        else makeEclipseView();

		// Current Julian date plus deltaUTC gives dynamical time, the time scale of all tdtTimes.
		double newNextTdt= DateTimeUtils.nowJulDat() + EclipseService.deltaUTC;
    	// A clock correction is dropped once its expiry time has passed.
    	if (newNextTdt>EclipseService.clockCorrExpires) EclipseService.clockCorrection=0.;

		// A nonzero simulation offset replaces the clock correction, so the screen runs at now
		// plus the offset.
		if(EclipseService.simulationOffset != 0.)  EclipseService.tdt = EclipseService.simulationOffset+newNextTdt;	
		else       EclipseService.tdt = EclipseService.clockCorrection+newNextTdt;
    	
    	timeText.setText(FormatterUtils.timeStrg(EclipseService.tdt-EclipseService.deltaUTC, 
    			DateTimeUtils.getTimeZoneHrs(EclipseService.tdt-EclipseService.deltaUTC, timeZone), timePattern, locale)+" "+
    			FormatterUtils.getTimeZoneAbbr(locale, EclipseService.tdt-EclipseService.deltaUTC, timeZone));			// Update line: "Current time
    
        // calcActual stores the result in the static actualCircumstance, which is read just below.
        EclipseUtils.calcActual(EclipseService.tdt);					// => actualCircumstance
    	if (EclipseUtils.actualCircumstance!=null && eclipseView!=null) {
    		// The magnitude is shown as a percentage, so 0.734 is shown as "73.4 %".
    		timeText.append(String.format("  %.1f %%", 100*EclipseUtils.actualCircumstance.magnitude ));
    		eclipseView.drawCircumstance (EclipseUtils.actualCircumstance, true);
    	}

    	CharSequence[] header= getResources().getTextArray(R.array.eventText);		// Determination of next event
    	int i=1;
    	// The countdown stays visible until 0.1 day (2.4 h) after fourth contact.
    	if(SelraNor.eclipseType>0 && EclipseService.tdt < EclipseService.tdtTimes[4]+.1){ 	
    		nextText.setVisibility(View.VISIBLE);
    		while(EclipseService.tdt > EclipseService.tdtTimes[i] && i<4) i++;
    		// For a partial eclipse, reaching index 4 before the maximum has passed means the next
    		// event shown is the maximum.
    		if(SelraNor.eclipseType==1 && i==4 && EclipseService.tdt<EclipseService.tdtTimes[0]) i=0; 
    		// An invalid contact time falls back to the maximum, so the countdown never targets an
    		// invalid entry.
    		if(EclipseService.tdtTimes[i]==EclipseUtils.INVALID_JD ) i=0;

    		int daysDecimals = 0;
    		// Within 10 days of the maximum one decimal is shown, and beyond that none, so 12.4
    		// days shows as "12".
    		if(Math.abs(EclipseService.tdt - EclipseService.tdtTimes[0] ) < 10) daysDecimals=1; 
    		// The same six-minutes-short-of-two-days threshold as in makeRemainingTime. Shorter
    		// spans use h:mm:ss with leading zeros dropped.
    		if (Math.abs(EclipseService.tdt - EclipseService.tdtTimes[0] ) >= 1.99583333333333333333333333333){
    			String newNextString =  String.format("%."+daysDecimals+"f "+getString(R.string.daysStrg), 
    					-EclipseService.tdt + EclipseService.tdtTimes[i]);
    			nextText.setText(header[i] + newNextString);
    		}else{  String newNextString = DateTimeUtils.HMSDurStrg(-EclipseService.tdt + EclipseService.tdtTimes[i], false);
	    		nextText.setText(header[i]+newNextString.replace(" 0", " "));
    		}
    	} else nextText.setVisibility(View.GONE);	

    	// With no eclipse at this place, the view's magnitude is set to -10.
    	if(SelraNor.eclipseType==0 && eclipseView!=null) 
    		eclipseView.mag=-10;

    	try {
			// A geocoder lookup starts when the place has no name or one was requested, and only
			// if no lookup is running. A null geoLocation lands in the catch.
			if((EclipseService.geoLocation.name == null || EclipseService.geoLocation.name.equals("") || EclipseService.callRequestGeoCoder) && !RequestGeoCoder.requestRunning)
				locationUpdater();
        }catch(NullPointerException e){
			Log.d(TAG,"Location updater error");
			e.printStackTrace();
		}
	}


  /**
   *   Solar eclipse representation
   */
    protected void makeEclipseView(){				// --------------------------------------- makeEclipseView
    	RelativeLayout rl = (RelativeLayout)(findViewById(R.id.RL));
    	
    	// A view built for a wider container is dropped. With sunRadius 100, any width below 240
    	// forces a rebuild.
    	if(eclipseView!=null && rl.getWidth()<sunRadius*2*1.2) {
    		rl.removeAllViews();
    		eclipseView = null;	
    	}
        // Built lazily. The view is reset to null in onCreate, in onStop, after settings return
        // OK, and by the width check above.
        if(eclipseView==null){ 
	        // These EclipseView settings are static, so they must be set before the view is added
	        // and drawn.
	        EclipseView.TAG=TAG;     
	        Window window = this.getWindow();	
	       	eclipseView = new EclipseView(this);
    		EclipseView.rSun = sunRadius;

 			// In landscape the view is sized from the content height and shifted right. With width
 			// 1280 and rSun 200, xOffset = 1280 - 2 × 1.3 × 200 = 760.
 			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
  		        EclipseView.RECT_FACT_X = 1.3;
  		        EclipseView.adjustViewHeight(window.findViewById(android.R.id.content).getHeight());
  		        EclipseView.xOffset = (int)( window.findViewById(android.R.id.content).getWidth() -
 						(EclipseView.RECT_FACT_X+EclipseView.RECT_FACT_X)*EclipseView.rSun);
  		        // The container is stretched to the full content area so the shifted drawing fits.
  		        rl.setLayoutParams(new RelativeLayout.LayoutParams(window.findViewById(android.R.id.content).getWidth(), 
 						window.findViewById(android.R.id.content).getHeight()));	        
			}else{
  		        // In portrait the size comes from the content width, and the drawing starts at the
  		        // left edge.
  		        EclipseView.adjustViewWidth(window.findViewById(android.R.id.content).getWidth());
  		        EclipseView.RECT_FACT_Y = 1.5;
  		        EclipseView.xOffset=0;
			}
	        
	        Log.d(TAG,"makeEclipseView RL "+ rl.getMeasuredWidth()+" x "+rl.getMeasuredHeight());
	        rl.addView(eclipseView);
        }
    } // makeEclipseView
        
    
    /**
     * Options menu
     */
    @SuppressLint("NewApi")
	@ Override
    public boolean onPrepareOptionsMenu( Menu menu) {		// ------------------------------------- onPrepareOptionsMenu
    	boolean showMenuItemsAsIcons = false;				// menu: show items in the action bar?
    	// Items are promoted to the action bar on large screens or in landscape.
    	if ( getResources().getBoolean(R.bool.isLarge) || 		// ... yes for large screens
    			getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
    		showMenuItemsAsIcons = true;
    	
    	// The menu is rebuilt on every call, so clearing it first keeps items from being added
    	// twice.
    	menu.clear();
    	menu.add(0, Location_Set, 0, getString(R.string.Menu_Ort));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_mylocation); 
    	// setShowAsAction exists only from API 11, and this check is why the NewApi lint warning
    	// is suppressed.
    	if(Build.VERSION.SDK_INT >= 11 && showMenuItemsAsIcons	) menu.getItem(menu.size()-1)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
     	menu.add(0, Menu_Maps, 0, getString(R.string.Menu_Maps));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_dialog_map); 
      	if(Build.VERSION.SDK_INT >= 11 && showMenuItemsAsIcons	) menu.getItem(menu.size()-1)
      		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      	menu.add(0, Menu_Circumstances, 0, getString(R.string.menu_circumstances));
		menu.getItem(menu.size()-1).setIcon(R.drawable.icon_partial_bw); 
      	if(Build.VERSION.SDK_INT >= 11 && showMenuItemsAsIcons	) menu.getItem(menu.size()-1)
      		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      	menu.add(0, Menu_AR, 0, getString(R.string.ARBtn));		// AR Sky  
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_compass); 
      	if(Build.VERSION.SDK_INT >= 11 && showMenuItemsAsIcons	) menu.getItem(menu.size()-1)
      		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
     	menu.add(0, Menu_Settings, 0, getString(R.string.Settings));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_preferences); 
      	if(Build.VERSION.SDK_INT >= 11 && showMenuItemsAsIcons	) menu.getItem(menu.size()-1)
      		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      	menu.add(0, Menu_AddCal, 0, getString(R.string.Menu_AddCal));		// Add to calendar
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_my_calendar); 
      	if(Build.VERSION.SDK_INT >= 11 && showMenuItemsAsIcons	) menu.getItem(menu.size()-1)
      		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
     	// The info and homepage items are never promoted to the action bar.
     	menu.add(0, Menu_Info, 0, getString(R.string.Menu_Info));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_info_details); 
        menu.add(0, Menu_Homepage, 0, getString(R.string.Menu_Homepage));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_gallery); 

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu
    
    
	@ Override
    public boolean onOptionsItemSelected(MenuItem item){	// ----------------------------------- onOptionsItemSelected
		// Ids not matched below keep the value returned by EclipseApp.
		boolean result=super.onOptionsItemSelected(item); 
		Intent SettingsIntent, LocationIntent;
	    switch (item.getItemId()){
		    case Location_Set:
        	    LocationIntent=new Intent(this, Location_Input_Map.class);
        		// The request codes match the cases in onActivityResult.
        		startActivityForResult(LocationIntent,Location_Set); 
        		// The tips depend on the location, so the cached dialog is dropped before a new
        		// location is chosen.
        		removeDialog(OBS_TIPPS);		// remove Observation tips
         		result = true; 
        	    break;
		    // Here this item only drops the cached tips and marks the event as handled.
		    case Menu_Maps:
        		removeDialog(OBS_TIPPS);		// remove Observation tips
         		result = true; 
			    break;
          	case Menu_Settings:                            // Settings Panel
				SettingsIntent=new Intent(this, Settings.class);
			    // The request code routes the result to the Menu_Settings case of
			    // onActivityResult.
			    startActivityForResult(SettingsIntent, Menu_Settings);
 	      	    Log.d(TAG,"SettingsActivity gestartet");
	      	    result = true;
        	    break;
		    case Menu_Info:
         	    // showDialog creates the dialog through onCreateDialog once and then reuses it.
         	    // INFO_DIALOG is never removed here, so it is built once per activity.
         	    showDialog(INFO_DIALOG);               					// Show info dialog
         	    result = true;
         	    break;
		    case Menu_AddCal:                           //  Calendar
		    	enterEvent();            
      		    result = true;
        		break;
 		}
		return result;
    } // onOptionsItemSelected

    /**
     * Writes the eclipse into a calendar entry
     */
	private void enterEvent() {					// ----------------------------------------------- enterEvent
		// The calendar entry runs from first to fourth contact, converted from dynamical time to
		// UT milliseconds.
		long startMillis = DateTimeUtils.julDat2Millis(EclipseService.tdtTimes[1]-EclipseService.deltaUTC);
		long endMillis = DateTimeUtils.julDat2Millis(EclipseService.tdtTimes[4]-EclipseService.deltaUTC);
		
    	// The type text, place name and time of maximum are filled into the calEntry format, using
    	// the timeZoneHrs last stored by timeDispPlain.
    	String eventDescription = String.format(getString(R.string.calEntry), 
    			FormatterUtils.inCapital((String)getResources().getTextArray(R.array.eclipseTypeText2)[SelraNor.eclipseType]),
    				EclipseService.geoLocation.name, DateTimeUtils.HMSZeitStrg(EclipseService.tdtTimes[0]-EclipseService.deltaUTC, 
    						EclipseService.timeZoneHrs, 0) );
		// For central eclipses the text of the central line, including its duration, is appended.
		if (SelraNor.eclipseType >= 2)
			eventDescription += ".\n" + cText[0].getText();
		
       	AndroidCalendar.addToCalendar(this, 
   				FormatterUtils.inCapital((String)getResources().getTextArray(R.array.eclipseTypeText2)[SelraNor.eclipseType]), //title
   				eventDescription, //description 
   				EclipseService.geoLocation.getName(), startMillis, endMillis, 
   				0, 0, 0);
	} // enterEvent

    
    /**
     * Observation tips button
     */
    public void ObsTipps_BtnClick(View v) {                             //  Handler for Obs Tipps button
    	// The cached dialog is reused until removeDialog drops it, which happens in onStart,
    	// before location changes and after any OK result.
    	showDialog(OBS_TIPPS);
    }

	/**
	 * Returns a String for the bearing to travel to the CL
	 */
    public String getBearingString(double bearing){			// --------------------------------------- getBearingString
    	// Rounded down, so each index covers 45 degrees centred on a direction: 100 gives
    	// floor(122.5/45) = 2, -100 gives floor(-77.5/45) = -2, wrapped to 6. Bearings from
    	// -180 to below 360 give indices 0 to 8.
    	int i = (int)Math.floor((bearing+22.5)/45);
    	while (i<0) i+=8;
    	// Bearings from 337.5 degrees upward give index 8, so the directions array is read up to
    	// index 8.
    	return (String)getResources().getTextArray(R.array.directions)[i];
    }
    	
     /**
      * Observation tips and info dialogs
      */
     @ Override
     protected Dialog onCreateDialog(int id) {		// -------------------------------- onCreateDialog
    	 Log.d(TAG,"onCreateDialog");
    	 AlertDialog alert=null;
    	 Dialog builtDialog;
    	 
    	 switch (id) {
    	 case OBS_TIPPS:
    		// Absolute values are taken. Per the comment below, the durations are in minutes and
    		// the gains are computed in seconds.
    		double cenDur = Math.abs(EclipseService.latLonDurCen[3]);
    		double maxDur = Math.abs(GlobalCalc.maxLatLonTDur[3]);
    		double gain2Cen = 0.;
    		double gain2Max = 0.;
    		// When the local eclipse is central, the gain is the extra time beyond the local
    		// duration: 2.5 min at the centre against 2.0 min here gives 30 s. For a partial
    		// eclipse the whole central duration counts as gain.
    		if (SelraNor.eclipseType >= 2) {
    			gain2Cen = (cenDur - SelraNor.getDuration())*60; //cenDur in min
    			gain2Max = (maxDur - SelraNor.getDuration())*60;
    		} else {
    			gain2Cen = cenDur*60;
    			gain2Max = maxDur*60;
    		}
    		Log.d(TAG,String.format(Locale.US, "onCreateDialog, cenDur %.2f min, gain %.1f s, maxDur %.2f min, gain %.1f s", cenDur, gain2Cen, maxDur, gain2Max));
			// Build up the string to display
    		String centrality = getString(R.string.totality);
    		String centrality2 = getString(R.string.totality2);
    		// Global type 2 switches the wording to annularity.
    		if( GlobalCalc.globalType==2) {        // annular
    			centrality = getString(R.string.annularity);
    			centrality2 = getString(R.string.annularity2);     
    		}
    		// The distance to the central line is converted to the chosen unit, and the direction
    		// comes from getBearingString.
    		String bearingTxt = String.format(locale, getString(R.string.distCL2),EclipseService.distM_bearingDegCL[0]/1000*distFactor, distUnit)
    				+ getString(R.string.obsTippsDirection)+getBearingString(EclipseService.distM_bearingDegCL[1])+".";
    		String between = "";
       		// Start and end times of the central phase are given only when the local type is 3 or
       		// higher.
       		if (SelraNor.eclipseType >= 3) {
       			String start =FormatterUtils.timeStrg(EclipseService.tdtTimes[2]-EclipseService.deltaUTC, 
						DateTimeUtils.getTimeZoneHrs(EclipseService.tdtTimes[2]-EclipseService.deltaUTC, timeZone),
						timePattern, locale);
       			String end =FormatterUtils.timeStrg(EclipseService.tdtTimes[3]-EclipseService.deltaUTC, 
						DateTimeUtils.getTimeZoneHrs(EclipseService.tdtTimes[3]-EclipseService.deltaUTC, timeZone),
						timePattern, locale)+" "+FormatterUtils.getTimeZoneAbbr(locale, EclipseService.tdtTimes[3], timeZone);
       			between = String.format(getString(R.string.obsTippsBetween), start, end);
       		}  
    		String maximum = "";
       		if(GlobalCalc.globalType >= 3)	
       			maximum = String.format(getString(R.string.obsTippsWatchTotal), between); 	
			String coreMsg = String.format(getString(R.string.obsTipps1), maximum, centrality.trim());	
    		// The hint to travel to the central line is added only beyond 2 km.
    		if( EclipseService.distM_bearingDegCL[0]>2000)
    			coreMsg += getString(R.string.obsTippsTravelCL);
    		// The text of the cText[1] line is placed at the start of the local part.
    		coreMsg += "\n\n"+cText[1].getText()+" ";
    		// Places with a local type of 1 or less get partial-eclipse advice and the central
    		// duration they could reach. The other places get their own central duration.
    		if (SelraNor.eclipseType <=1) {
         		if (GlobalCalc.globalType >= 3)
        			coreMsg += getString(R.string.obsTippsPartial_T)+bearingTxt;
        		else coreMsg += getString(R.string.obsTippsPartial_A)+bearingTxt;
    			coreMsg += String.format(locale, getString(R.string.obsTippsPartialDur), 
    					makeDurString(cenDur,getString(R.string.durStrg)).replace(" 0", " ").trim(),
    					centrality2.trim());
    			if( GlobalCalc.globalType==2)
    				coreMsg += getString(R.string.obsTippsAnnularBorder);
    		} else {
				coreMsg += String.format(locale, getString(R.string.obsTippsTotalDur), 
						makeDurString(SelraNor.getDuration(),getString(R.string.durStrg)).replace(" 0", " ").trim());  
    			// The gain toward the central line is mentioned only above 1.55 s.
    			if( gain2Cen > 1.55) {
    				coreMsg += String.format(locale, getString(R.string.obsTippsTotalGainCL), gain2Cen, centrality2.trim()); 
    				coreMsg += bearingTxt+" ";
    			}
    		}
    		Location thisLoc =  EclipseService.geoLocation.toLocation();
    		// The place of longest duration is suggested when it offers more than 1 s beyond the
    		// central-line gain. Its distance comes from Location.distanceTo in metres, and its
    		// direction from bearingTo in degrees.
    		if( gain2Max - gain2Cen > 1){
    			Location maxLoc = new Location("Manual");
    			// The coordinates of the place of longest duration are stored in radians and
    			// converted to degrees for Location.
    			maxLoc.setLatitude(Math.toDegrees(GlobalCalc.maxLatLonTDur[0]));
    			maxLoc.setLongitude(Math.toDegrees(GlobalCalc.maxLatLonTDur[1]));
    			coreMsg += String.format (locale, obsTippsMaxEclipse+getString(R.string.obsTippsMaxEclipse1), 
    					makeDurString(maxDur,getString(R.string.durStrg)), gain2Max-gain2Cen).replace(" 0", " ").trim()+
    					"\n"+String.format(locale, getString(R.string.obsTippsMaxEclipse2), thisLoc.distanceTo(maxLoc)/1000* distFactor, distUnit)
    					+getBearingString(thisLoc.bearingTo(maxLoc))+".";
   			} else{
   				if (SelraNor.eclipseType >= 2)
   					coreMsg += String.format(getString(R.string.obsTippsMaxEclipse3), centrality2.trim());
   			}
       		if( GlobalCalc.globalType == 2 && 
       				SelraNor.eclipseType >1)
       			coreMsg += "\n"+getString(R.string.obsTippsAnnularBorder);
    		coreMsg += obsTippsWeather;
    		
    		final SpannableString msgText = new SpannableString(coreMsg);
    		// Linkify marks web addresses as spans, and the movement method set below makes them
    		// clickable.
    		Linkify.addLinks(msgText, Linkify.WEB_URLS);

    		final TextView msgView = new TextView(this);
    		msgView.setText(msgText);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setView(msgView)
    				.setTitle(R.string.obsTipps)
    			    .setCancelable(true)
    			    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    			         @Override
    			         public void onClick(DialogInterface dialog, int id) {      // Button only closes the dialog
   			         }
    			    });
    		builtDialog = builder.create();
    		
    		// Without LinkMovementMethod the linked spans would show but would not respond to
    		// taps.
    		msgView.setMovementMethod(LinkMovementMethod.getInstance());

    		alert = (AlertDialog) builtDialog;
    		break;
            
  		case INFO_DIALOG:
			String vn="";
			PackageManager pm=getPackageManager();
            try {
           		PackageInfo pi=pm.getPackageInfo(getPackageName(), 0);
           		vn=pi.versionName;
 			}
            catch (PackageManager.NameNotFoundException e){
                Log.d(TAG,"Menu: Info: NameNotFoundException");
            }
			try{
				final PackageInfo	pi = pm.getPackageInfo(getPackageName(), 0);
	           	vn=pi.versionName;
	           	// Packages whose name contains "free" get " Free" added to the version.
	           	if(getPackageName().contains("free"))
	              	vn += " Free";
   			}
            catch (PackageManager.NameNotFoundException e){
                Log.d(TAG,"Menu: Info: NameNotFoundException");
            }

            String txt=getString(R.string.app_name)+"   "+getString(R.string.VersionStrg)+" "+vn
            	+"  "+"2015-03-11";
            txt += getString(R.string.InfoText);

    		final SpannableString s = new SpannableString(txt);
    		Linkify.addLinks(s, Linkify.WEB_URLS);

    		final TextView tv = new TextView(this);
    		tv.setText(s);
    		
    	    builder = new AlertDialog.Builder(this);
    		builder.setView(tv)
    			   .setCancelable(true)
    			   .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
   			         @Override
   			         public void onClick(DialogInterface dialog, int id) {      // Button only closes the dialog
   			         }
    			   });
    		builtDialog = builder.create();
    		
    		// set the link from here
    		tv.setMovementMethod(LinkMovementMethod.getInstance());

    		alert = (AlertDialog) builtDialog;
    		break;
    		default:
    			break;
    	 }
    	 // Unknown ids return null, so no dialog is shown for them.
    	 return alert;
     }	// onCreateDialog
         
    
    /**
     * Handles results from subordinate Activities
     * 
     */ 
    @ Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Any OK result may have changed the location or settings, so the cached tips dialog is
    	// dropped.
    	if (resultCode == Activity.RESULT_OK) {
    		removeDialog(OBS_TIPPS);		// remove Observation tips
    	} 
    	
    	Log.d(TAG,"onActivityResult, requestCode = "+requestCode+",  resultCode = "+resultCode); 
		switch(requestCode){
			case Location_Set: Log.d(TAG,"EasyEclipse.onActivityResult"+" Location, ok: "+(resultCode==Activity.RESULT_OK));
				if (resultCode == Activity.RESULT_OK){       // location changed via map or input boxes
					// The choice made in Location_Input_Map decides between device position and
					// entered coordinates.
					EclipseService.useGPSPosition = Location_Input_Map.useLastPosition;	
    				if(!EclipseService.useGPSPosition){
                		// An entered place already carries its name, so no geocoder lookup is
                		// requested.
                		EclipseService.callRequestGeoCoder = false;  
        				EclipseService.geoLocation = new GeoCoordinate(Location_Input_Map.coordBuff.getLat(), 
        						Location_Input_Map.coordBuff.getLon(), Location_Input_Map.coordBuff.getName());
                	}else{
                		// onResume is called directly before reading the device position. If
                		// reading it throws, the previous geoLocation is kept.
                		onResume();
                		try{
                		EclipseService.geoLocation = GeoUtils.getCurrentCoordinates(EclipseService.locationManager, EclipseService.geoLocation); 
                		}catch(Exception e){
                			e.printStackTrace();
                			
                		}
                	} 
    				// The location is stored, then the eclipse is recalculated for the new place.
    				EclipseService.saveLocation(EclipseService.geoLocation);		
					displayLocation();		
					EclipseService.initEclipse(false);
				}                  
				break;
			case Menu_Settings: Log.d(TAG,"Settings returned, result Code: "+resultCode +"  "+(resultCode==Activity.RESULT_OK));
				if(resultCode == Activity.RESULT_OK){
					EclipseService.initEclipse(false);
					// The view is rebuilt on the next tick so changed settings take effect.
					eclipseView = null;
				}
				break;
			case Menu_Maps: Log.d(TAG,"EasyEclipse.onActivityResult"+" Map, ok: "+(resultCode==Activity.RESULT_OK));
					if(resultCode==Activity.RESULT_OK ) {
    					// The map's GPS-follow state decides between device position and the
    					// marker position.
    					EclipseService.useGPSPosition = EclipseMap.followGPS;
	    				if(EclipseService.useGPSPosition){								// use actual GPS position
	    					EclipseService.geoLocation = new GeoCoordinate(EclipseMap.deviceLocation);
	    				}else {	    								// use the position selected on the map
	    					EclipseService.geoLocation = new GeoCoordinate(EclipseMap.newPosMarker.getPosition().latitude, 
	    							EclipseMap.newPosMarker.getPosition().longitude, getString(R.string.tipMarker));
							// A lookup is requested only when the map did not already geocode the
							// point. The marker label set by the constructor is then replaced by
							// the map's selection name.
							EclipseService.callRequestGeoCoder = EclipseMap.resultIsGeoCoded ? false : true;
							EclipseService.geoLocation.name = EclipseMap.selectionName;
							EclipseService.geoLocation.countryName = EclipseMap.geocodeCountry;
							
		    			} 
	    				EclipseService.saveLocation(EclipseService.geoLocation);		
	    				getSharedPreferences(EclipseService.PREFS_NAME, MODE_PRIVATE).edit().putInt("loc_mode", 7).commit();
	    				displayLocation();
						EclipseService.initEclipse(false);
					}
					break;
			default: 
				break;
		}
    }  // onActivityResult

} 	 // EasyEclipse
