package com.selranor;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.util.Locale;

import sylelor.forms.EclipseService;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.RiseSet;
import sylelor.utils.SystemUtils;

public class EFlight {

    public static String TAG = "EclipseDroid";

    public static boolean eFlightMode = false;

    public static boolean manualTimes = false;
    public static boolean forceTotRun = false;

    public static int eclipseType = 99;

    public static Location loc1 = new Location("void"); //start, C1 search
    public static Location loc2 = new Location("void");  //C2 point
    public static Location loc3 = new Location("void");  //C3 point
    public static Location loc4 = new Location("void");   //end , C4 search

    public static int locEclipseNumber = -1;              //equals to constant in eclipseservice: eclipseNumber
    public static int calculatedEclipseNumber = -1;

    public static long midToEndMillis = 1000l * 3600l / 10l;  //6 minutes

    public static Location locC1, locC2, locMid, locC3, locC4;

    public static TimeLocDep[] tld = new TimeLocDep[5]; //[1] = c1

    public static double[] tdtTimesC1 = new double[8];
    public static double[] tdtTimesC2 = new double[8];
    public static double[] tdtTimesMid = new double[8];
    public static double[] tdtTimesC3 = new double[8];
    public static double[] tdtTimesC4 = new double[8];
    public static double[] tdtTimesAct = new double[8];

    public static double maxVisibleMag;

    public static boolean metricUnits = true;

    /**
     * 3.6 turns m/s into km/h and 1.944 turns m/s into knots; FEET_M is feet per metre.
     */
    public static final Double SPEED_M_S = 3.6, //Meter per sec.
        SPEED_KT = 1.944012441679627, //knots
        FEET_M = 3.28084, //1m = ? feet
        NM_M = 0.0005393743257820927; //NM per m
    public static double
        speedFactor = SPEED_M_S,
        altFactor = 1.0,
        distFactor = 0.001;

