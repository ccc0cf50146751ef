/*
 * Shows a text report of a solar eclipse as seen from the observer's place, built from static
 * state held in SelraNor, EclipseService, EFlight, GlobalCalc and EclipseApp. onCreate fills the
 * header view with date, eclipse type, position and time zone, then fills the output view with
 * contact times, rise and set, and magnitude data, and optionally adds global events and a
 * magnitude table. dispCircumstances must run before dispGlobalEvents because it sets ra_de, which
 * is read there. It also sets eventDescription, startMillis and endMillis, which the calendar menu
 * item reads later.
 */
package sylelor.forms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selranor.EFlight;
import com.selranor.SelraNor;
import com.selranor.EclipseUtils;
import com.selranor.GlobalCalc;
import com.selranor.TimeLocDep;
import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.TimeOps;
import com.mhuss.AstroLib.TimePair;
import com.sylelor.forms.R;

import sylelor.utils.AndroidCalendar;
import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.PlanetoidData;
import sylelor.utils.RiseSet;

public class Local_Circumstances extends Activity
{
    // Menu values
	private static final int Menu_Copy = Menu.FIRST+2;
	/**
	 * Item id added to the menu only when the package name does not contain "free".
	 */
	private static final int Menu_5MCSE = Menu.FIRST+3;
	private static final int Menu_AddCal = Menu.FIRST+4;
	
	/**
	 * Header and output views; output is appended to by every display method, so the order of
	 * calls decides the report layout.
	 */
	TextView header;
	TextView output;
	
	/**
	 * The format arrays below are indexed by EclipseApp.dmsMode, so their element order follows
	 * these three mode values.
	 */
	public static final int DMS_Mode = 0; // sexagesimal with hms, dms
	public static final int DM_Mode = 1; // sexagesimal with hm, dm
	public static final int D_Mode = 2; // decimal degrees
	
	// Output formats for coordinates (long, lat)
	public static final String[] COORD_FORM = new String[] { "dms1", "dm3", "d6"};
	/**
	 * Shorter coordinate formats, used for the position of greatest eclipse in dispGlobalEvents.
	 */
	public static final String[] COORD_FORMLP = new String[] { "dm0", "dm0", "d2"};

	/**
	 * Formats for right ascension (RA_Form) and declination (DE_Form), picked by the same mode
	 * index.
	 */
	public static final String[] RA_Form =  new String[] {"dm1", "dm1", "d3"};
    public static final String[] DE_Form =  new String[] {"dm0", "dm0", "d2"};	

	
	/**
	 * Set by calcRiseSet inside dispCircumstances; dispGlobalEvents reads it, so that method must
	 * not run first.
	 */
	private double[] ra_de;  // RA, dec of Sun at mid-eclipse

	static final int CEN_MIN = 5;
	
	/**
	 * Static flag checked once in onCreate; changes after the activity is created have no effect
	 * until it is created again.
	 */
	public static boolean showGlobalEvents = false;

	// outputs for showing events in calendar
	protected String eventDescription;
	/**
	 * Both default to mid-eclipse in UTC milliseconds and are replaced by the first or last
	 * contact time only when that contact is at least half a degree above the horizon.
	 */
	protected long startMillis;  //start of event in milliseconds
	protected long endMillis;
	
