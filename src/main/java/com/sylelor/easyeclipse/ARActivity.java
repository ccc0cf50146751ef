package com.sylelor.easyeclipse;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.selranor.SelraNor;
import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.ObsInfo;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.forms.ARActivity_Class;
import sylelor.forms.ARSettings;
import sylelor.forms.EclipseService;
import sylelor.forms.Local_Circumstances;
import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.PlanetoidData;

/*
 * Augmented Reality Activity
 */
public class ARActivity extends ARActivity_Class{
	
	static public String TAG = EasyEclipse.TAG;
	
	
	// ***************************************************
	// location related /local startup settings
	// ***************************************************

	String C1_TXT, C4_TXT;  // start and end of eclipse
	
	/**
	 * Delay between sun and moon recalculations, in milliseconds; the first run starts immediately
	 * (delay 0).
	 */
	static final long updateIntervalMillis = 30000; // 30sec
	Timer timer = null;	
	
	// ***************************************************
	// OnCreate will load the settings, initialize the view and do the AR setup
	// ***************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// set the locale/other aspects for creation
        locale = EasyEclipse.locale;
        // The chosen locale is reapplied only when it differs from the device default and the
        // loaded resources are in another language, so every getString below returns the chosen
        // language.
        if (EasyEclipse.locale != Locale.getDefault() && !AstroUtils.locale.getLanguage().equals(getString(R.string.language))){      

	        // set our locale
	        Configuration conf = new Configuration();
	        conf.locale = EasyEclipse.locale;
	        getBaseContext().getResources().updateConfiguration(
	                conf, getBaseContext().getResources().getDisplayMetrics());      
        }	
        
        // local variables
        prefsName = EclipseService.PREFS_NAME;
        AZI_ELE_STRING = getString(R.string.AZI_ELE_STRING);

        obsLocation = EclipseService.geoLocation.toLocation();
        // Eclipse time as a Julian date in days; drawPlanets compares it with the current Julian
        // date.
        tdt = EclipseService.tdtTimes[0];
        timeZone = EclipseService.timeZoneHrs;
        
        azimFromNorth = true;
        orbElem = null;
        planet = 0;
        
        double[] rsc = new double[3];
        double[] ra_de = new double[2];
        double[] azimut = new double[3];
        // Fills the three arrays; only azimut[0] (rise) and azimut[1] (set) are used here.
        Local_Circumstances.calcRiseSet(rsc, ra_de, azimut);
        
        // now the sun rise/set azimuth as raw azimut data
        azimutRise = azimut[0];
        azimutSet = azimut[1];
        
        ShortNorth = getString(R.string.ShortNord);
        ShortEast = getString(R.string.ShortEast);
        ShortSouth = getString(R.string.ShortSouth);
        ShortWest = getString(R.string.ShortWest);

        // Newlines and colons are removed so the resource text fits a single-line label.
        riseStrg = getString(R.string.Rise).replace("\n","").replace(":","").trim();
        setStrg = getString(R.string.Set).replace("\n","").replace(":","").trim();
        calibToast = getString(R.string.CalibToast);
        doNotMove = getString(R.string.doNotMove);
        
        calibDialogStrg = getString(R.string.Calib)+":\n"+
        		getString(R.string.CalibInstruction);
        okStrg = getString(R.string.OK);
        cancelStrg = getString(R.string.Abort);
        
        // directions 

    	ShortNorth = getString(R.string.ShortNord);
    	ShortEast = getString(R.string.ShortEast);
    	ShortSouth = getString(R.string.ShortSouth);
    	ShortWest = getString(R.string.ShortWest);
    	
