/*
 * Extends the AstroLib rise/set calculator with a search that finds, within one day from a start
 * date, the rise, set and culmination times and azimuths for the body and altitude threshold
 * chosen by rsType, plus a helper that applies it with rsType 0 to the local day of a date.
 * getTimesExtended samples the body hourly through PlanetoidData, brackets each event between two
 * samples and refines it iteratively. Two small routines compute low-precision right ascension and
 * declination from a Julian date.
 */
package sylelor.utils;

import com.mhuss.AstroLib.AstroOps;
import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.TimePair;

public class RiseSet extends com.mhuss.AstroLib.RiseSet
{

public static final int GOLDEN_HOUR = 5;
public static final double GOLDEN_HOUR_ALT = Math.toRadians(6);

/**
 * Marks an azimuth entry whose event was not found.
 */
public static final double INVALID_ANGLE = -999.9;

public static final double SUN_RISE_ALT	=  -0.014538592669112763;




  /**
   * Low-precision lunar position for Julian date jd, written into ra_de (at least two entries):
   * index 0 wrapped to non-negative, index 1 the declination, in radians. t counts Julian
   * centuries from JD 2451545.0.
   */
  void mini_moon(double jd, double[] ra_de)
  {
    double t, l0, l, ls, d, f, dl, s, h, n, l_moon, b, v;
    double arc = 206264.8062;
    double coseps = 0.91748;
    double sineps = 0.39778;

    t = (jd - AstroUtils.JD2000)/36525.;

    l0 = AstroUtils.frac(.606433 + 1336.855225 * t);
    l = 2. * Math.PI * AstroUtils.frac(.374897 + 1325.552410 * t);
    ls = 2. * Math.PI * AstroUtils.frac(.993133 + 99.997361 * t);
    d = 2. * Math.PI * AstroUtils.frac(.827361 + 1236.853086 * t);
    f = 2. * Math.PI * AstroUtils.frac(.259086 + 1342.227825 * t);

    dl = 
      22640 * Math.sin(l)-4586 * Math.sin(l - d - d)+2370 * Math.sin(d + d)+769 * Math.sin(l + l)-
      668 * Math.sin(ls)-412 * Math.sin(f + f)-212 * Math.sin(l + l - d - d)-206 * Math.sin(l + ls - d - d)+
      192 * Math.sin(l + d + d)-165 * Math.sin(ls - d - d)-125 * Math.sin(d)-110 * Math.sin(l + ls)+
      148 * Math.sin(l - ls)-55 * Math.sin(f + f - d - d);

    s = f + (dl + 412 * Math.sin(2.*f) + 541 * Math.sin(ls))/arc;
    h = f - d - d;
    n = 
      -526 * Math.sin(h) + 44 * Math.sin(l + h) - 31 * Math.sin(-l  + h)- 23 * Math.sin(ls + h) +
      11 * Math.sin(-ls + h) - 25 * Math.sin(-l - l  + f) + 21 * Math.sin(-l + f);

    l_moon = 2 * Math.PI * AstroUtils.frac((l0 + dl/1296000));
    b = (18520.0 * Math.sin(s) + n) / arc;

    v = Math.cos(b);
    double x,y,z;
    x=v * Math.cos(l_moon);
    v=v * Math.sin(l_moon);
    z = Math.sin(b);
    y=coseps * v - sineps * z;
    z=sineps * v + coseps * z;
    // (x, y, z) is a unit vector, so rho is the length of its x-y part; 2*atan(y/(x+rho)) is the
    // half-angle form of atan2(y, x), giving a value in (-π, π] that the next step wraps to [0,
    // 2π).
    double rho = Math.sqrt(1. - z*z);
    ra_de[1] = Math.atan(z/rho);
    ra_de[0] = 2 * Math.atan(y/(x + rho));
    if (ra_de[0] < 0) ra_de[0]+= (2*Math.PI);
  }