    /**
     * Indexes into the times arrays and tld; slots 5-7 of times hold rise, culmination and set.
     */
    public static final int MID = 0, C1 = 1, C2 = 2, C3 = 3, C4 = 4;


public static void calc_eFlight (Location loc, double[] times, int eclipseNumber, boolean updateDeltaT){
    //this method calculates all values
    Log.d(TAG, "     calc_eFlight, update DeltaT: "+ updateDeltaT);

    // Latitude -999.9 is an out-of-range marker until an iteration fills the point.
    locC1 = new Location (loc2); locC1.setLatitude(-999.9);
    locC2 = new Location (loc2); locC2.setLatitude(-999.9);
    locMid = new Location (loc2); locMid.setLatitude(-999.9);
    locC3 = new Location (loc2); locC3.setLatitude(-999.9);
    locC4 = new Location (loc2); locC4.setLatitude(-999.9);

    SelraNor.setObsvconst(locC2.getLatitude(), locC2.getLongitude(), locC2.getAltitude(), 0.0, eclipseNumber);
    SelraNor.getAll();

    // ΔT values are kept in days in EclipseService and in seconds in the elements; 86400 s per day
    // converts them. Overwriting the elements keeps all later getAll calls on the service's ΔT.
    if (updateDeltaT) {
        EclipseService.deltaT = SelraNor.elements.getDeltaTDays();
        EclipseService.deltaUTC = SelraNor.elements.getDeltaUTCDays();
    } else {
        SelraNor.elements.delta_T = EclipseService.deltaT * 3600 * 24;
        SelraNor.elements.delta_UTC = EclipseService.deltaUTC * 3600 * 24;
    }

    if (SelraNor.eclipseType > 1)
        Log.d(TAG, String.format(Locale.US,"Location: %+8.5f° %+8.5f° %.0fm C2 %s, Mid %s, C3 %s",
            locC2.getLatitude(), locC2.getLongitude(), SelraNor.obsvconst.alt_m,
            DateTimeUtils.HMSZeitStrg(SelraNor.getJulTDT(SelraNor.c2) - EclipseService.deltaUTC, 0.0),
            DateTimeUtils.HMSZeitStrg(SelraNor.getJulTDT(SelraNor.mid) - EclipseService.deltaUTC, 0.0),
            DateTimeUtils.HMSZeitStrg(SelraNor.getJulTDT(SelraNor.c3) - EclipseService.deltaUTC, 0.0) ));

    //running eclipse to get global C1,C4 events, if needed
    GlobalCalc.calcGlobalEvents();

    if (manualTimes) {  //manual, max. eclipse time, show only this time

        // Type 3 is forced only for strictly increasing C1 < C2 < C3 < C4; otherwise the type from
        // getAll stays.
        if ((times[C1]<times[C2]) && (times[C2]<times[C3]) && (times[C3]<times[C4]))
            SelraNor.eclipseType = 3;
        Log.d(TAG, String.format(Locale.US,"calc_eFlight, Manual Times: C1 %s C2 %s, Mid %s, C3 %s",
            DateTimeUtils.HMSZeitStrg(times[C1] - EclipseService.deltaUTC, 0.0),
            DateTimeUtils.HMSZeitStrg(times[C2] - EclipseService.deltaUTC, 0.0),
            DateTimeUtils.HMSZeitStrg(times[MID] - EclipseService.deltaUTC, 0.0),
                DateTimeUtils.HMSZeitStrg(times[C3] - EclipseService.deltaUTC, 0.0)));

    } else {

        Location locToUse;
        // The GPS fix is used for C1 only inside the loc1-loc2 window, when not forced and GPS is
        // enabled; otherwise the planned start loc1.
        if ((loc.getTime() >= loc1.getTime()) &&  (loc.getTime() < loc2.getTime()) &&
            !forceTotRun && EclipseService.useGPSPosition)
            locToUse = new Location (loc); else
            locToUse = new Location (loc1);

        // A failed contact is marked by provider "void", time -999999999.0 and a null tld entry.
        if (iterateContact(locToUse, locC1, C1, tdtTimesC1, eclipseNumber))
            { maxVisibleMag = SelraNor.getMagnitude();
                tld[C1] = SelraNor.c1;} //Time Location Distance
                else {locC1 = new Location ("void"); tdtTimesC1[C1] = EclipseUtils.INVALID_JD; tld[C1] = null;}

        //before reaching loc2, C2, Mid, C3 are iterated from point loc2;
        // after passing it or when forced, the GPS position is used

        if ((!forceTotRun && (loc.getTime() < loc2.getTime())) || !EclipseService.useGPSPosition)
            locToUse = new Location (loc2);
            else locToUse = new Location (loc);

        if (iterateTotalityRun(locToUse, eclipseNumber) && loc3.getSpeed() > 0) {
            //correct time to C4 spot loc4 from the C3 spot loc3
            loc3.setBearing(loc3.bearingTo(loc4));
            // Time from loc3 to loc4 at loc3's speed, e.g. 30 km at 250 m/s is 120 s, so loc4 is
            // set 120000 ms after loc3.
            long diffMillis = (long) (loc3.distanceTo(loc4) / loc3.getSpeed() * 1000.0);
            loc4.setTime(loc3.getTime() + diffMillis);
        }

        if (((forceTotRun && (loc.getTime() < loc3.getTime() + 60000)) || !EclipseService.useGPSPosition))
                locToUse = new Location (loc3); else
                locToUse = new Location (loc);


        if (iterateContact(locToUse, locC4, C4, tdtTimesC4, eclipseNumber))
                        { tld[C4] = SelraNor.c4;
                          if (SelraNor.getMagnitude() > maxVisibleMag)
                          maxVisibleMag = SelraNor.getMagnitude();}
                        else {locC4 = new Location ("void"); tdtTimesC4[C4] = EclipseUtils.INVALID_JD; tld[C4] = null;}


    //set eFlight eclipse points from iteration
        times[MID] = tdtTimesMid[0];
        times[C1] = tdtTimesC1[C1];
        times[C2] = tdtTimesC2[C2];
        times[C3] = tdtTimesC3[C3];
        times[C4] = tdtTimesC4[C4];

    //all C times for actual / current GPS position
        SelraNor.setObsvconst(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), 0.0, eclipseNumber);
        SelraNor.getAll();
        EclipseUtils.copyAllTimes(tdtTimesAct);

        // Restores the type saved by iterateTotalityRun over the one from the current-position
        // calculation.
        SelraNor.eclipseType = eclipseType;

    } //else

    // setting rise time, culmination, sun set