    	// for Chinese place EAST/WEST before NORTH/SOUTH
    	if (getString(R.string.language).startsWith("zh")){
    		// Compound directions put east/west first for Chinese only.
    		ShortNE = ShortEast + ShortNorth;
    		ShortSE = ShortEast + ShortSouth;
    		ShortSW = ShortWest + ShortSouth;
    		ShortNW = ShortWest + ShortNorth;
    	} else {
    		// north/south before east/west
    		ShortNE = ShortNorth + ShortEast;
    		ShortSE = ShortSouth + ShortEast;
    		ShortSW = ShortSouth + ShortWest;
    		ShortNW = ShortNorth + ShortWest;
    	}
    	
		
		super.onCreate(savedInstanceState);
		
		// from ARsettings class - set static preferences if in override
		// ******** important
		ARSettings.TAG  = EasyEclipse.TAG;

		ARSettings.settings_name = getString(R.string.Settings);
		ARSettings.Settings_ARAverage = getString(R.string.Settings_ARAverage);
		ARSettings.Settings_ARAvComm = getString(R.string.Settings_ARAvComm);
		ARSettings.Settings_ViewAngle = getString(R.string.Settings_ViewAngle);
		ARSettings.Settings_Ecliptic = getString(R.string.Settings_Ecliptic);
		ARSettings.shiftFactorTxt = getString(R.string.shiftFactorTxt);
		
		planetsList = getResources().getTextArray(R.array.planets_array);
		
