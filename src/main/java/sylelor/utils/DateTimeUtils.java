package sylelor.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeUtils {

	/** Date time elements (year, month, day, hour, minute, second) can be separated by this value */
	public static final String DEFAULT_DATETIME_SEPARATOR = "  ";
	
	/** String representation of the format to be used to create a Date representation of a day.
	 * First and second spaces are only intended to separate Year, month and day. */
	public static final String DEFAULT_DATE_FORM = "yyyy - MM - dd";
	
	/** Format of the time in HH:mm:ss */ 
	public static final String DEFAULT_TIME_FORM = "HH:mm:ss";
	
	/** Format of date and time is as follows: [DATE][SEPARATOR][TIME], where DATE and TIME have their default Formats.
	 * Date and time are separated as noted above.
	 */
	public static final String DEFAULT_DATETIME_FORM = DEFAULT_DATE_FORM + DEFAULT_DATETIME_SEPARATOR + DEFAULT_TIME_FORM; 

	// tag for debugging
	public static final String TAG = "DateTimeUtils";
	
	/** Julian Date of the epoch 1950 */
	public static final double JD1950 = 2433282.423;
	
	public static final double JD2000 = 2451545.0;
	
	public static final double JD_MJD0 = 2400000.5;

	/** precision value to prevent rounding errors */
	public static final double JD_ROUND_PREVENTER = 1.e-8;

	/**
	 * Calculation of a string of type YYYY-MM-DD
	 * @param julDat (in)                :Julian Date
	 * @param timeZone (in)              :decimals hours, default = 0.0
	 * @return a string of type YYYY-MM-DD
	 */
	public static String YMDStrg(double julDat, double timeZone)
	{
		double[] d = new double[3];
		
		gregDatCalc(julDat,timeZone,d);
		
		// The cast drops the fraction of the day that gregDatCalc stores in slot 2.
		return String.format("%02.0f - %02.0f - %02d", d[0], d[1], (int)d[2]);
	}

	/** 
	 * formats a integer/long value as &plusmn;(h)h:mm:ss
	 * @param millis
	 * @return String
	*/
	public static String HMSDurStrg(long millis, boolean showPlusSign){	
		// Milliseconds become days. Example: 3600000 ms = 1/24 day, giving "01:00:00".
		return HMSDurStrg(millis / (1000.0 * 60.0 * 60.0 * 24.0), showPlusSign);
	}

	/** 
	 * formats a integer/long value as &plusmn;(h)h:mm:ss
	 * @param millis
	 * @return String
	*/
	public static String HMSDurStrg(Locale l,long millis, boolean showPlusSign){	
		return HMSDurStrg(l,millis / (1000.0 * 60.0 * 60.0 * 24.0), showPlusSign);
	}

	/** 
	 * formats a duration in days as &plusmn;(h)h:mm:ss
	 * @param days
	 * @return String
	*/
	public static String HMSDurStrg(double days, boolean showPlusSign){
		return HMSDurStrg(Locale.getDefault(), days, showPlusSign);
	}

	/** 
	 * formats a duration in days as &plusmn;(h)h:mm:ss
	 * @param days
	 * @return String
	*/
	public static String HMSDurStrg(Locale l, double days, boolean showPlusSign){
		int h,m,s;

		String plus = "";
		if (days<0) plus = "-";
		else if (showPlusSign) plus="+";

		// Adding half a second before splitting carries 59.6 s into the next minute. Example: 59.6
		// s becomes 60.1 s, so m = 1 and round(0.1 - 0.5) = 0, giving 00:01:00. Hours are not
		// limited to 24: 1.5 days gives 36:00:00.
		double d=Math.abs(days);
		// add half a second to round to full seconds
		d=(d+0.5/86400.0)*24;

		h=(int)d;
		d=(d-h)*60;

		m=(int)d;
		d=(d-m)*60;

		s=(int) Math.round(d-0.5);
		return String.format(l,plus+"%02d:%02d:%02d", h, m,s);
	}

	/**
	 * @param days
	 * @returns h:mm:ss for positive values, "--:--:--" otherwise
	 */
	public static String formatDays(double days) {
		String retVal = "--:--:--";
		// Negative values get the placeholder, so no sign is ever printed.
		if (days>=0.0) {
			retVal = DateTimeUtils.HMSDurStrg(days, false);
		}
		return retVal;
	}
	
	/**
	 * @param durMinutes - duration in minutes
	 * @param showPlusSign - if a plus sign should be printed as well
	 * @param secDec - number of decimals to be used for seconds
	 * @return string representation of a duration in min:sec format with
	 * optional + sign
	 */
	public static String MSDurStrg(double durMinutes, boolean showPlusSign, int secDec){
		return MSDurStrg(Locale.getDefault(), durMinutes, showPlusSign, true, secDec);
	}

	/**
	 * @param durMinutes - duration in minutes
	 * @param showPlusSign - if a plus sign should be printed as well
	 * @param secDec - number of decimals to be used for seconds
	 * @return string representation of a duration in min:sec format with
	 * optional + sign
	 */
	public static String MSDurStrg(Locale l, double durMinutes, boolean showPlusSign, int secDec){
		return MSDurStrg(l, durMinutes, showPlusSign, true, secDec);
	}

	/** 
	 * formats a given number as of minutes value and returning a String of format &plusmn;mm:ss.ddd
	 * @param durMinutes
	 * @param showPlusSign
	 * @param leadingZero - i.e. 0x:ss.ddd
	 * @param secDec - number of seconds decimals
	 * @return String mm:ss
	*/
	public static String MSDurStrg(Locale l, double durMinutes, boolean showPlusSign, boolean leadingZero, int secDec){
		int minutes;
		double sec;

		String plus = "";
		if (durMinutes < 0) {
			plus = "-";
		} else if (showPlusSign) {
			plus="+";
		}
		
		double d=Math.abs(durMinutes);
		
		minutes=(int) d;
		sec=(d-minutes)*60;
		
		// The seconds are formatted with the same decimals as the output. If they would show as
		// 60, they are carried into the minutes. Example: secDec 1 and 59.96 s gives 1:00.0.
		if (String.format("%." + secDec + "f", sec).startsWith("60", 0)) {
			// seconds rounded to 60 carry over to the next minute
			sec =0.0;
			minutes++;
		}
		
		// The seconds width is two digits plus the point and the decimals. Example: secDec 3 gives
		// %06.3f, so 5.25 s prints as "05.250".
		return String.format(l, plus+"%"+(leadingZero?"0":"")+"2d:%0"+(secDec==0?2:secDec+3)+"."+secDec+"f", minutes, sec);
	}

	/**
	 * Output to a String of the current fractional time.
	 * @param julDat (in)                :Julian Date
	 * @param timeZone (in)              :decimals hours, default = 0.0
	 * @return a string from type HH:MM:SS.sss
	 */

	public static String HMSZeitStrg(double julDat, double timeZone)
	{
		return HMSZeitStrg(	julDat,	timeZone, 0);
	}

	/**
	 * Output to a String of the current fractional time.
	 * @param julDat (in)                :Julian Date
	 * @param timeZone (in)              :decimals hours, default = 0.0
	 * @param secDec (in)                :Seconds' decimals
	 * @return a string from type HH:MM:SS.sss
	 */
	
	public static String HMSZeitStrg(double julDat, double timeZone, int secDec){
		return HMSZeitStrg(Locale.getDefault(), julDat, timeZone, secDec);
	}

	/**
	 * Output to a String of the current fractional time.
	 * @param julDat (in)                :Julian Date
	 * @param timeZone (in)              :decimals hours, default = 0.0
	 * @param secDec (in)                :Seconds' decimals
	 * @return a string from type HH:MM:SS.sss
	 */
	
	public static String HMSZeitStrg(Locale l,double julDat, double timeZone, int secDec)
	{
		double[] hms = new double[3];
		// +0.5 moves the day boundary from noon to midnight, and timeZone/24 shifts to local time.
		// frac keeps only the time of day.
		days2HMS(AstroUtils.frac(0.5+julDat+JD_ROUND_PREVENTER + timeZone/24),secDec, hms);
		
		String secForm = "%0"+(secDec+3)+"."+secDec+"f";
		
		if (secDec==0) {
			secForm="%02.0f";
		}
			
		return 		String.format(l, "%02d:%02d:"+secForm, (int)hms[0], (int)hms[1],hms[2]);
	}

	/**
	 * Ausgabe als String der aktuellen vollen Zeit.
	 * @param jdut
	 * @param Zone
	 * @return        :Stringausgabe Form HH:MM
	 */
	public static String HMZeitStrg(double jdut, double Zone)
	{
		double[] d = new double[3];
		// The day fraction is rounded to a whole minute (1/1440 day) first, so seconds never show
		// up as a separate field.
		days2HMS(AstroUtils.roundFloat(AstroUtils.frac(0.5+jdut+JD_ROUND_PREVENTER+Zone/24), (1.0/60.0/24.0)), 0, d);
		
		return String.format("%02.0f:%02.0f",d[0],d[1]+d[2]/60.0 );
	}

	/**
	 * Calculation of a string of the current date and time in the current time zone,
	 * daylight saving time considered.
	 * @return a string from type YYYY-MM-DD  HH:MM:SS
	 */
	public static String zeitStrg()
	{
		double jdut = nowJulDat();
		double Zone = GetCurrentTimeZone();
		return zeitStrg(jdut,Zone);
	}

	/**
	 * Calculation of a string Typs YYYY-MM-DD HH:MM:SS with time zone in hours and fractions hours.
	 * Daylight saving time is <b>not</b> set if applicable (one hour ahead).
	 * <em>Example:</em> Munich in summer:		Zone=2.0
	 * @param jdut        	:Julian Date
	 * @param Zone        	:Time to be added
	 * @return a string from typ YYYY-MM-DD  HH:MM:SS
	 */
	public static String zeitStrg(double jdut, double Zone)
	{		
		double[] t6 = new double[6];
		jd2YMDHMS(jdut, Zone, 0, t6);

		return String.format("%02.0f - %02.0f - %02.0f  %02.0f:%02.0f:%02.0f", 
				t6[0], t6[1], t6[2], t6[3], t6[4], t6[5]);
	}

	public static String UTCZeitZoneStrg(double zone)
	{
		// The + flag always prints a sign. Example: 2.0 gives "UTC +2.0 h".
		return String.format("UTC %+04.1f h",zone);
	}

	/**
	 * @return offset in hours from UTC at the given Julian Date for the given raw time zone
	 */
	public static double getTimeZoneHrs(double julDat, double myTimeZone) {
		TimeZone z=TimeZone.getTimeZone("UTC");
		// TimeZone.getTimeZone returns a new instance, so setRawOffset changes no shared zone. A
		// UTC-based zone has no daylight rule, so the result is the raw offset in whole
		// milliseconds.
		z.setRawOffset((int)(myTimeZone*3600000.0));
		return z.getOffset(julDat2Millis(julDat))/3600000.0;
	}
	
	/**
	 * @return offset in hours from UTC at the given Julian Date in the given TimeZone
	 */
	public static double getTimeZoneHrs(double julDat, TimeZone t) {
		return t.getOffset(julDat2Millis(julDat))/3600000.0;
	}

	/**
	 * @return current offset from UTC (Daylight saving considered)
	 */
	public static double GetCurrentTimeZone()
	// Calculates the time zone in hours, taking into account daylight saving time
	{
		// Time zone without daylight saving time
		TimeZone t = TimeZone.getDefault();
		int zoneMillis=t.getRawOffset(); 
		// Raw offset plus the daylight saving offset in force now. Example: raw +1 h with DST
		// active gives 2.0.
		return zoneMillis /(3600. * 1000.) + GetCurrentDSTOffset();
	}

	/**
	 * @return the current daylight saving offset in hrs, 0 if daylight saving time is not in effect
	 */
	public static double GetCurrentDSTOffset() {
		TimeZone t = TimeZone.getDefault();
		Date d = new Date();
		return (t.inDaylightTime(d)?t.getDSTSavings():0.0)/(3600. * 1000.);
	}

	public static TimeZone getTimeZone(double timeZoneHrs) {
		// The hours are formatted as if they were minutes, giving a GMT id. Example: 2.5 gives
		// "GMT+02:30".
		TimeZone t = TimeZone.getTimeZone("GMT"+MSDurStrg(Locale.getDefault(), timeZoneHrs, true, true, 0));
		return t;
	}

	/**
	 * Get actual Julian date. To do this, use the current date and time system
	 * @return Julian Date with decimal place
	 */
	public static double nowJulDat() {
		GregorianCalendar cal = new GregorianCalendar(); 
		return Cal2JulDat(cal);
	}

	/**
	 * Julian Date from given Date/Time (epoch year) without time offset calculation
	 * 
	 * @param epoch        :Epoch year in decimals
	 * @return Julian Date with decimal place
	 */
	public static double epoch2JulDat(double epoch)
	{
		// Uses Julian years of 365.25 days from JD2000. An epoch of 2000.0 gives 2451545.0.
		return (epoch-2000.0)*365.25+JD2000 ;
	}

	/**
	 * Convert Unix era (ms since 00:00 1.1.1970) to Julian Date
	 */
	public static double millis2JulDat(long millis) {
		// Example: 86400000 ms, one day after the Unix epoch, gives 2440588.5.
		return 2440587.5 + (millis/((double) (1000*60*60*24))) ; 
	}

	/**
	 * Convert Julian Date to era (ms since 00:00 1.1.1970)
	 */
	public static long julDat2Millis(double jd) {
		// The cast truncates toward zero, so instants before 1970 round toward the epoch.
		return (long)((jd-2440587.5)*1000*60*60*24) ; 
	}

	/**
	 * Get Calendar from a Julian date.
	 * @param jdate Julian Date with decimal place
	 * @return Calendar
	 */
	public static Calendar julDat2Cal(Locale l,double jdate){

		Calendar c = Calendar.getInstance(TimeZone.getDefault(),l);

		c.setTimeInMillis(julDat2Millis(jdate));

		return c;
	}

	/**
	 * Julian Date of the date and time of the given calendar, using the current time zone offset.
	 * @param c GregorianCalendar
	 * @return Julian Date with decimal place
	 */
	public static double Cal2JulDat(GregorianCalendar c){
		// The offset subtracted is the default zone's offset at the moment of the call, not the
		// one in force at the calendar's date.
		return jdCalc(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH)+1,
				c.get(Calendar.DAY_OF_MONTH)+
				c.get(Calendar.HOUR_OF_DAY)/24.0+
				c.get(Calendar.MINUTE)/1440.0+
				c.get(Calendar.SECOND)/86400.0+
				c.get(Calendar.MILLISECOND)/86400000.0,
				GetCurrentTimeZone());
	}

	/**
	 * Function from time [year, month, day, hour, minute, second time zone] to Julian Date 
	 * @param m        (in)     :Month (1=January, 2=February, ...)
	 * @param d        (in)     :Days
	 * @param hour     (in)     :Hours
	 * @param Min      (in)     :Minutes
	 * @param Sec      (in)     :Seconds
	 * @param Zone     (in)     :time to be added
	 * @return Julian Date with decimal place
	 */
	public static double jdCalc(int ye, int mo, int dy, int ho, int mi, double se, double timeZone)
	{
		double d = se/86400.0 + (dy + ho/24.0 + mi/1440.0);
		double jd = jdCalc(ye, mo, d, timeZone);
		return jd;
	}

	public static double jdCalc(int ye, int mo, double dy, double timeZone)
	{
		int    B ;

		// January and February count as months 13 and 14 of the previous year, so a leap day falls
		// at the end of the counted year.
		if (mo<=2) {
			ye-- ;
			mo+=12 ;
		}
		// B is the Gregorian century correction. Before the switch the fixed Julian-calendar value
		// -2 is used.
		if (mo/100.0+ye+dy/10000 >= 1582.1015) B=ye/400-ye/100 ;
		else B=-2 ;

		double Hilfsgr ;
		// For negative years the extra -0.75 keeps the floor consistent with positive years.
		if (ye>0) Hilfsgr=Math.floor(ye*365.25) ; 
		else Hilfsgr=Math.floor(ye*365.25-0.75) ;
		// timeZone is subtracted, turning local time into UT. Example: year 2000, month 1, day
		// 1.5, zone 0 gives 428 + 730134 - 15 + 1.5 + 1720996.5 = 2451545.0 (JD2000).
		double julDat=Math.floor(30.6001 * (mo+1)) + Hilfsgr + B + dy + 1720996.5 - timeZone/24 ;
		return julDat ;
	}

	/**
	 * Function from any string (YYYY MM DD HH:MM:SS) without month name
	 * @param s        (in)     :String with numbers for date and time, separated by non-digits
	 * @param timeZone (in)     :time to be added
	 * @return Julian Date with decimal place
	 */
	static public double jdCalc(String s, double timeZone)
	{
		int ye=-9999, mo=0, dy=0, ho=0, mi=0, se=0;

		Pattern p =  Pattern.compile("[0-9]+"); 
		Matcher m = p.matcher(s);

		if (m.find()) {
			ye = Integer.parseInt(m.group());
		}
		if (m.find()) {
			mo = Integer.parseInt(m.group());
		}
		if (m.find()) {
			dy = Integer.parseInt(m.group());
		}

		// A zero or missing month or day yields the JD of a fixed sentinel date far in the past
		// instead of an exception. Digit runs too large for an int still throw
		// NumberFormatException.
		if ((mo!=0) && (dy!=0)) {
			if (m.find()) {
				ho = Integer.parseInt(m.group());
			}
			if (m.find()) {
				mi = Integer.parseInt(m.group());
			}

			// Out-of-range hours or minutes drop the whole time part; out-of-range seconds are
			// only set to 0.
			if ((ho>=0) && (ho<24) && (mi>=0) && (mi<60)) {
				if (m.find()) {
					se = Integer.parseInt(m.group());
				}
				if ((se<0) || (se>=60)) {
					se=0 ;
				}
				return jdCalc(ye,mo,dy,ho, mi, se, timeZone);
			}
			else return jdCalc(ye,mo,dy, timeZone);
		}
		else {
			ye=-9999 ;
			mo=9 ;
			return jdCalc(ye,mo,9.9999, timeZone);

		}
	}

	/**
	 * Function from Julian to Date and Time. With time zone hours and decimals data
	 * 
	 * @param julDat (in)                :Julian Date
	 * @param timeZone (in)              :decimals hours, default = 0.0
	 * @param ymd[3] (out:year,month,day)  :Combined double array for these values
	 */
	public static void gregDatCalc(double julDat, double timeZone, double[] ymd) {
		double A, B, C, D, E, F, Tag;

		julDat += timeZone/24 ;
		// A JD day starts at noon, so +0.5 yields the day number of the civil day.
		// JD_ROUND_PREVENTER keeps an exact midnight from falling into the previous day.
		A = Math.floor(0.5+julDat+JD_ROUND_PREVENTER);
		// Day numbers below 2299161 are converted with Julian-calendar rules, without the century
		// correction.
		if (A<2299161) {
			C = A + 1524L ; 
		}
		else {
			B = Math.floor((A-1867216.25)/36524.25) ;
			C = A+B-Math.floor(B/4)+1525.0 ;
		}
		D=Math.floor((C-122.1)/365.25) ;
		E=Math.floor(365.25*D) ;
		F=Math.floor((C-E)/30.6001) ;
		Tag=C-E-Math.floor(30.6001*F) ;
		// Slot 2 holds the day plus the fraction since civil midnight. Callers needing a whole day
		// must floor or cast it. ymd must have at least 3 elements.
		ymd[2] = Math.round(Tag) + AstroUtils.frac(0.5+julDat+JD_ROUND_PREVENTER) ;
		ymd[1] = Math.round(F-1.0-12.0*Math.floor(F/14.0)) ;
		ymd[0] = Math.round(D-4715.0-Math.floor((7.0+ymd[1])/10.0)) ;
	}

	/**
	 * Converts a JD (day fraction) into hours, minutes and seconds.
	 * 
	 * @param JD - Julian Date
	 * @param secDec  - number of decimals of seconds
	 * @param hms	- hour, min, sec return values
	 */
	public static void days2HMS(double JD, int secDec, double[] hms) {
		double AusgR, sec, h, m, s ;

		AusgR = 1.0/Math.pow(10,secDec);
		sec = (Math.abs(JD)+0.5*AusgR/86400.0)*24 ;
		h=(int)sec ;
		sec-=h ;
		sec*=60 ;
		m=(int)sec ;
		sec-=m ;
		sec*=60 ;
		s=Math.round((sec-0.5*AusgR)/AusgR)*AusgR ;
		hms[2] = s;
		hms[1] = m;
		// Only the hour carries the sign; minutes and seconds stay non-negative.
		hms[0] = h*Math.signum(JD);
	}

	/**
	 * Julian Date to Year month day hour minute second
	 * 
	 * @param julDat (in)                :Julian Date
	 * @param timeZone (in)              :Time to be added
	 * @param secDec (in)                :Seconds (decimals)
	 * @param ymdhms (out)               :year, month, day, hour, minute, second
	 */

	public static void jd2YMDHMS(double julDat, double timeZone, int secDec, double[] ymdhms) {
		gregDatCalc(julDat, timeZone, ymdhms);
		double[] hms = new double[3];
		// The time must be taken from the fraction before slot 2 is floored on the next line.
		// ymdhms needs at least 6 elements.
		days2HMS(AstroUtils.frac(ymdhms[2]), secDec, hms);
		ymdhms[2] = Math.floor(ymdhms[2]);
		System.arraycopy(hms, 0, ymdhms, 3, 3);
	}

	/** 
	 * @param julDat
	 * @return Modified Julian Date
	 */
	public static double jd2MJD(double julDat) {
		return julDat - JD_MJD0;
	}
	
	/**
	 * @param mjd
	 * @return Julian Date
	 */
	public static double mjd2JD(double mjd) {
		return mjd + JD_MJD0;
	}

	/**
	 * @param YYYYMMDD date as number of form yyyymmdd
	 * @return JD with 0. as time offset
	 */
	public static double ymd2JD(long YYYYMMDD) {
		// The number is split by decimal position: /10000 gives the year, %10000/100 the month and
		// %100 the day.
		long year = YYYYMMDD/10000;
		long month = (YYYYMMDD % 10000 )/100;
		long day = YYYYMMDD % 100 ;
		return jdCalc((int)year, (int)month, (int)day, 0.);
	}
	
	/**
	 * @param julDat in UTC
	 * @param timeZone
	 * @return day of week (0=MON,..., 6=SUN)
	 */
	public static int dayOfWeek(double julDat, double timeZone) {
		// Rounding the JD gives the integer day number of the civil day. Its remainder modulo 7
		// counts from Monday as 0.
		double jd_modif= Math.round((julDat+timeZone/24+JD_ROUND_PREVENTER));
		return (int) Math.round((jd_modif/7.0-Math.floor(jd_modif/7.0))*7.0);
	}
	
    /**
     * @param jd - the Julian Date
     * @return difference TDT - UTC in day units, using leap seconds where known
     */
    public static double CalcDeltaUTC(double jd) {
        double deltaUTC;
        // Before the first threshold there is no leap-second table, and the DeltaT polynomial
        // (already in days) is used instead.
        if (jd < 2441317.5) {
                deltaUTC = CalcDeltaT(jd);
        } else {
            // Start value 42.184 s is 32.184 s (TT minus TAI) plus the initial 10 s of TAI minus
            // UTC. Every threshold below that jd has passed adds one leap second.
            deltaUTC = 42.184;
            if (jd >= 2441499.5) deltaUTC++;
            if (jd >= 2441683.5) deltaUTC++;
            if (jd >= 2442048.5) deltaUTC++;
            if (jd >= 2442413.5) deltaUTC++;
            if (jd >= 2442778.5) deltaUTC++;
            if (jd >= 2443144.5) deltaUTC++;
            if (jd >= 2443509.5) deltaUTC++;
            if (jd >= 2443874.5) deltaUTC++;
            if (jd >= 2444239.5) deltaUTC++;
            if (jd >= 2444786.5) deltaUTC++;
            if (jd >= 2445151.5) deltaUTC++;
            if (jd >= 2445516.5) deltaUTC++;
            if (jd >= 2446247.5) deltaUTC++;
            if (jd >= 2447161.5) deltaUTC++;
            if (jd >= 2447892.5) deltaUTC++;
            if (jd >= 2448257.5) deltaUTC++;
            if (jd >= 2448804.5) deltaUTC++;
            if (jd >= 2449169.5) deltaUTC++;
            if (jd >= 2449534.5) deltaUTC++;
            if (jd >= 2450083.5) deltaUTC++;
            if (jd >= 2450630.5) deltaUTC++;
            if (jd >= 2451179.5) deltaUTC++;
            if (jd >= 2453736.5) deltaUTC++;
            if (jd >= 2454832.5) deltaUTC++;
            // From here on the sum is replaced by an estimate from CalcDeltaT. estimateDeltaUTC
            // already returns days, so only the else branch divides by 86400.
            if (jd >= 2455927.5) {
            	deltaUTC=estimateDeltaUTC(CalcDeltaT(jd));
            } else {
            	deltaUTC/=86400.0;
            }
        }
        return deltaUTC;
    }

    public static double estimateDeltaUTC(double deltaT) {
    	// Picks whole seconds plus the fixed 0.184 s fraction. It rounds up only when the
    	// fractional part reaches 0.784. Example: deltaT = 69.3 s gives floor(69.516) = 69, so
    	// 69.184 s; the result is in days.
    	return ((Math.floor(deltaT*86400.+0.4-0.184)+0.184)/86400.);
    }
    
	    
    /**
     * @param jd - the Julian Date
     * @return DeltaT in day units
     * 
     * delta_t = TDT - UTC, approximated by polynomials over ranges of years
     */
    public static double CalcDeltaT(double jd) {
        // y is an approximate decimal year. JD2000 gives about 1999.99. The range tests below are
        // half-open, so exactly one formula sets DeltaT, in seconds.
        double y, DeltaT;

        /* decimal year */
        y = jd/365.2425 - 4712.0991;

        /* Calculate Delta T value */
        DeltaT = 0.0;

        if (y < -500.0) {
                double u;
                u = (y-1820.0)/100.0;
                DeltaT = -20.0 + 32.0*u*u;
        }
        if ((y >= -500.0) && (y < 500.0)) {
                double u;
                u = y/100.0;
                DeltaT = 10583.6 - 1014.41*u + 33.78311*u*u - 5.952053*u*u*u - 0.1798452*u*u*u*u
                + 0.022174192*u*u*u*u*u + 0.0090316521*u*u*u*u*u*u;
        }
        if ((y >= 500.0) && (y < 1600.0)) {
                double u;
                u = (y-1000.0)/100.0;
                DeltaT = 1574.2 - 556.01*u + 71.23472*u*u + 0.319781*u*u*u - 0.8503463*u*u*u*u
                - 0.005050998*u*u*u*u*u + 0.0083572073*u*u*u*u*u*u;
        }

        if ((y >= 1600.0) && (y < 1700.0)) {
                double t;
                t = y - 1600.0;
                DeltaT = 120.0 - 0.9808*t - 0.01532*t*t + t*t*t/7129.0;
        }

        if ((y >= 1700.0) && (y < 1800.0)) {
                double t;
                t = y - 1700.0;
                DeltaT = 8.83 + 0.1603*t - 0.0059285*t*t + 0.00013336*t*t*t - t*t*t*t/1174000.0;
        }

        if ((y >= 1800.0) && (y < 1860.0)) {
                double t;
                t = y - 1800.0;
                DeltaT = 13.72 - 0.332447*t + 0.0068612*t*t + 0.0041116*t*t*t - 0.00037436*t*t*t*t
                + 1.21272e-05*t*t*t*t*t - 1.699e-07*t*t*t*t*t*t + 8.75e-10*t*t*t*t*t*t*t;
        }

        if ((y >= 1860.0) && (y < 1900.0)) {
                double t;
                t = y - 1860.0;
                DeltaT = 7.62 + 0.5737*t - 0.251754*t*t + 0.01680668*t*t*t - 0.0004473624*t*t*t*t
                + t*t*t*t*t/233174.0;
        }

        if ((y >= 1900.0) && (y < 1920.0)) {
                double t;
                t = y - 1900.0;
                DeltaT = -2.79 + 1.494119*t - 0.0598939*t*t + 0.0061966*t*t*t - 0.000197*t*t*t*t;
        }

        if ((y >= 1920.0) && (y < 1941.0)) {
                double t;
                t = y - 1920.0;
                DeltaT = 21.2 + 0.84493*t - 0.0761*t*t + 0.0020936*t*t*t;
        }

        if ((y >= 1941.0) && (y < 1961.0)) {
                double t;
                t = y - 1950.0;
                DeltaT = 29.07 + 0.407*t - t*t/233.0 + t*t*t/2547.0;
        }

        if ((y >= 1961.0) && (y < 1986.0)) {
                double t;
                t = y - 1975.0;
                DeltaT = 45.45 + 1.067*t - t*t/260.0 - t*t*t/718.0;
        }

        if ((y >= 1986.0) && (y < 2005.0)) {
                double t;
                t = y - 2000.0;
                DeltaT = 63.86 + 0.3345*t - 0.060374*t*t + 0.0017275*t*t*t + 0.000651814*t*t*t*t
                + 2.373599e-05*t*t*t*t*t;
        }

        if ((y >= 2005.0) && (y < 2050.0)) {
                double t;
                t = y - 2000.0;
                DeltaT = 62.92 + 0.32217*t + 0.005589*t*t;
        }

        // The linear term vanishes at y = 2150, so this branch joins the plain parabola used from
        // 2150 on without a jump.
        if ((y >= 2050.0) && (y < 2150.0)) {
                double u;
                u = (y-1820.0)/100.0;
                DeltaT = -20.0 + 32.0*u*u - 0.5628*(2150.0-y);
        }

        if (y >= 2150.0) {
                double u;
                u = (y-1820.0)/100.0;
                DeltaT = -20.0 + 32.0*u*u;
        }

        // Every branch works in seconds; this is the only conversion to days.
        return DeltaT/86400.0;
    }

}