    double[] rsc = new double[3];
    // times are TDT Julian days; ΔT is removed for the rise/set call and added back so times[5..7]
    // share that scale.
    RiseSet.sunRiseSetCulm(times[MID] - EclipseService.deltaT, EclipseService.timeZoneHrs, EclipseService.geoLocation, rsc);
    // all values in list times are in 'delta time'
    times[5] = rsc[0] + EclipseService.deltaT;
    times[6] = rsc[1] + EclipseService.deltaT;
    times[7] = rsc[2] + EclipseService.deltaT;

    // -1 makes EclipseService recompute distance and bearing.
    EclipseService.distM_bearingDegCL[0] = -1;  //flag EclipseService: recalculate
    // Set last, so it only marks a completed calculation.
    calculatedEclipseNumber = eclipseNumber;  //mark EFlight running with this eclipse number

    } //calc_eFlight


//updates C1..C4 and Mid depending on the current time
public static void update_eFlight (Location loc, double[] times, int eclipseNumber) {

    Log.d(TAG, "** update_eFlight  EclNr "+eclipseNumber+",  forceTotRun "+forceTotRun);

    //run only from C1 on and use the same GPS/simulated data set as the iterations

    if ((loc.getTime() < loc1.getTime()) && !forceTotRun) return;

    if ((loc.getTime() >= loc1.getTime()) && (loc.getTime() < loc2.getTime())) {
        Log.d(TAG,"** update_eFlight: C1 has to be iterated");
        if (iterateContact(loc, locC1, C1, tdtTimesC1, eclipseNumber)) {
            times[C1] = tdtTimesC1[C1]; tld[C1] = SelraNor.c1;
        } else {locC1 = new Location ("void"); tdtTimesC1[C1] = EclipseUtils.INVALID_JD; tld[C1] = null;}
    }

    // && binds tighter than ||, so a forced run iterates C2-C3 at any time.
    if ((loc.getTime() >= loc2.getTime()) && (loc.getTime() < loc3.getTime()) || forceTotRun) {
        Log.d(TAG,"** update_eFlight: C2-c3 have to be iterated");
        if ( iterateTotalityRun(loc, eclipseNumber)) {
            times[MID] = tdtTimesMid[0];
            times[C2] = tdtTimesC2[C2];
            times[C3] = tdtTimesC3[C3];
            }

    }

    // The window ends at the iterated C4 time; a void locC4 has time 0, which closes the window
    // unless forced.
    if ((loc.getTime() >= loc3.getTime()) && (loc.getTime() < locC4.getTime()) || forceTotRun) {
        Log.d(TAG,"** update_eFlight: C4 has to be iterated");
        if (iterateContact(loc, locC4, C4, tdtTimesC4, eclipseNumber)) {
            tld[C4] = SelraNor.c4; times[C4] = tdtTimesC4[C4];
            { if (SelraNor.getMagnitude() > maxVisibleMag) maxVisibleMag = SelraNor.getMagnitude();}
        }else {locC4 = new Location ("void"); tdtTimesC4[C4] = EclipseUtils.INVALID_JD; tld[C4] = null;}
    }

}


public static Location locationSimulator (double simulationOffset) {
//nearly constant speed is assumed

    Location loc = new Location(loc1);

    // simulationOffset is in days, e.g. 0.5 adds 43200000 ms to now.
    long currentTime = (long) (System.currentTimeMillis() + simulationOffset * 1000.0 * 3600 * 24); //play time from now

    loc.setTime(currentTime); //set time and pos of actual slider position


    //keep speed and alt of respective start point, adapt lat, lon and bearing according time progression
    if ((currentTime < loc1.getTime()) || (currentTime >= loc4.getTime()))  //not before start and after end
        loc.setSpeed(0.f);

    else if (currentTime < loc2.getTime())
        { GeoUtils.distBear2Latlon(loc1, loc1.getSpeed() *//m/s
        (currentTime - loc1.getTime()) / 1e6, //km
            loc1.getBearing(), //°
            loc);
        // Each leg dead-reckons from its start point with that point's speed and bearing, then
        // points the bearing at the next point.
        loc.setBearing(loc.bearingTo(loc2));
    } else if (currentTime < loc3.getTime())
        { GeoUtils.distBear2Latlon(loc2, loc2.getSpeed() *//m/s
            (currentTime - loc2.getTime()) / 1e6, //km
            loc2.getBearing(), //°
            loc);
        loc.setBearing(loc.bearingTo(loc3));
    } else if (currentTime < loc4.getTime()) {
        GeoUtils.distBear2Latlon(loc3, loc3.getSpeed() *//m/s
                    (currentTime - loc3.getTime()) / 1e6, //km
            loc3.getBearing(), //°
            loc);
        loc.setBearing(loc.bearingTo(loc4));  //set to be on line C3 - C4
    }

    return loc;
} //locationSimulator