		// eclipse start and end in the language chosen
		C1_TXT = getResources().getTextArray(R.array.eventTextLocal)[1].toString().replace(":","").replace(".","");
		C4_TXT = getResources().getTextArray(R.array.eventTextLocal)[4].toString().replace(":","").replace(".","");
	}
	
    @Override
    protected void onResume() { 
 	    super.onResume();    

   		// set the locale
 	    try {
   	        if (EasyEclipse.locale != Locale.getDefault() && !AstroUtils.locale.getLanguage().equals(getString(R.string.language))){      
   	        	
   		        // set our locale
   		        Configuration conf = new Configuration();
   		        conf.locale = EasyEclipse.locale;
   		        getBaseContext().getResources().updateConfiguration(
   		                conf, getBaseContext().getResources().getDisplayMetrics());      
   	        }
 	    } catch (Exception e) {
			e.printStackTrace();
		}

		/*
		 * add geomagnetic field : true north - magnetic north
		 */
        GeomagneticField geomagField = new GeomagneticField( 
           (float) EclipseService.geoLocation.getLat(), 
           (float) EclipseService.geoLocation.getLon(),
           (float) EclipseService.geoLocation.getAlt(),
           System.currentTimeMillis()
        );
        // Declination comes in degrees and is stored in radians, computed for the current position
        // and time.
        geomagDec = Math.toRadians(geomagField.getDeclination());
	    
        // Slots 0 and 6 hold the live sun and moon, matching the indices written by
        // calcSunMoonNow; slot 7 is the mid mark.
        objectName[0] = planetsList[0]+" "+getString(R.string.jetzt);
	    objectName[6] = planetsList[1]+" "+getString(R.string.jetzt);
	    objectName[7] = getString(R.string.ARMidMark);
	    
	    // start the timer
	    startTimer();
    }
    
    /**
     * onPause - stop the periodic update
     */
	@Override
	protected void onPause() {
	    super.onPause();		

	    // stop the planetary calculations
	    stopTimer();
	    Log.d(TAG, "ARActivity onPause");
	}	


	/**
	 * Timer for periodic update
	 */
	protected void startTimer() {
		// A new Timer is created on every resume; onPause stops it, so resume and pause must stay
		// paired or two timers would run.
		timer = new Timer("ARActivityTimer");

		// Timer update
		final Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "ARActivity updateTask recalc Sun and Moon");
                // recalculate the moon and sun
                calcSunMoonNow();
			}
		};

		// timer task
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer thread; the recalculation is handed to the UI thread
				// because drawing reads the same position arrays.
				runOnUiThread(updateTask);
			}
		};

		// timer delay and period = millisec
		timer.schedule(tt, 0, updateIntervalMillis); // 30sec
	}


	/**
	 * stop Timer
	 */
	protected void stopTimer() {
		// The null check lets stopTimer be called repeatedly or before any start.
		if (timer !=null){
			timer.cancel(); 
			timer.purge();
			timer = null;
			Log.d(TAG, "stopTimer");
		}
	}

	// calculate position of sun and moon (0 and 1)
	// actual Az and Elev to screen.
    // this function needs to be run on the UI thread because 
    // the local storage of star positions might change	   
	public void calcSunMoonNow(){

	    ObsInfo obsInfo = new ObsInfo( 
	  		  new Latitude(obsLocation.getLatitude()), 
	  		  new Longitude(obsLocation.getLongitude()), (int)Math.round(timeZone)  
	  	    );
		// general version for all objects - set the nr inside
	  	for (int ii=0;ii<=1;ii++) { // sun+moon
	      	// Only two passes: when ii is 1 it is set to 6 (moon slot, body number 10), and the
	      	// following increment to 7 ends the loop.
	      	int planetNr = ii;
	      	
	    	if (ii==1) {
	    		planetNr=10;
	    		ii=6; // map to objectVector
	    	}
	        try {
	            // clock correction is in milliseconds, converted to days
	            PlanetoidData pde = new PlanetoidData(planetNr, orbElem, DateTimeUtils.nowJulDat()+EclipseService.clockCorrection/8.64E07,
	           		1.0/1440, obsInfo);
	            // Azimuth is stored as π minus the library value, e.g. a value of 0 gives π.
	            objectAziRad[ii] = Math.PI - pde.getAltAzLon();
	            objectElevRad[ii] = pde.getAltAzLat();
	        } catch (NoInitException e) {
	            e.printStackTrace();
	            // On failure the loop stops, so a sun failure also skips the moon and old values
	            // stay in place.
	            break;
	        }
		} 
  };
  
  // plant the altitude and azimuth
  @Override
  public void drawPlanets(Canvas canvas, Paint paint){
	  
	  // Indices 0..7: 0 sun, 6 moon; every other object gets a cross.
	  for (int ii=0;ii<=7;ii++) {
		  // draw the cross for all objects except sun and moon
		  drawCross = ii!=0 && ii!=6 ;
		  // draw the current sun and moon only if the eclipse time is far enough away
		  if ( (ii==0 && Math.abs(tdt-DateTimeUtils.nowJulDat())>1.0) ||
			   (ii==6 && Math.abs(tdt-DateTimeUtils.nowJulDat())>0.5) || 
			   (ii!=6 && ii!=0) ){
			  drawObject(canvas, paint, ii);
		  }
	  }

	  
	  /*
	   * Extension: Draw Eclipse path edges within the drawable
	   */
	  float r = (float)(BAR_SIZE/8.0);  // ellipse capsule size on map 

	  Path eclPath = new Path();
	  paint.setStrokeWidth(3.0f);
	  paint.setStyle(Paint.Style.STROKE);
	  
	  // XY of middle
	  double[] XYm = new double[2];
	  // The mid position is needed in both branches below, so it is computed before the magnitude
	  // test.
	  boolean midhere = getXY(canvas, SelraNor.getAzi(SelraNor.mid), SelraNor.getAlt(SelraNor.mid), XYm);

	  // Non-negative magnitude draws the full C1–C4 path; otherwise only the mid point is marked
	  // when in frame.
	  if (SelraNor.getMagnitude() >= 0. ) {
		  // is C1 in frame?
		  double[] XY1 = new double[2];
		  // C2 and C3
		  double[] XY2 = new double[2]; 
		  double[] XY3 = new double[2]; 
		  // is C4 in frame?
		  double[] XY4 = new double[2];
		  boolean c1here = getXY(canvas, SelraNor.getAzi(SelraNor.c1), SelraNor.getAlt(SelraNor.c1), XY1);
		  boolean c4here = getXY(canvas, SelraNor.getAzi(SelraNor.c4), SelraNor.getAlt(SelraNor.c4), XY4);

		  // The path is drawn if any of C1, mid or C4 falls in the frame.
		  if ( c1here || midhere || c4here) {
			  // C1
			  eclPath.addCircle((float)XY1[0], (float)XY1[1], r, Path.Direction.CW);
			  // C4
			  eclPath.addCircle((float)XY4[0], (float)XY4[1], r, Path.Direction.CW);
			  // total eclipse of sufficient duration: use C2 and C3 as control points
			  if (SelraNor.mid.magnitude >= 1. && SelraNor.getDuration() > 3.){
				  getXY(canvas, SelraNor.getAzi(SelraNor.c2), SelraNor.getAlt(SelraNor.c2), XY2);
				  getXY(canvas, SelraNor.getAzi(SelraNor.c3), SelraNor.getAlt(SelraNor.c3), XY3);
				  eclPath.addCircle((float)XY2[0], (float)XY2[1], r, Path.Direction.CW);
			  } else {
				  // take middle as control point
				  XY2 = XYm;
				  // Both control points share the mid array; it is only read afterwards.
				  XY3 = XYm;
			  }
			  // Without a total phase this circle marks the mid point.
			  eclPath.addCircle((float)XY3[0], (float)XY3[1], r, Path.Direction.CW);

			  // cubic Bezier path from C1 to C4
			  eclPath.moveTo((float)XY1[0],(float)XY1[1]);
			  eclPath.cubicTo((float)XY2[0], (float)XY2[1], (float)(XY3[0]), (float)XY3[1], (float)XY4[0],(float)XY4[1]);
			  canvas.drawPath(eclPath, paint);

			  // now draw C1 left/right of capsule depending on direction
			  paint.setStyle(Paint.Style.FILL_AND_STROKE);
			  paint.setStrokeWidth(1.0f);
			  // Labels go on the outer side of each end: if C1 lies right of C4, C1 text goes
			  // right and C4 text left.
			  if (XY1[0]>XY4[0]){
				  paint.setTextAlign(Paint.Align.LEFT);	
				  // Half the text size lowers the baseline so the text roughly centers on the
				  // circle.
				  canvas.drawText(C1_TXT, (float)(XY1[0]+r), (float)(XY1[1]+paint.getTextSize()/2), paint);
				  paint.setTextAlign(Paint.Align.RIGHT);	
				  canvas.drawText(C4_TXT, (float)(XY4[0]-r), (float)(XY4[1]+paint.getTextSize()/2), paint);
			  } else {
				  paint.setTextAlign(Paint.Align.RIGHT);	
				  canvas.drawText(C1_TXT, (float)(XY1[0]-r), (float)(XY1[1]+paint.getTextSize()/2), paint);
				  paint.setTextAlign(Paint.Align.LEFT);	
				  canvas.drawText(C4_TXT, (float)(XY4[0]+r), (float)(XY4[1]+paint.getTextSize()/2), paint);
			  }
		  }
	  } else if (midhere){
		  // only the mid point of the eclipse
		  eclPath.addCircle((float)XYm[0], (float)XYm[1], r, Path.Direction.CW);
		  canvas.drawPath(eclPath, paint);			  
	  }
  };
  
	// add additional menu entries
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){

	    // Clearing first keeps items from being added again on each prepare.
	    menu.clear();		    
	    menu.add(0, Menu_Settings, 0, getString(R.string.Settings));
	    menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_preferences);
	    menu.add(0, Menu_CalibPortrait, 0, getString(R.string.Calib));
	    menu.getItem(menu.size()-1).setIcon(android.R.drawable.arrow_up_float);

	    return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void drawRectExtension(Canvas canvas, Paint paint) {
	    // text placement
		canvas.drawText(EclipseService.geoLocation.getNameAndCountry(), 
			            cenX, yt-paint.getTextSize(), paint);		
	}

	@Override
	public void drawInclinedExtension(Canvas canvas, Paint paint) {
  }

}
