/*
 * Converts between Julian dates and display text with SimpleDateFormat, and builds date and time
 * patterns from the device's Android locale settings. Each formatter that formats or parses is set
 * to UTC, and the caller's zone offset in hours is first added to the Julian date as offset/24
 * days, so the zone is applied exactly once; jdCalc undoes this by subtracting the offset after
 * parsing. Several methods fall back to DateTimeUtils when the date is below a fixed threshold, an
 * argument is null or parsing fails. The pattern helpers widen short fields and check the result,
 * using a fixed default pattern if SimpleDateFormat rejects it.
 */
package sylelor.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatterUtils {
	public static final String TAG="FormatterUtils";
			
	public static final String HPPattern="yyyy-MM-dd HH:mm:ss.SSSZ";
	public static final String LTR = "\u200e";
	public static final String RTL = "\u200f";
	
    /**
     * Replaces eleven fixed characters with the ASCII digits 0 to 9 and a period, one replace call
     * each, so the result can be parsed as a plain number.
     */
    public static String replaceArabic(String string) {
    	return string.replace("\u0660", "0").replace("\u0661", "1").replace("\u0662", "2").replace(
    			"\u0663", "3").replace("\u0664", "4").replace("\u0665", "5").replace("\u0666", "6").replace(
    					"\u0667", "7").replace("\u0668", "8").replace("\u0669", "9").replace("\u066b", ".");
    }

    /**
     * Widens the locale's short date pattern one field at a time, e.g. "M/d/yy" becomes
     * "M/d/yyyy", then "MM/d/yyyy", then "MM/dd/yyyy"; a field that is already wide is left alone.
     */
    public static String getDatePattern(Context context, boolean removeDOW) {
    	String pattern = ((SimpleDateFormat)(DateFormat.getDateFormat(context))).toPattern();
        if ( ! pattern.contains("yyyy")) {
            pattern = pattern.replace("yy", "yyyy");
        }
        if ( ! pattern.contains("MM")) {
            pattern = pattern.replace("M", "MM");
        }
        if ( ! pattern.contains("dd")) {
            pattern = pattern.replace("d", "dd");
        }
        // Removes the weekday field together with its comma, whether it comes before or after the
        // date, and then any stray E that is left.
        if (removeDOW) {
        	if (pattern.contains("E,")) pattern = pattern.replace("E,", "").replace("E", "").trim();
           	if (pattern.contains(", E")) pattern = pattern.replace(", E", "").replace("E", "").trim();
        }
        // The constructor throws on an invalid pattern, so this call only tests the pattern, and
        // the code falls back to "yyyy-MM-dd".
        try {
        	new SimpleDateFormat(pattern);
        } catch (Exception e) {
        	pattern = "yyyy-MM-dd";
        }
        return pattern;
    }

    public static String getTimePattern(Context context) {
    	return getTimePattern(context, true);
    }
    
    /**
     * Trace for "h:mm a": the single leading h becomes "hh:mm a", then ":ss" goes after the
     * minutes, giving "hh:mm:ss a".
     */
    public static String getTimePattern(Context context, boolean withSeconds) {
    	String pattern = ((SimpleDateFormat)(DateFormat.getTimeFormat(context))).toPattern().replace("k", "H");
        
        if ( ! pattern.contains("kk")) pattern = pattern.replace("k", "kk");
        if (pattern.startsWith("h")) if ( ! pattern.startsWith("hh")) pattern = "h"+pattern;
        if ( ! pattern.contains("HH")) pattern = pattern.replace("H", "HH");
        
        // The seconds use the same separator that comes before "mm"; if that character is a quote,
        // ':' is used instead.
        if ( ! pattern.contains("ss")) {
        	if (pattern.charAt(pattern.indexOf("mm") - 1) == '\'') 
        		                                       pattern = pattern.replace("mm", "mm:ss");
        	else
                pattern = pattern.replace("mm", "mm" + pattern.charAt(pattern.indexOf("mm") - 1) + "ss");
        }
        
        // When the pattern has an am/pm marker, any 24-hour fields are switched to their 12-hour
        // forms (H to K, k to h).
        if (pattern.contains("a")) {
	        pattern = pattern.replace("H", "K");
	        pattern = pattern.replace("k", "h");
        }
        try {
        	new SimpleDateFormat(pattern);
        } catch (Exception e) {
        	pattern = "HH:mm:ss";
        }
        
        // Cuts the pattern right after "mm", so the seconds and everything after them, including
        // an am/pm marker, are dropped.
        if (! withSeconds) {
        	pattern = pattern.substring(0, pattern.indexOf("mm") + 2);
        }
        
        return pattern;
    }

    /**
     * Builds a custom "GMT..." zone ID from the offset text that DateTimeUtils.MSDurStrg returns
     * under Locale.US; Java returns GMT for an ID it cannot parse.
     */
    public static TimeZone getTimeZone(double timeZoneHrs) {
    	return TimeZone.getTimeZone("GMT" + DateTimeUtils.MSDurStrg(Locale.US, timeZoneHrs, true, true, 0));
    }
    
    /**
     * "%tZ" gives the zone's abbreviation at that instant, so the result can depend on julDat when
     * the zone has daylight saving.
     */
    public static String getTimeZoneAbbrRaw(Locale l, double julDat, double rawTimeZoneHrs) {
    	Calendar calendar = Calendar.getInstance(getTimeZone(rawTimeZoneHrs), l);
    	calendar.setTimeInMillis(DateTimeUtils.julDat2Millis(julDat));
    	return String.format(l, "%tZ", calendar);
    }
    
    public static String getTimeZoneAbbr(Locale l, double julDat, TimeZone tz) {
    	Calendar calendar = Calendar.getInstance(tz, l);
    	calendar.setTimeInMillis(DateTimeUtils.julDat2Millis(julDat));
    	return String.format(l, "%tZ", calendar);
    }
    
    public static String timeStrg(double julDat, double timeZoneHrs, String pattern) {
    	return timeStrg(julDat, timeZoneHrs, pattern, Locale.getDefault());
    }

    /**
     * Only the time of day matters here: frac keeps the day fraction after the offset is added,
     * and a fixed day number is added back before formatting. For example, a fraction of 0.75 with
     * a +2 h offset gives about 0.833.
     */
    public static String timeStrg(double julDat, double timeZoneHrs, String pattern, Locale locale) {
    	
    	SimpleDateFormat sFormat = new SimpleDateFormat(pattern, locale);
    	sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	return sFormat.format(new Date((DateTimeUtils.julDat2Millis(AstroUtils.frac(julDat + timeZoneHrs / 24.0) + 2440590.0))));        
    	
    }        
    
    public static String dateStrg(double julDat, double timeZoneHrs, String pattern) {
    	return dateStrg(julDat, timeZoneHrs, pattern, Locale.getDefault());
    }
    
	/**
	 * Julian dates below 1721423.0, or a null pattern or locale, are formatted by
	 * DateTimeUtils.YMDStrg instead.
	 */
	public static String dateStrg(double julDat, double timeZoneHrs, String pattern, Locale locale) {
		if (julDat < 1721423.0 || pattern == null || locale == null) {
			return DateTimeUtils.YMDStrg(julDat, timeZoneHrs);
		}
		SimpleDateFormat sFormat = new SimpleDateFormat(pattern, locale);
		
		sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return sFormat.format(new Date(DateTimeUtils.julDat2Millis(julDat + timeZoneHrs / 24.0)));
		
	}
	
	/**
	 * The formatter is set to UTC, so millis must already include any zone offset.
	 */
	public static String dateStrg(long millis, String pattern, Locale locale) {
		SimpleDateFormat sFormat = new SimpleDateFormat(pattern, locale);
		sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sFormat.format(new Date(millis));
	}
    	
	/**
	 * A negative or NaN tDays gives placeholder dashes in the pattern's own layout, e.g.
	 * "--:--:--" for "HH:mm:ss"; otherwise tDays is formatted as a time span from the epoch, so
	 * 1.5 days with "HH:mm" gives "12:00".
	 */
	public static String formatDays(double tDays, String pattern, Locale locale) {
		if (!(tDays >= 0.0) && pattern != null && locale != null) {
			char c = ':';
			try {
				// If the pattern has no "mm", charAt(-2) throws, and the exception is swallowed so
				// c stays ':'.
				c = pattern.charAt(pattern.indexOf("mm") - 1);
			} catch (Exception e) {
			}
			// 39 is the single quote, which would start a literal in a pattern.
			if (c == 39) c = ':';
			if (pattern.contains("ss")) {
				return "--" + c + "--" + c + "--";
			} else {
				return "--" + c + "--";
			}
		} else {
			SimpleDateFormat sFormat = new SimpleDateFormat(pattern, locale);
			sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// 86400000 ms per day
			return sFormat.format(new Date((long)(8.64E07 * tDays)));
		}
	}
	
	public static String zeitStrg(double julDat, double timeZoneHrs, String pattern) {
		return zeitStrg(julDat, timeZoneHrs, pattern, Locale.getDefault());
	}

	/**
	 * Works like dateStrg, but a pattern that SimpleDateFormat rejects also falls back to
	 * DateTimeUtils.zeitStrg instead of throwing.
	 */
	public static String zeitStrg(double julDat, double timeZoneHrs, String pattern, Locale locale) {

		if (julDat < 1721423.0 || pattern == null || locale == null) {
			return DateTimeUtils.zeitStrg(julDat, timeZoneHrs);
		} else {
			if (pattern == null || locale == null) return DateTimeUtils.zeitStrg(julDat, timeZoneHrs);
			try {
				SimpleDateFormat sFormat = new SimpleDateFormat(pattern, locale);
				sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String s = sFormat.format(new Date(DateTimeUtils.julDat2Millis(julDat + timeZoneHrs / 24.0)));
				new Date(DateTimeUtils.julDat2Millis(julDat));
				return s;
			} catch (Exception e) {
				return DateTimeUtils.zeitStrg(julDat, timeZoneHrs);
			}
		}		
	}   
	
	public static String dayOfWeek(double julDat, double timeZoneHrs, String pattern) {
		return dayOfWeek(julDat, timeZoneHrs, pattern, Locale.getDefault());
	}
	
	/**
	 * Only the date's place in a seven-day cycle is kept (realMod by 7), then a fixed base day
	 * number is added before formatting. The first letter is upper-cased with locale l.
	 */
	public static String dayOfWeek(double julDat, double timeZoneHrs, String pattern, Locale l) {
		SimpleDateFormat sFormat = new SimpleDateFormat(pattern, l);
		sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String S = sFormat.format(new Date(DateTimeUtils.julDat2Millis(AstroUtils.realMod(julDat + timeZoneHrs/24.0, 7.0)+ 2455950.0)));
		return  S.substring(0, 1).toUpperCase(l) + S.substring(1);
	}

	public static String dayOfWeek(double julDat, double timeZoneHrs) {		
		return dayOfWeek(julDat, timeZoneHrs, "E");
	}
	
	/**
	 * Null and empty strings are returned unchanged; the upper-casing uses the default locale.
	 */
	public static String inCapital(String str) {
		if (str!=null && str.length()>0) {
			return str.substring(0, 1).toUpperCase() + str.substring(1);
		} else {
			return str;
		}
	}
	
	/**
	 * Newlines are removed and tabs become spaces before parsing.
	 */
	public static double jdCalc(String dateAndTimeStrg, double timeZoneHrs, String datePattern, Locale l) {
		dateAndTimeStrg = dateAndTimeStrg.replace("\n", "").replace("\t", " ").trim();
		
		// Assumes the weekday text is exactly three characters plus a comma: four characters are
		// cut from the input and "EEE," from the pattern.
		if (datePattern.startsWith("EEE,")) {
			dateAndTimeStrg = dateAndTimeStrg.substring(4).trim();
			datePattern = datePattern.replace("EEE,", "").trim();
		}
		
		// H becomes k, so the hour is parsed in the 1 to 24 form.
		SimpleDateFormat formatter = new SimpleDateFormat(datePattern.replace("H", "k"), l);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date d = formatter.parse(dateAndTimeStrg);
			// Subtracting the offset turns local time back into UTC.
			return DateTimeUtils.millis2JulDat(d.getTime()) - timeZoneHrs / 24.0 + DateTimeUtils.JD_ROUND_PREVENTER;
		} catch (ParseException e) {
			// Only ParseException falls back to DateTimeUtils.jdCalc; other exceptions, such as
			// one thrown for a bad pattern, reach the caller.
			e.printStackTrace();
			return DateTimeUtils.jdCalc(dateAndTimeStrg, timeZoneHrs);
		}	
	}
	
}