public static boolean iterateTotalityRun (Location loc, int eclipseNumber) {
//iterates C2, Mid and C3 from the given point; loc3 is derived from the Mid result

    //first, get C2
    boolean retVal = true;
    if (iterateContact(loc, locC2, C2, tdtTimesC2, eclipseNumber)) //iterate to c2
        tld[C2] = SelraNor.c2; else
        {locC2 = new Location ("void"); tdtTimesC2[C2] = EclipseUtils.INVALID_JD;  tld[C2] = null; retVal=false;}

    //get the Mid, distance
    if (iterateContact(loc, locMid, MID, tdtTimesMid, eclipseNumber)) { //iterate to mid point
        maxVisibleMag = SelraNor.getMagnitude();

        //get the proportional mid-end duration and compute the end time
        long midEndDurationInMillis = locMid.getTime() + midToEndMillis - loc.getTime(); //diff from now to end

        // eclipseType here still holds the value from the previous run; it is refreshed only after
        // Mid.
        if (eclipseType <= 1)
            //if partial, take the standard duration for mid-to-end
            midEndDurationInMillis += midToEndMillis;

        // loc3 is replaced by a dead-reckoned point on loc's course, so its saved position is
        // overwritten on every totality run.
        loc3 = new Location(loc);
        //calculate C3 assuming linear course and speed (loc3.speed = loc.speed)
        GeoUtils.distBear2Latlon(loc,
                loc.getSpeed() * (midEndDurationInMillis / 1e6),
                loc.getBearing(),
                loc3);

        loc3.setTime(loc.getTime() + (midEndDurationInMillis));
        // loc3 gets loc's speed because calc_eFlight divides the loc3-loc4 distance by it to time
        // loc4.
        loc3.setSpeed(loc.getSpeed());   //C3 at same speed -> derive C4 from distance

        tld[MID] = SelraNor.mid;
        } else { tld[MID] = SelraNor.mid;
                 retVal = false; }

    eclipseType = SelraNor.eclipseType;  //refresh eclipse type from current calculation

    //get C3
       if (iterateContact(loc, locC3, C3, tdtTimesC3, eclipseNumber)) {
        tld[C3] = SelraNor.c3;
        } else {
        tdtTimesC3[C3] = EclipseUtils.INVALID_JD; locC3 = new Location("void"); tld[C3] = null;
        }

    return retVal;
} //iterateTotalityRun