	/**
	 * Same ra_de layout as mini_moon: corrects the mean anomaly ls into a longitude l, then
	 * rotates that unit vector with the fixed cos/sin pair before the same angle conversion.
	 */
	void mini_sun(double jd, double[] ra_de)
	{
	  double t, ls, l, dl, x, y, z;
	  double coseps = 0.91748;
	  double sineps = 0.39778;
	
	  t = (jd - AstroUtils.JD2000)/36525;
	  ls = 2*Math.PI * AstroUtils.frac(.993133 + 99.997361 * t);
	  dl = 6893 * Math.sin(ls) + 72 * Math.sin(2 * ls);
	  l = 2*Math.PI * AstroUtils.frac(.7859453 + ls/(2*Math.PI) + (6191.2 * t + dl)/1296000);
	
	  y = Math.sin(l);
	  x = Math.cos(l);
	
	  z=sineps * y;
	  y *= coseps;
	  double rho = Math.sqrt(1. - z*z);
	  ra_de[1] = Math.atan(z/rho);
	  ra_de[0] = 2 * Math.atan(y/(x + rho));
	  if (ra_de[0] < 0) ra_de[0] +=  2*Math.PI;
	}


/**
 * Overload that discards the azimuths.
 */
public static TimePair getTimesExtended( int rsType, double jd0, ObsInfo o, PlanetoidData pd) {
	double azimut[] = new double[3];
	return getTimesExtended(rsType,jd0,o,pd,azimut);
}
/**
 * Returns fractions of a day after jd0 in a (rise), b (set) and c (culmination), each -1 if
 * absent, and writes the matching azimuths into azimut[0..2], INVALID_ANGLE if absent; only the
 * first event of each kind is kept.
 */
public static TimePair getTimesExtended( int rsType, double jd0, ObsInfo o, PlanetoidData pd, double azimut[]) {
		
		// rsType above 10 selects body rsType-10, 1 and 20 force body 10, and every other value
		// keeps 3.
		int planetID = 3;
		if (rsType > 10)
			planetID = rsType - 10;
		
		double rsalt  = SUN_ALT;
		switch(rsType) {
		case 0:
		case 10:
			rsalt = SUN_ALT;
			break;
		case 20:
		case 1:
			rsalt = MOON_ALT;
			planetID = 10;
			break;
		case 2:
			rsalt = C_TWI_ALT;
			break;
		case 3:
			rsalt = N_TWI_ALT;
			break;
		case 4:
			rsalt = A_TWI_ALT;
			break;
		case GOLDEN_HOUR:
			rsalt = GOLDEN_HOUR_ALT;
			break;
		default:
			rsalt = PLANET_ALT;
			break;
		}
		
		TimePair riset = new TimePair(-1,-1,-1); // -1 marks an event that was not found
		azimut[0] = INVALID_ANGLE;
		azimut[1] = INVALID_ANGLE;
		azimut[2] = INVALID_ANGLE;
	
		double diff_alt[] = new double[25];
		double diff_ha[] = new double[25];
	
		int h;
		double alt; 
	
		// 25 samples, hour 0 through 24, so the 24 intervals cover the whole day.
		for ( h=0;h<=24;h++) {
			pd.calc(planetID, jd0 + AstroOps.toDays(h), 0.0, o, false, false);
			try {
				diff_alt[h] =  pd.getAltAzLat() - rsalt;
				diff_ha[h] = pd.hourAngle();
			} catch (NoInitException e) {
				//keep compiler happy
			}
		}
		
		for ( h=0;h<24;h++) {
			// 1 = rise, 2 = set, 3 = culmination
			int has_crossing = 0;
			// A sign change of altitude minus threshold marks rise (upward) or set; an hour angle
			// moving from non-positive to positive marks culmination and overrides rise or set in
			// that hour.
			if ( diff_alt[h] <= 0 && diff_alt[h+1] > 0  ) {
				has_crossing = 1;
			}
			else if ( diff_alt[h] > 0 && diff_alt[h+1] <= 0  ) {
				has_crossing = 2;
			}
			if (diff_ha[h] <= 0 && diff_ha[h+1] > 0) {
				has_crossing = 3;
			}
			if ( has_crossing != 0 ) {
				int count = 0 ;
				double jd = AstroOps.toDays(h);
				double residual = 1;
				// These are needed to estimate derivatives
				double alt0  = diff_alt[h];
				// The one-hour differences serve as a fixed slope for every refinement step.
				double altDiff =  diff_alt[h+1] - alt0;
				double ha0 = diff_ha[h];
				double haDiff = diff_ha[h+1] - ha0;
				double az =  INVALID_ANGLE;
				// Newton step in days: diff_alt -0.02 then 0.03 gives altDiff 0.05 and a step of
				// 0.02/0.05/24 ≈ 0.0167 day (0.4 h) past hour h; at most 10 steps, stopping once a
				// step is not above 0.0001.
				while (residual > .0001 && count < 10 ) {
					count++ ;
					if ( has_crossing == 3 && riset.c == -1 )
						residual=-ha0/haDiff/24.0;
					else
						residual=-alt0/altDiff/24.0;
					jd += residual;
					pd.calc(planetID, jd0 + jd, 0.0, o, false, false);
					try {
						alt = pd.getAltAzLat();
						alt0  = alt - rsalt;
						ha0 = pd.hourAngle();
						az = Math.PI - pd.getAltAzLon();
					} catch (NoInitException e) {
						//keep compiler happy
					}
				}
	
				if (1 == has_crossing && riset.a == -1) {
					riset.a=jd;
					azimut[0] = az;
				}
				else if (2 == has_crossing && riset.b == -1) {
					riset.b=jd;
					azimut[1] = az;
				}
				else if (3 == has_crossing && riset.c == -1) {
					riset.c=jd;
					azimut[2] = az;
				}
			}
		}
		return riset;
	}


public static void sunRiseSetCulm( double jd, double tz, GeoCoordinate location, double[] rsc ) {

	double azimut[] = new double[3];
	sunRiseSetCulm( jd, tz, location, rsc,azimut);

	
}
/**
 * Fills rsc with Julian dates of rise, set and culmination for the local day containing jd; an
 * event not found yields begDayJD - 1.
 */
public static void sunRiseSetCulm( double jd, double tz, GeoCoordinate location, double[] rsc , double[] azimut) {

	// The observer gets tz rounded to whole hours, while begDayJD uses the unrounded tz.
	ObsInfo observer = new ObsInfo(new Latitude(location.getLat()), new Longitude(location.getLon()), (int)Math.round(tz));
	
	PlanetoidData pd = new PlanetoidData(0,jd,observer);
		
	//find time of midnight
	double begDayJD = Math.floor( jd - 0.5 + tz/24. ) + 0.5 - tz/24.;
	
	TimePair tRCS = getTimesExtended( 0, begDayJD, observer,pd,azimut);
	
	rsc[0] = begDayJD + tRCS.a;
	rsc[1] = begDayJD + tRCS.b;
	rsc[2] = begDayJD + tRCS.c;	
	
}

}