	/** Initializes UI and fills outputs with values */
	@Override
	public void onCreate(Bundle testBundle)
	{
		super.onCreate(testBundle);
	
		setContentView(R.layout.local_circumstances);


		header = (TextView) findViewById(R.id.header);
		output = (TextView) findViewById(R.id.output);

		dispHeader(header);
		// Must precede dispGlobalEvents, which prints ra_de filled here.
		dispCircumstances(); // Main local info

		if(showGlobalEvents && !getPackageName().contains("free"))
		{
			 dispGlobalEvents();
		}
		// The magnitude table needs an eclipse at this place (eclipseType > 0) and is skipped in
		// flight mode.
		if(EclipseApp.showMagTable && !EFlight.eFlightMode && !getPackageName().contains("free") && SelraNor.eclipseType > 0)
		{
			calcMagTimes();
		}

		// The AR button is hidden when there is no AR activity, the sensors are missing, or this
		// is the free package.
		if(getPackageName().contains("free")  || EclipseApp.arActivity == null || !ARActivity_Class.sensorsAvailable(this) ){  // not ARAvailable
			findViewById(R.id.ARClickLoc).setVisibility(View.GONE);
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		
		// Set up menu items
		menu.clear();
		// The menu is cleared and rebuilt on each call, so items never pile up; each setIcon
		// targets the item just added through menu.size()-1.
		menu.add(0, Menu_Copy, 0, getString(R.string.Menu_Copy));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_upload);
		if(!getPackageName().contains("free")){
			menu.add(0, Menu_5MCSE, 0, getString(R.string.Menu_5MCSE));
			menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_mapmode);
		}
		menu.add(0, Menu_AddCal, 0, getString(R.string.Menu_AddCal));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_my_calendar);
		
		return super.onPrepareOptionsMenu(menu);
	}
	

	/** Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Stays false for item ids not handled below, so the menu reports those as unhandled.
		boolean result = false;
		
		switch (item.getItemId()){
		
			case Menu_Copy:
				ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				// Copies header and body as one text, separated by a newline.
				cm.setText(header.getText()+"\n"+ output.getText()); 
				result = true;
				break;		

			case Menu_5MCSE:
				Intent browserIntent;
				// The link is built from the Julian date of greatest eclipse held in the elements.
				browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(EclipseUtils.make5MCSE(SelraNor.elements.jd_max)));
				startActivity(browserIntent);
				result = true;
				break;
			case Menu_AddCal:
				// Uses the description and times collected in dispCircumstances; the title is the
				// eclipse type text indexed by SelraNor.eclipseType.
				AndroidCalendar.addToCalendar(this,
						FormatterUtils.inCapital((String) getResources().getTextArray(R.array.eclipseTypeText2)[SelraNor.eclipseType]),
						FormatterUtils.inCapital(eventDescription),
						EclipseService.geoLocation.getName(),
						startMillis, endMillis,
						0,0,0
						);
				result = true;
				break;
		}
		
		return result;
	}
	
	
	/***** Output for Date, Location,.. *******************************************************************
	 * 
	 */
	protected void  dispHeader(TextView dataDisplay){
		Resources res = getResources();
		CharSequence[] daysArray = res.getTextArray(R.array.ShortDays);


		// Date
		int wd = DateTimeUtils.dayOfWeek(EclipseService.tdtTimes[0], EclipseService.timeZoneHrs);
		dataDisplay.setText(daysArray[wd]+", "+DateTimeUtils.YMDStrg(EclipseService.tdtTimes[0], EclipseService.timeZoneHrs));

		// Eclipse type
		dataDisplay.append("  "+makeETString());

		// EFlight location...
		if(EFlight.eFlightMode && !EFlight.manualTimes && EFlight.locMid != null &&  !(EFlight.locMid.getLatitude() <= -999.9)){
			dataDisplay.append("\n"+GeoUtils.makeCoordString(new GeoCoordinate(EFlight.locMid), COORD_FORM[EclipseApp.dmsMode]));
			dataDisplay.append(String.format(getString(R.string.Altitude), EFlight.locMid.getAltitude()));

		}

		else{ // user location
			dataDisplay.append("\n"+GeoUtils.makeLocString(EclipseService.geoLocation, COORD_FORM[EclipseApp.dmsMode], false));
			dataDisplay.append(String.format(getString(R.string.Altitude), EclipseService.geoLocation.getAlt()));

			// accuracy of user location
			if( EclipseService.geoLocation.getAccuracy()> 0.0)
				dataDisplay.append(String.format(getString(R.string.Accuracy), EclipseService.geoLocation.getAccuracy()));
		}

		// The offset is printed with sign and one decimal in a width of six, so 2 hours gives "
		// +2.0".
		dataDisplay.append(String.format(
				"\n"+getString(R.string.TimeZone).trim()+": "+getString(R.string.UTC)
				+"%+6.1f "+getString(R.string.shortHours)
				, EclipseService.timeZoneHrs));	

		// deltaUTC is held in days; 1440*60 turns it into seconds, so 0.0008 days prints as 69.12.
		dataDisplay.append(String.format(
				",  "+getString(R.string.deltaUTC)+" %.2f "+getString(R.string.shortSeconds)
				, EclipseService.deltaUTC*1440.0*60.0));       
	
	}

	/***** Output for Circumstance times  *********************************************************************
	 * 
	 *
	 */
	protected void dispCircumstances(){
		TimeLocDep cs=null; // current circumstance

		CharSequence[] header = getResources().getTextArray(R.array.eventTextLocal);
		output.setText(getString(R.string.Headline)+"\n");

		eventDescription = "";
		// TDT minus deltaUTC gives UTC before converting to milliseconds; both bounds start at
		// mid-eclipse.
		startMillis = endMillis= DateTimeUtils.julDat2Millis(EclipseService.tdtTimes[0]-EclipseService.deltaUTC);

		// Only replaced in the switch below, so in normal mode it is used only by the flight-mode
		// line further down.
		Location loc = EclipseService.geoLocation.location;

		// The reordering at the loop end makes i take the values 1, 2, 0, 3, 4: after 2 it is set
		// to -1 and incremented to 0, after 0 it is set to 2 and incremented to 3.
		for(int i=1; i<=4;i++){

			switch (i)
			{
			case 0:
				cs = SelraNor.mid;
				loc = EFlight.locMid;
				break;
			case 1:
				cs = SelraNor.c1;
				loc = EFlight.locC1;
				break;
			case 2:
				cs = SelraNor.c2;
				loc = EFlight.locC2;
				break;
			case 3:
				cs = SelraNor.c3;
				loc = EFlight.locC3;
				break;
			case 4:
				cs = SelraNor.c4;
				loc = EFlight.locC4;
				break;
			}
			
			// In flight mode the flight circumstance for the same index replaces the one picked
			// above.
			if(EFlight.eFlightMode) cs = EFlight.tld[i]; 
			
			// Stays invalid when no circumstance exists, and that row is then printed without a
			// time.
			double tdtTime = GlobalCalc.INVALID_JD;
			if(cs != null) tdtTime = SelraNor.getJulTDT(cs);

			output.append(header[i]);
	
			// Typical output
			if(((i != 2 && i != 3 && !(SelraNor.mid.magnitude < 0.0)) || EclipseService.tdtTimes[i] != EclipseUtils.INVALID_JD) && cs != null) {
				// -0.008726646259971648 rad is -0.5 degrees; a contact below that altitude is
				// wrapped in parentheses.
				if(cs != null && SelraNor.getAlt(cs) < -0.008726646259971648)
					output.append("(");
				else 
					output.append(" ");
				output.append(DateTimeUtils.HMSZeitStrg(tdtTime-EclipseService.deltaUTC,EclipseService.timeZoneHrs, 1)+" ");
				// Altitudes under 10 degrees keep one decimal, so 4.25 prints as " 4.3°" and 25.4
				// as "  25°".
				if(cs != null && Math.abs(SelraNor.getAlt(cs)*180.0/Math.PI)< 10.0)
					output.append(String.format("%4.1f\u00B0",SelraNor.getAlt(cs)*180.0/Math.PI));
				else	
					output.append(String.format("%4.0f\u00B0",SelraNor.getAlt(cs)*180.0/Math.PI));	

				output.append(String.format("%4.0f\u00B0",AstroUtils.longAngle(SelraNor.getAzi(cs))*180.0/Math.PI));	
				// Below the horizon the row ends here, without P and V angles and without touching
				// the calendar fields.
				if(SelraNor.getAlt(cs) < -0.008726646259971648)
					output.append(")");
				else {
					output.append(" ");

					// P and V angles
					output.append(String.format("%3.0f\u00B0",AstroUtils.longAngle(SelraNor.getP(cs))*180.0/Math.PI));
					output.append(String.format(" %4.1f",SelraNor.getV(cs)));

					// Only visible first and fourth contacts move the calendar start and end away
					// from mid-eclipse.
					if(i==1) startMillis= DateTimeUtils.julDat2Millis(EclipseService.tdtTimes[1]-EclipseService.deltaUTC);
					if(i==4) endMillis = DateTimeUtils.julDat2Millis(EclipseService.tdtTimes[4]-EclipseService.deltaUTC);

					// i > 0 leaves mid-eclipse out of the calendar description.
					if(i>0) eventDescription+=header[i]+"  "+
					DateTimeUtils.HMSZeitStrg(tdtTime-EclipseService.deltaUTC,EclipseService.timeZoneHrs, 0)+"\n";

				}
			}
			// no time for this contact
			else {
				output.append(" --:--:--.- ");
			}
			
			output.append("\n");

			// Each contact row is followed by the flight position at that contact when the times
			// were computed.
			if(EFlight.eFlightMode && !EFlight.manualTimes && cs != null) {				
				String s = "    "+getString(R.string.at)+": "+GeoUtils.makeCoordString(new GeoCoordinate(loc), COORD_FORM[EclipseApp.dmsMode]);
				output.append(s+"\n");
			}

			//next one: order is c1, c2, mid, c3, c4
			if (i==0)
				i = 2;
			else if (i==2)
				i = -1;
		}

		//Zeiten Rise, set, culmination
		double[] rsc = new double[3];  //hrs
		ra_de = new double[2];
		double[] azimut = new double[3];
		// Fills rise, set and culmination times, the Sun's RA and dec, and azimuths.
		calcRiseSet(rsc, ra_de, azimut);

		if(!EFlight.eFlightMode){
			// An azimuth of -900 or below marks it as missing, and the shorter text without
			// azimuths is used; indices 0, 2, 1 print rise, culmination, set.
			if(azimut[0]>-900.0) {
				output.append(String.format(getString(R.string.RiseCulmSetAz),TimeOps.formatTime(rsc[0]),azimut[0]*180.0/Math.PI,TimeOps.formatTime(rsc[2]),TimeOps.formatTime(rsc[1]),azimut[1]*180.0/Math.PI));
				Log.d(EclipseService.TAG, "RA: "+AstroUtils.HMSStrg(AstroUtils.longAngle(ra_de[0]), RA_Form[EclipseApp.dmsMode])
						+"   "+AstroUtils.HMSStrg(AstroUtils.longAngle(SelraNor.elements.getRaRad(SelraNor.elements.jd_max)), RA_Form[EclipseApp.dmsMode]));
			}
			else
				output.append(String.format(getString(R.string.RiseCulmSet),TimeOps.formatTime(rsc[0]),TimeOps.formatTime(rsc[2]),TimeOps.formatTime(rsc[1])));
		}

		// Duration is shown only when an eclipse happens at this place.
		if(SelraNor.eclipseType>0)
			output.append(String.format(getString(R.string.Duration),makeDurString()));

		//NORMAL MODE
		if(!EFlight.eFlightMode){
			output.append(String.format(getString(R.string.Magnitude), SelraNor.getMagnitude()));
			// The diameter percentage is added only for a non-negative magnitude.
			if(SelraNor.getMagnitude() >= 0.0)
				output.append(" "+String.format(getString(R.string.MagDiam), SelraNor.getMagnitude()*100.0));
			// riseSetType 3 names sunrise and any higher value sunset for the largest visible
			// magnitude.
			if(SelraNor.riseSetType >= 3)
				output.append(String.format(getString(R.string.maxVisible), SelraNor.riseSetType == 3 ? getString(R.string.sunrise): getString(R.string.sunset), EclipseService.maxVisibleMag*100.0));
			output.append(String.format(getString(R.string.Coverage), SelraNor.getCoverage()));
			output.append(String.format(getString(R.string.SizeRatio), SelraNor.getRatio()));
			// Depth is printed only above -100.
			if(SelraNor.getDepth() > -100.0)
				output.append(String.format(getString(R.string.Depth), SelraNor.getDepth()));

			//calc distance to center line
			if(EclipseService.distM_bearingDegCL[0] < 0.0)
				EclipseService.distanceToCenterline();
			if(EclipseService.distM_bearingDegCL[0] >= 0.0)
				output.append(String.format(getString(R.string.distCL_LCs), EclipseService.distM_bearingDegCL[0]/1000.0*EclipseApp.distFactor, EclipseApp.distUnit));

			// Shadow band directions come from the second and third contacts and are shown only
			// for eclipseType 3.
			if( SelraNor.eclipseType == 3) {
				output.append(String.format(getString(R.string.ShadowBands),AstroUtils.DMSStrg(EclipseUtils.calcShadowBand(SelraNor.c2),"d0"),AstroUtils.DMSStrg(EclipseUtils.calcShadowBand(SelraNor.c3),"d0")));
			}
		}
		// EFlight Mode
		else
		{
			// With manual flight times none of the magnitude data is printed; otherwise it uses
			// the mid circumstance tld[0].
			if(!EFlight.manualTimes){
				output.append(String.format(getString(R.string.Magnitude), SelraNor.getMagnitude(EFlight.tld[0])));
				if(SelraNor.getMagnitude(EFlight.tld[0]) >= 0.0) output.append(" "+String.format(getString(R.string.MagDiam), SelraNor.getMagnitude(EFlight.tld[0])*100.0));
				if(SelraNor.riseSetType >= 3)
					output.append(String.format(getString(R.string.maxVisible), SelraNor.riseSetType == 3 ? getString(R.string.sunrise): getString(R.string.sunset), EclipseService.maxVisibleMag*100.0));
				output.append(String.format(getString(R.string.Coverage), SelraNor.getCoverage(EFlight.tld[0])));
				output.append(String.format(getString(R.string.SizeRatio), SelraNor.getRatio(EFlight.tld[0])));
				if(SelraNor.getDepth(EFlight.tld[0]) > -100.0) output.append(String.format(getString(R.string.Depth), SelraNor.getDepth(EFlight.tld[0])));

			    if( SelraNor.eclipseType == 3) {
					output.append(String.format(getString(R.string.ShadowBands),AstroUtils.DMSStrg(EclipseUtils.calcShadowBand(EFlight.tld[2]),"d0"),AstroUtils.DMSStrg(EclipseUtils.calcShadowBand(EFlight.tld[3]),"d0")));
				}

			}
		}	

		// Ends the calendar text with the time zone, also when no contact added a line.
		eventDescription+="("+DateTimeUtils.UTCZeitZoneStrg(EclipseService.timeZoneHrs)+")";
	}

	
	/**************************************************************************************
	 * 
	 */
	protected void dispGlobalEvents(){
		
		String out="";
		
		output.append("\n\n\n"+getString(R.string.GlobalEvents));
		// The "noncentral" prefix is used only for types above 1 that are not central.
		if(GlobalCalc.globalType > 1 && !GlobalCalc.globalIsCentral)
			out = getString(R.string.noncentral)+" ";

		CharSequence[] eclipseTypeText = getResources().getTextArray(R.array.eclipseTypeText2);
		out+=eclipseTypeText[GlobalCalc.globalType];
		// Type 1 adds the partial fraction as a percentage, so 0.63 gives " 63%".
		if( GlobalCalc.globalType== 1)
			out+=String.format(" %.0f%%", GlobalCalc.globalPartial*100.0);
		//make first letter upper-case in output
		out=out.substring(0, 1).toUpperCase()+out.substring(1);
		output.append(out);

		// Greatest eclipse is searched only when not yet known; if the search still yields no
		// valid time, the whole block is skipped.
		if(GlobalCalc.maxTDT <= GlobalCalc.INVALID_JD) GlobalCalc.iterateGreatestEclipse();
		if(GlobalCalc.maxTDT > GlobalCalc.INVALID_JD){
			output.append("\n"+getString(R.string.maxEclipse)+": "+DateTimeUtils.zeitStrg(GlobalCalc.maxTDT-EclipseService.deltaUTC,EclipseService.timeZoneHrs).replace(" - ","-")+"\n");

			//duration

			if(GlobalCalc.maxLatLonTDur[3] > 0.0)
				output.append(getString(R.string.duration).replace(", ", "")+makeDurString(GlobalCalc.maxLatLonTDur[3]));
			// The position is shown only when its latitude is valid, with " | " as separator only
			// when a duration was printed before it.
			if(GlobalCalc.maxLatLonTDur[0] > GlobalCalc.INVALID_ANG){
				if(GlobalCalc.maxLatLonTDur[3] > 0.0) output.append(" | ");
				
				output.append(AstroUtils.DMSStrg(GlobalCalc.maxLatLonTDur[0], COORD_FORMLP[EclipseApp.dmsMode])
						+", "+AstroUtils.DMSStrg(GlobalCalc.maxLatLonTDur[1], COORD_FORMLP[EclipseApp.dmsMode]));
			}
		}

		output.append("\n"+getString(R.string.P1)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.p1TDT-EclipseService.deltaUTC,EclipseService.timeZoneHrs));
		// Umbral contacts U1 and U4 exist only for types above 1.
		if(GlobalCalc.globalType > 1)
			output.append("\n"+getString(R.string.U1)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.u1TDT-EclipseService.deltaUTC,EclipseService.timeZoneHrs));
		if(GlobalCalc.globalType > 1)
			output.append("\n"+getString(R.string.U4)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.u4TDT-EclipseService.deltaUTC,EclipseService.timeZoneHrs));
		output.append("\n"+getString(R.string.P4)+": "+ DateTimeUtils.HMSZeitStrg(GlobalCalc.p4TDT-EclipseService.deltaUTC,EclipseService.timeZoneHrs));

		output.append("\n\n"+getString(R.string.Saros)+" "+EclipseUtils.solarSaros(EclipseService.tdtTimes[0]));
		output.append(String.format( getString(R.string.gamma),SelraNor.elements.getMinGamma() ));
		// Reads ra_de as set by dispCircumstances.
		output.append(String.format(getString(R.string.RaDe), 
				AstroUtils.HMSStrg(AstroUtils.longAngle(ra_de[0]), RA_Form[EclipseApp.dmsMode]),
				AstroUtils.DMSStrg(ra_de[1], DE_Form[EclipseApp.dmsMode])
		));
		output.append("\n");
		

	}

	//**************************** Helper Methods ******************************************************

	/***
	 * 
	 * @return eclipse type string
	 */
	public String makeETString(){
		int e;

		CharSequence[] eclipseTypeText = getResources().getTextArray(R.array.eclipseTypeText2);
		// A type of 0 falls back to the type stored at mid-eclipse.
		e = SelraNor.eclipseType;
		if( SelraNor.eclipseType==0)e= SelraNor.mid.eclipseType;
		return (String) eclipseTypeText[e];	
	}	


	/** Make duration string for c1-c4 if total/annular
	 * 
	 * @return duration string
	 */
	public String makeDurString() {

		// Passes 2 for every type except 1, which passes 1.
		return EclipseApp.makeDurString(SelraNor.eclipseType != 1 ? 2:1, getString(R.string.durStrg));
	}
	
	/**
	 * 
	 * @param durMinutes duration in minutes
	 * @return duration string, empty if not between 0 and 4 hours
	 */
	public String makeDurString(double durMinutes){
		
		String sMinSec, durStrg;
		// Minutes are turned into seconds; for 3.5 minutes dur is 210 and MSDurStrg gets 3.5.
		double dur = durMinutes*60.0;
		
		// An hour or more is formatted through a fraction of a day (dur/86400).
		if (dur >= 60.0*60.0){
			durStrg = DateTimeUtils.HMSDurStrg(dur/86400.0, false);
		}
		else {
			sMinSec = DateTimeUtils.MSDurStrg(dur/60.0, false, 1);
			durStrg = sMinSec;
		}
	
		// Gives an empty string unless the duration is above zero and under 4 hours.
		return Math.abs(dur)<240.0*60.0 && dur>0.0 ? getString(R.string.durStrg)+" "+durStrg: "";
	}
	
	// xx%:   time at c1 side,   time at c4 side
	
	private void calcMagLine(double mag){
		double jd;
		String s1, s2;
		TimeLocDep cc = new TimeLocDep();
		
		// Magnitudes above the mid-eclipse magnitude are never reached, so no line is written.
		if(mag <= SelraNor.mid.magnitude){
			jd = SelraNor.getJulTDT(SelraNor.c1);
			// Searches from first-contact time for the moment of the given magnitude on the rising
			// side; cc receives that circumstance and is reused for the fourth-contact side.
			jd = EclipseUtils.iterateCsToMag(jd, mag, cc);
			if(SelraNor.getAlt(cc)> -0.008726646259971648)
				s1 = DateTimeUtils.HMSZeitStrg(jd-EclipseService.deltaUTC,EclipseService.timeZoneHrs);
			else s1 = "--:--:--";
			jd = SelraNor.getJulTDT(SelraNor.c4);
			jd = EclipseUtils.iterateCsToMag(jd, mag, cc);
			// The same half-degree horizon limit as in the contact table; below it the time shows
			// as dashes.
			if(SelraNor.getAlt(cc)> -0.008726646259971648)
				s2 = DateTimeUtils.HMSZeitStrg(jd-EclipseService.deltaUTC,EclipseService.timeZoneHrs);
			else s2 = "--:--:--";
			// The magnitude prints as a whole percent, so 0.5 gives "50%:".
			output.append(String.format("\n%2.0f%%:   %1s,   %1s",100.0*mag,s1,s2));
		}
	}

	/*** Calculates rise, culmination, settimes local circumstances 
	 * Works with one day point offset for rising <zeit< culmimation <zeit< setting
	 * by calling astromath
	 * 
	 * @param rsc
	 */
	public static void calcRiseSet(double[] rsc, double[] ra_de, double[] azimut){	

		// The time zone is rounded to whole hours for ObsInfo, so 5.5 becomes 6.
		ObsInfo obsInfo= new ObsInfo(new Latitude(EclipseService.geoLocation.getLat()), 
				new Longitude(EclipseService.geoLocation.getLon()), 
				(int)Math.round(EclipseService.timeZoneHrs));
		PlanetoidData pd = new PlanetoidData(0, EclipseService.tdtTimes[0], obsInfo);
		// If the data is not initialised the stack trace is printed and ra_de keeps its previous
		// values.
		try {
			ra_de[0]=pd.getRightAscension();
			ra_de[1]=pd.getDeclination();
		} catch (NoInitException e1) {
			e1.printStackTrace();
		}
		
		TimePair tRCS ;

		// local midnight of the eclipse day as julian date
		double jdOffset = Math.floor(EclipseService.tdtTimes[0]-0.5+EclipseService.timeZoneHrs/24.0-EclipseService.deltaUTC)+0.5-EclipseService.timeZoneHrs/24.0;
		tRCS = RiseSet.getTimesExtended(0, jdOffset, obsInfo, pd, azimut);
		// Slot a is stored as rise, b as set and c as culmination.
		rsc[0] = tRCS.a;	rsc[1] = tRCS.b; rsc[2] = tRCS.c;
		
	}
		
	/*
	 * Functions for magnitude line times
	 * 
	 * MagTab: mag  c1     c4     maxEcl
	 *                time, asunza
	 */	
	void calcMagTimes()
	{
		double jd;
		TimeLocDep cs = null; // Circumstance 

		output.append(getString(R.string.MagTable));
		// Steps of 0.10 stop below both the mid-eclipse magnitude and 0.99; because floating steps
		// accumulate error, the checks below compare within 0.001.
		for(double mag = 0.10; mag < SelraNor.mid.magnitude && mag < 0.99; mag += 0.10)
		{
			calcMagLine (mag);
			// Extra lines at 1/3, 2/3, 3/4 and 19/20 follow the 0.3, 0.6, 0.7 and 0.9 steps, but
			// only if the loop gets that far.
			if(Math.abs(mag-0.30) < .001) calcMagLine(0.333333);
			if(Math.abs(mag-0.60) < .001) calcMagLine(0.666667);
			if(Math.abs(mag-0.70) < .001) calcMagLine(3./4.);
			if(Math.abs(mag-0.90) < .001) calcMagLine(19./20.);
		}

		// Table around mid-eclipse
		output.append(getString(R.string.MidTable));
		// Eleven rows from five minutes before to five after mid-eclipse; 1/1440 of a day is one
		// minute.
		for (int tt=-5;tt<=5;tt++){
			jd = EclipseService.tdtTimes[0] + tt/1440.0;
			cs = EclipseUtils.calcCircumstance(jd);
			output.append(String.format(getString(R.string.MagTabItem),
					tt, DateTimeUtils.HMSZeitStrg(jd-EclipseService.deltaUTC,EclipseService.timeZoneHrs), cs.magnitude*100.0,SelraNor.getCoverage(cs)));
		}
	}





	/** Handles button clicks. */
	public void BtnClick(View v){

		//Handle button click
		if (v.getId() == R.id.BackBtn){	    
			// The back button closes this screen.
			finish();
		} else if (v.getId() == R.id.ARClickLoc && EclipseApp.arActivity != null){
			startActivity(EclipseApp.arActivity);		 
		}
	}


}