public static boolean iterateContact (Location loc, Location locNew, int event, double[] times, int eclipseNumber) {
// event is the eclipse event, MID or C1-C4, return updated time(from selraNor)
//locNew has then the same speed and direction to the contact point, not real time position

    boolean debug = false;

    double tTDT = 0;
    int cnt = 0; long diffmillis = 0, newDiffmillis = 0;

    Log.d(TAG, String.format(Locale.US,"**** Iteration Event %d: %+.5f° %+.5f° %s %.0fm/s %.1f°",
            event ,
            loc.getLatitude(), loc.getLongitude(),
            DateTimeUtils.zeitStrg(DateTimeUtils.millis2JulDat(loc.getTime()), 0.0),
            loc.getSpeed(),loc.getBearing()));

    // Fixed-point search along the course: move by diffmillis on the current bearing, compute the
    // event time at that spot, and shift by the gap between event time and arrival time. It stops
    // at a gap of 50 ms or less, a type below 1, a speed of 10 m/s or less (one pass at loc only),
    // or after 100 passes.
    do {
        cnt++;
        //use new time for the new spot
        diffmillis += newDiffmillis;  // correct time for next location

        // Speed in m/s times milliseconds over 1e6 gives km, e.g. 250 m/s for 120000 ms is 30 km.
        GeoUtils.distBear2Latlon(loc, diffmillis / 1e6 * loc.getSpeed(), loc.getBearing(), locNew);
        locNew.setTime(loc.getTime() + diffmillis);

        SelraNor.setObsvconst(locNew.getLatitude(), locNew.getLongitude(), locNew.getAltitude(), EclipseService.timeZoneHrs, eclipseNumber);
        SelraNor.getAll();

        try {
            switch (event) {

                case MID:
                    tTDT = SelraNor.getJulTDT(SelraNor.mid);
                    break;
                case C1:
                    tTDT = SelraNor.getJulTDT(SelraNor.c1);
                    break;
                case C2:
                    tTDT = SelraNor.getJulTDT(SelraNor.c2);
                    break;
                case C3:
                    tTDT = SelraNor.getJulTDT(SelraNor.c3);
                    break;
                case C4:
                    tTDT = SelraNor.getJulTDT(SelraNor.c4);
                    break;
            }

        } catch (Exception e) {
            //some events have no value, keep the previous time

        }

        //special for partially handling: c1 and c4 have to be the same
        if ((SelraNor.eclipseType == 1) &&
                (event != C1) && (event != C4)) {
            //in partial case, the time in the middle of C1 and C4 is used
            diffmillis = 0;
            // Partial case: the event time is the midpoint of C1 and C4, and the correction is
            // measured from loc's time rather than from locNew.
            tTDT = (SelraNor.getJulTDT(SelraNor.c1) + SelraNor.getJulTDT(SelraNor.c4)) / 2;
            newDiffmillis = (long) ((DateTimeUtils.julDat2Millis(tTDT - EclipseService.deltaUTC)) - loc.getTime());
            if (debug) Log.d(TAG,"partial eclipse, calc time from C1 "+
                    DateTimeUtils.HMSZeitStrg(SelraNor.getJulTDT(SelraNor.c1) - EclipseService.deltaUTC, 0.0) +
                    " and C4 " + DateTimeUtils.HMSZeitStrg(SelraNor.getJulTDT(SelraNor.c4) - EclipseService.deltaUTC, 0.0));

        } else if (SelraNor.eclipseType == 0) {
            //no eclipse
            locNew.setProvider("void");
            Log.d(TAG, "Iteration Break: no eclipse: " + SelraNor.eclipseType);
            // No eclipse ends the search at once, without copying times into the caller's array.
            return false;
        } else {
            //full calculation on this coordinate for the same relative event to get diff in millis
            newDiffmillis = (long) (DateTimeUtils.julDat2Millis(tTDT - EclipseService.deltaUTC) - locNew.getTime());
        }
        if (debug) Log.d(TAG,String.format(Locale.US,
                "Iter %02d %+8.4f° %+8.4f° %s -> %+7.1fs  %+8.1fs %7.2fkm, Type: %1d",
        cnt, locNew.getLatitude(), locNew.getLongitude(),
                DateTimeUtils.HMSZeitStrg(tTDT - EclipseService.deltaUTC,0.0), newDiffmillis / 1000.0, (diffmillis + newDiffmillis) / 1000.0,
                loc.getSpeed() * (diffmillis / 1e6),
                SelraNor.eclipseType));

    } while ((Math.abs(newDiffmillis) > 50) &&  //until precision of 50 ms reached
            (SelraNor.eclipseType >= 1) &&
            (loc.getSpeed() > 10) && (cnt <= 99));  //until iteration limit reached

    // Copies every contact time of the last calculation; the caller reads the slot for its own
    // event.
    EclipseUtils.copyAllTimes(times);  //copied here, not kept in the SelraNor class

        // locNew keeps the last dead-reckoned position but takes the event time itself, not the
        // arrival time of that pass.
        locNew.setTime(DateTimeUtils.julDat2Millis(tTDT - EclipseService.deltaUTC)); //set last location = resulting location

    if (SelraNor.eclipseType >= 1)
        Log.d(TAG, String.format(Locale.US,"**** Iteration result ****: %+8.5f° %+8.5f°  %s  %4.1fkm %.1f°",
        locNew.getLatitude(),
        locNew.getLongitude(),
        DateTimeUtils.zeitStrg(DateTimeUtils.millis2JulDat(locNew.getTime()), 0.0),
        loc.distanceTo(locNew) / 1000.0,
        loc.bearingTo(locNew)));

    boolean iterationOK = false;

    // C1 and C4 exist for a partial eclipse (type 1); Mid, C2 and C3 need a type above 1. Success
    // also needs fewer than 99 passes.
    if ((event == C1) || (event == C4))
        iterationOK = (SelraNor.eclipseType >= 1) && (cnt < 99);
        else
        iterationOK = (SelraNor.eclipseType > 1) && (cnt < 99);

    if (!iterationOK) locNew.setProvider("void");
            return iterationOK;

    } //iterateContact

    public static boolean initEFlightLocs (SharedPreferences prefs, int eclipseNumber){
        loc1 = readLoc(prefs, "loc1", eclipseNumber);
        loc2 = readLoc(prefs, "loc2", eclipseNumber);
        loc3 = readLoc(prefs, "loc3", eclipseNumber);
        loc4 = readLoc(prefs, "loc4", eclipseNumber);

        // Not keyed by eclipse number, so one value serves all eclipses.
        midToEndMillis = prefs.getLong("midToEndMillis", midToEndMillis);

        // loc3 is not checked because iterateTotalityRun rebuilds it.
        if (loc1.getProvider().equals("void") || loc2.getProvider().equals("void") ||
                loc4.getProvider().equals("void")) locEclipseNumber = -1;
        else locEclipseNumber = eclipseNumber;

        Log.d(TAG,"****** EFlight, initEFlightLocs:");
        Log.d(TAG,"Load: "+String.format(Locale.US, "  %+.5f° %+.5f° %s",
                loc2.getLatitude(), loc2.getLongitude(),DateTimeUtils.zeitStrg(DateTimeUtils.millis2JulDat(loc2.getTime()),0.0)));

        // Returns the saved flag even if some locations loaded as void.
        return prefs.getBoolean("locations_" + eclipseNumber, false);
    }

    public static void initBackupLocations (GeoCoordinate geoLoc, int eclipseNumber){

        double[] backupModeEFlightTimes = new double[8];
        EclipseService.calcTimes(geoLoc, backupModeEFlightTimes, eclipseNumber, false);

        loc1 = geoLoc.toLocation();
        loc2 = geoLoc.toLocation();
        // Stationary fallback: all four points are at geoLoc; loc2 and loc3 bracket Mid (slot 0)
        // by midToEndMillis.
        loc2.setTime(DateTimeUtils.julDat2Millis(backupModeEFlightTimes[0] - EclipseService.deltaUTC) - midToEndMillis);
        loc3 = geoLoc.toLocation();
        loc3.setTime(DateTimeUtils.julDat2Millis(backupModeEFlightTimes[0] - EclipseService.deltaUTC) + midToEndMillis);
        loc4 = geoLoc.toLocation();

        // Reads the type left by calcTimes; without an eclipse the run spans one hour either side
        // of Mid.
        if (SelraNor.eclipseType >= 1) {
            loc1.setTime(DateTimeUtils.julDat2Millis(backupModeEFlightTimes[1] - EclipseService.deltaUTC));
            loc4.setTime(DateTimeUtils.julDat2Millis(backupModeEFlightTimes[4] - EclipseService.deltaUTC));
        } else {
            loc1.setTime(DateTimeUtils.julDat2Millis(backupModeEFlightTimes[0] - EclipseService.deltaUTC) - 3600 * 1000);  //start simulation 1 hour before MID
            loc4.setTime(DateTimeUtils.julDat2Millis(backupModeEFlightTimes[0] - EclipseService.deltaUTC) + 3600 * 1000); //end simulation 1 hour after MID
        }
        locEclipseNumber = eclipseNumber;
    }


    public static void saveEFlightLocs(SharedPreferences.Editor edit, int eclipseNumber) {

        saveLoc(loc1, edit, "loc1", eclipseNumber);
        saveLoc(loc2, edit, "loc2", eclipseNumber);
        saveLoc(loc3, edit, "loc3", eclipseNumber);
        saveLoc(loc4, edit,"loc4", eclipseNumber);

        edit.putLong ("midToEndMillis", midToEndMillis);
        edit.putBoolean ("locations_" + eclipseNumber, true);
        edit.commit();

    }

    public static boolean savedEFlightLocs (SharedPreferences prefs, int eclipseNumber){
        return prefs.getBoolean("locations_" + eclipseNumber, false);
    }

    public static void saveLoc (Location loc, SharedPreferences.Editor edit, String locName, int eclipseNumber) {

        // Keys look like "loc1_<n>Lat", one set per eclipse.
        locName = locName + "_" + eclipseNumber;

        // Null or void locations write nothing, so earlier values under these keys remain.
        if ((loc != null) && !loc.getProvider().equals("void")){
            // Stored as float, about 7 significant digits.
            edit.putFloat(locName + "Lat", (float) loc.getLatitude());
            edit.putFloat(locName + "Lon", (float) loc.getLongitude());
            if (loc.hasAltitude()) edit.putFloat (locName + "Alt", (float) loc.getAltitude());
            if (loc.hasBearing()) edit.putFloat(locName + "Brg", loc.getBearing());
            if (loc.hasSpeed()) edit.putFloat(locName + "Spd", loc.getSpeed());
            edit.putLong(locName + "Time", loc.getTime());
            edit.putString(locName + "Prov", loc.getProvider());
            edit.commit();
        }
    }

    public static void saveLocCSV (Location loc, String fileName) {
        // A void location still gets one line with the same field count, so rows stay in
        // loc1..loc4 order.
        String locLine = "0,0,0,0,0,0000-01-01 01:00:00,void,";  //placeholder for void locations

        if ((loc != null) && (!loc.getProvider().equals("void"))) {
            locLine = loc.getLatitude() + ",";
            locLine = locLine + loc.getLongitude() + ",";
            locLine = locLine + loc.getAltitude() + ",";
            locLine = locLine + loc.getSpeed() + ",";
            locLine = locLine + loc.getBearing() + ",";
            locLine = locLine + FormatterUtils.dateStrg(loc.getTime(),"yyyy-MM-dd HH:mm:ss.SSSZ",Locale.US) + ",";
            locLine = locLine + loc.getProvider() + ",";
        }

        locLine = locLine + "\n";

        SystemUtils.appendString(locLine, fileName);

        }


    public static void saveLocsCSV (String fileName) {
    //saving all sets, even void - just save structure

        //header line
        SystemUtils.saveString("Lat, Lon, Alt, Spd, Brg, Time, Provider\n", fileName);
        //location lines
        saveLocCSV(loc1, fileName);
        saveLocCSV(loc2, fileName);
        saveLocCSV(loc3, fileName);
        saveLocCSV(loc4, fileName);
    }


    static public Location readLoc(SharedPreferences prefs, String locName, int eclipseNumber) {

        locName = locName + "_" + eclipseNumber;

        Location loc = new Location(prefs.getString(locName + "Prov", "void"));

        //initialize only from a saved location
        if (!loc.getProvider().equals("void")) {
            loc.setLatitude(prefs.getFloat(locName + "Lat", 0));
            loc.setLongitude(prefs.getFloat(locName + "Lon", 0));
            // -999 marks an optional field that was never saved.
            if (prefs.getFloat(locName + "Alt", -999) != -999) loc.setAltitude(prefs.getFloat(locName + "Alt", 0));
            if (prefs.getFloat(locName + "Brg", -999) != -999) loc.setBearing(prefs.getFloat(locName + "Brg", 0));
            if (prefs.getFloat(locName + "Spd", -999) != -999) loc.setSpeed(prefs.getFloat(locName + "Spd", 0));

            loc.setTime(prefs.getLong(locName + "Time", (long) DateTimeUtils.julDat2Millis(EclipseElements.getElement(EclipseService.eclipseNumber, 0))));
        }
        Log.d(TAG,"Load: "+locName+String.format(Locale.US, "  %+.5f° %+.5f° %s %.0fm/s %.1f°",
                loc.getLatitude(), loc.getLongitude(),DateTimeUtils.zeitStrg(DateTimeUtils.millis2JulDat(loc.getTime()),0.0),
                loc.getSpeed(), loc.getBearing()));

        return loc;
    }

    public static void setUnits (boolean metric) {

        metricUnits = metric;
        setUnits();

    }

    public static void setUnits() {

        // Metric shows km/h, metres and km; otherwise knots, feet and nautical miles.
        if (metricUnits) {  //metric, selected in menu
            speedFactor = SPEED_M_S;
            altFactor = 1.0;
            distFactor = 0.001;
        } else {
            speedFactor = SPEED_KT;
            altFactor = FEET_M;
            distFactor = NM_M;
        }

     }

}
