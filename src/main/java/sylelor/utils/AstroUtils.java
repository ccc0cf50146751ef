package sylelor.utils;

import android.widget.TextView;

import java.util.Locale;
import java.util.StringTokenizer;

public class AstroUtils {

	public static final String TAG = "AstroUtils"; //$NON-NLS-1$

	/** mean distance sun-earth [km] */
	public static final double AE = 149.59787069100e+06;

	/** gaussian constant */
	public static final double KGAUSS = 0.01720209895;

	/** light travel time in days for 1 AE */
	public static final double TLIGHT = 0.00577551831;

	/** mean lunation time [days] */
	public static final double LUNATIONTIME = 29.530588861;

	/** fundamental epoch 1950 JD*/
	public static final double JD1950 = 2433282.423;

	/** fundamental epoch 2000 JD*/
	public static final double JD2000 = 2451545;
	
	/** average middle distance earth-moon */
	public static final double MONDENTF = 380000;  // km
	
	/** Radien in km */
	public static final double R_SUN = 695500;
	public static final double R_MOON = 1735;
	
	/** light speed, km/s */
	public static final double LIGHTSPEED = 299792.458;
	
	/** ellipsoid radius equator and pole, mean radius (km) */
	public static final double ERDAEQ = 6378.1370;
	public static final double ERDPOL = 6356.7523;
	public static final double R_EARTH = 6367.4446499999995;

	public static final double TWO_PI = 2 * Math.PI;
	public static final double HALF_PI = Math.PI / 2;
	
	/** Obliquity of the ecliptic for epoch 2000 [deg] */
	public static final double EPS2000 = 23.439291111;
	
	public static final double RADFAKT = Math.PI / 180;
	public static final double DEGFAKT = 180 / Math.PI;
	
	/*
	 * format of longitude:
	 * values between 0 and 2* Pi
	 */
	public static double longAngle(double angle) {
		// The result lies in [0, 2*Pi]; exactly 2*Pi is kept. Far-out values take one loop pass
		// per turn.
		while (angle < 0)
			angle += 2 * Math.PI;
		while (angle > 2 * Math.PI)
			angle -= 2 * Math.PI;
		return angle;
	}
	
	/*
	 * format of latitude:
	 * values between -Pi and +Pi
	 */
	public static double latAngle(double angle) {
		while (angle < Math.PI)
			angle += 2 * Math.PI;
		while (angle > Math.PI)
			angle -= 2 * Math.PI;
		return angle;
	}
	
	@SuppressWarnings("boxing")
	public static String DMSStrgDeg(double angleDeg, String format) {
		return DMSStrg(angleDeg * RADFAKT, format);
	}
	
	/**
	 * This shared locale governs all number formatting in this class.
	 */
	public static Locale locale = Locale.getDefault();
	
	@SuppressWarnings("boxing")
	public static String DMSStrg(double angleRad, String format) {
		String sign = ""; //$NON-NLS-1$
		if (angleRad >= 0) {
			sign = "+"; //$NON-NLS-1$
			// Angles of 100 degrees or more get no plus sign; negative angles always get "-".
			if (angleRad >= Math.toRadians(100))
				sign = ""; //$NON-NLS-1$
		} else 
			sign = "-"; //$NON-NLS-1$
		return sign + degreeStrg(Math.abs(angleRad), "\u00B0", "'", "\"", format); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	@SuppressWarnings("boxing")
	public static String HMSStrg(double angle, String format) {
		// One hour equals 15 degrees, so dividing the radian angle by 15 makes degreeStrg print
		// hours, minutes and seconds.
		return degreeStrg(angle/15, "h", "m", "s", format); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static String degreeStrg(double angle, String u1, String u2, String u3, String format) {
		double angleDeg = Math.abs(Math.toDegrees(angle));
		// The zero flag pads minutes and seconds to two digits; the Arabic locale leaves it out.
		String blank = " %0"; //$NON-NLS-1$
		if (locale.getLanguage().startsWith("ar")) //$NON-NLS-1$
			blank = " %"; //$NON-NLS-1$
		String strg;
		// Rounding
		if (format.startsWith("dms")) { //$NON-NLS-1$
			double roundFact = 3600 * Math.pow(10, format.charAt(format.length()-1)-'0');
			// Adding a tenth of the rounding step keeps the later floor and frac from landing just
			// below a whole minute or second. For example, "dms1" gives roundFact 36000, a tenth
			// of an arcsecond.
			angleDeg = Math.round(angleDeg*roundFact) / roundFact + 0.1/roundFact;
		}
		else if (format.startsWith("dm")) { //$NON-NLS-1$
			double roundFact = 60 * Math.pow(10, format.charAt(format.length()-1)-'0');
			angleDeg = Math.round(angleDeg*roundFact) / roundFact + 0.1/roundFact;
		}
		// The format must end in a digit that gives the decimals of the last field. Width is 2 for
		// no decimals, else 3+decimals, e.g. 1 decimal gives "%04.1f" in the seconds field.
		int decimals = format.charAt(format.length()-1)-'0';
		final int length = decimals==0?2:3+decimals;
		if (format.startsWith("dm")) { //$NON-NLS-1$
			double degree = Math.floor(angleDeg)*Math.signum(angle);
			double min = frac(angleDeg) * 60;
			if (format.startsWith("dms")) { //$NON-NLS-1$
				double sec = frac(min)*60;
				// This reduces min to whole minutes, so "%2.0f" cannot round it up while the
				// seconds are printed separately.
				min = min - sec / 60;
				strg = String.format(locale, "%2.0f"+u1+blank+"2.0f"+u2+blank+length+"."+decimals+"f"+u3, degree, min, sec); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			}
			else
				strg = String.format(locale, "%2.0f"+u1+blank+length+"."+decimals+"f"+u2, degree, min); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		else
			strg = String.format(locale, "%"+length+"."+decimals+"f"+u1, Math.toDegrees(angle)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return strg;
	}

	/*
	 * Fractional part of a float number
	 */
	public static double frac(double x) {
		return x - Math.floor(x);
	}

	public static float frac(float x) {
		return (float) (x - Math.floor(x));
	}

	public static float sqr(float x) {
		return x * x;
	}

	public static double sqr(double x) {
		return x * x;
	}

	/**
	 * Modulo Funktion für reelle Zahlen
	 *
	 * @param x
	 *            1te Zahl
	 * @param t
	 *            2te Zahl
	 * @return Divisionsrest
	 */
	public static double realMod(double x, double t) {
		if (t != 0) {
			// The result takes the sign of t, e.g. realMod(-1, 24) = 23. t == 0 yields 0 instead
			// of NaN.
			return (t * frac(x / t));
		} else {
			return 0.0;
		}
	}
	
	/*
	 * Rundet einen Gleitkommawert auf ein Vielfaches von xx
	 * @param x Wert
	 * @param xx Rasterweite, z.B. 1e-4; bei 0 bleibt der Wert unverändert
	 * @return gerundeter Wert
	 */
	public static double roundFloat(double x, double xx) {
		if (xx!=0)
			return Math.round(x/xx)*xx;
		else
			return x;
    }

	/**
	 * Umrechnung Bogenmaß<-->Grad
	 * 
	 * @param rad
	 *            Winkel im Bogenmaß
	 * @return Winkel in Grad
	 */
	public static double RadDeg(double rad) {
		return rad * DEGFAKT;
	}

	/**
	 * Umrechnung Grad<-->Bogenmaß
	 * 
	 * @param deg
	 *            Winkel in Grad
	 * @return Winkel im Bogenmaß
	 */
	public static double degRad(double deg) {
		return deg * RADFAKT;
	}

	/*
	 * Entfernt HTML-Tags; Absatz- und Zeilenumbruch-Tags werden zu Zeilenumbrüchen
	 * @param s
	 * @return
	 */
	public static String stripHTML(String s) {
		String s1 = s;
		s1 = s1.replaceAll("<P>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		s1 = s1.replaceAll("<p>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		s1 = s1.replaceAll("<BR>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		s1 = s1.replaceAll("<br>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The non-greedy match removes each tag separately and keeps the text between tags.
		s1 = s1.replaceAll("\\<.*?>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		s1 = s1.replaceAll("&nbsp;", " "); //$NON-NLS-1$ //$NON-NLS-2$
		s1 = s1.replaceAll("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
		s1 = s1.trim();
		return s1;
	}

	/*
	 * Numeric value of first number token in a string
	 */
	public static double firstVal(String strg) {
		StringTokenizer ST = new StringTokenizer(strg);
		double temp = 0;
		boolean success = false;
		// Whitespace-separated tokens are tried in order; the result is 0 if none parses.
		while (ST.hasMoreElements()&&!success) {
			try {
				temp = Double.parseDouble(ST.nextToken());
				success = true;
			} catch (Exception nfe) {
			}
		}
		return temp;
	}
	
	public static double getNumeric(TextView tv) {
		return getNumeric(tv.getText().toString());
	}
	
	public static double getNumeric(String s) {
		double res = 0;
		// "a/b" is split at the first slash and both sides are parsed separately. A zero
		// denominator leaves the numerator unchanged, e.g. "1/4" gives 0.25 and "3/0" gives 3.
		if (s.contains("/")) { //$NON-NLS-1$
			res = getNumeric(s.substring(0, s.indexOf("/"))); //$NON-NLS-1$
			double p2 = getNumeric(s.substring(s.indexOf("/")+1)); //$NON-NLS-1$
			if (p2 != 0)
				res = res/p2;
		} else {
			// Characters other than digits, signs and separators become blanks, and only the first
			// remaining token is parsed. For example, "3,5 km" becomes 3.5; anything unparsable
			// yields 0.
			s = s.replaceAll("[^\\d.,+-]",  //$NON-NLS-1$
            " "). //$NON-NLS-1$
            trim();
			if (s.contains(" ")) //$NON-NLS-1$
				s = s.substring(0, s.indexOf(" ")); //$NON-NLS-1$
			s = s.replace(",", "."); //$NON-NLS-1$ //$NON-NLS-2$
			s = s.replace("+", ""); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				res = Double.valueOf(s);
			} catch (Throwable t) {
			}
		}
		return res;
	}
	
	public static int getNumericInt(TextView tv) {
		return (int) getNumeric(tv);
	}

	/*
	 * Winkelabstand auf dem Kreis zwischen zwei Winkeln an einem beliebigen
	 * Kreis
	 */
	double Winkelabstand(double w1, double w2) {
		// The result is the unsigned distance in [0, Pi].
		double dw = Math.abs(w1 - w2);
		while (dw > Math.PI)
			dw = Math.abs(2 * Math.PI - dw);
		return dw;
	}

	/*
	 * Winkelabstand auf dem Kreis zwischen zwei Winkeln, mit Vorzeichen
	 * [-Pi..+Pi]
	 */
	public static double dAngle(double w1, double w2) {
		// The result is the signed step from w1 to w2 in [-Pi, Pi], e.g. w1=350°, w2=10° gives
		// +20°.
		double dw = w2 - w1;
		while (dw > Math.PI)
			dw -= 2 * Math.PI;
		while (dw < -Math.PI)
			dw += 2 * Math.PI;
		return dw;
	}

	/**
	 * Angular separation and position angle of a second direction
	 * relative to a first one in spherical coordinates
	 *
	 * @param l1
	 *            longitude of first vector
	 * @param b1
	 *            latitude of first vector
	 * @param l2
	 *            longitude of second vector
	 * @param b2
	 *            latitude of second vector
	 * @return separation and position angle
	 */
	public static AnglePair angularSeparation(double l1, double b1, double l2, double b2) {
		double[] lbr = new double[] {(l2-l1), b2, 1};

		// In kartesische Koordinaten umrechnen
		double[] xyz = new double[3];
		polarToCartesian3(lbr, xyz);

		// B1 abziehen
		double[] xz = new double[] {xyz[0], xyz[2]};
		double[] lr = new double[2];
	    cartesianToPolar2(xz, lr);
	    lr[0] -= b1;
	    polarToCartesian2(lr, xz);
	    xyz[0] = xz[0];
	    xyz[2] = xz[1];
		
	    cartesianToPolar3(xyz, lbr);
	    final double positionAngle;
	    final double separation = Math.acos(Math.cos(lbr[0]) * Math.cos(lbr[1]));
		// A zero separation would divide by zero below, so the position angle is set to 0.
		if (separation == 0)
			positionAngle = 0;
		else
			positionAngle = HALF_PI - Math.asin(Math.sin(lbr[1]) / Math.sin(separation));
		if (latAngle(lbr[0]) < 0)
			return new AnglePair(separation, longAngle(TWO_PI - positionAngle));
		else
			return new AnglePair(separation, longAngle(positionAngle));
	}

	/**
	 * Umrechnung der kartesischen Koordinaten x,y,z (rechtssystem) in Polarkoordinaten
	 * @param x
	 * @param y
	 * @param z
	 * @return l, b and r are stored in lbr[3]
	 */
	public static void cartesianToPolar3(double x, double y, double z, double[] lbr) {
		// Longitude comes back in (-Pi, Pi], not normalized. A zero vector gives 0, 0, 0.
		lbr[0] = Math.atan2(y, x);
		lbr[1] = Math.atan2(z, Math.sqrt(x*x+y*y));
		lbr[2] = Math.sqrt(x*x+y*y+z*z);
	}
	
	public static void cartesianToPolar3(double[] xyz, double[] lbr) {
		cartesianToPolar3(xyz[0], xyz[1], xyz[2], lbr);
	}

	public static void cartesianToPolar2(double[] xy, double[] angleRad) {
		angleRad[0] = cartesianToPolarLon(xy[0], xy[1]);
	    angleRad[1] = Math.sqrt(xy[0]*xy[0] + xy[1]*xy[1]);
	}
	
	public static double cartesianToPolarLon(double x, double y) {
		return Math.atan2(y, x);
	}
	
	public static double cartesianToPolarLat(double x, double y, double z) {
		return Math.atan(z/Math.sqrt(x*x+y*y));
	}
	
	/**
	 * Conversion of polar to cartesian coordinates
	 * @param l,b,R  polar coordinates
	 * @param x,y,z  Cartesian coordinates in a right-handed system and the x-axis toward the vernal equinox x=cos(l)*cos(b)*R, y=sin(l)*cos(b)*R, z=sin(b)*R
	 * @return		 result stored to xyz
	 */
 	public static void polarToCartesian3(double l, double b, double r, double[] xyz) {
		double[] lbr = new double[] {l, b, r};
		polarToCartesian3(lbr, xyz);
	}
 	
	public static void polarToCartesian3(double[] lbr, double[] xyz) {
		xyz[0] = lbr[2]*Math.cos(lbr[1])*Math.cos(lbr[0]);
		xyz[1] = lbr[2]*Math.cos(lbr[1])*Math.sin(lbr[0]);
		xyz[2] = lbr[2]*Math.sin(lbr[1]);
	}

	public static void polarToCartesian2(double[] angleRad, double[] xy) {
		xy[0] = angleRad[1]*Math.cos(angleRad[0]);
		xy[1] = angleRad[1]*Math.sin(angleRad[0]);
	}
		
	/*
	 * Azimuth des Horizontpunktes (Auf- oder Untergang) für Sternzeit=Rektaszension
	 * @param de  Deklination des Sterns
	 * @param lat  Lokale Breite des Beobachters
	 * @return  Azimuth des Horizontpunktes, -999 falls der Stern nicht auf- oder untergeht
	 */
	public static double azimutOfRise(double de, double lat) {
		final double BrW=Math.sin(HALF_PI-lat);
		// -999 is returned when |sin(de)/sin(90°-lat)| exceeds 1 (the star never crosses the
		// horizon) or when the observer is at a pole.
		double azRise = -999;
		if (BrW != 0) {
			final double quot = Math.sin(de) / BrW;
			if (Math.abs(quot) <= 1) azRise = HALF_PI-Math.asin(quot);
		}
		return azRise;
	}
	
	/**
	 * Transformation ecliptical -> equatorial
	 * @param eclLEclB  <br>
	 * 			   Input:  {Longitude, Latitude} <br>
	 * @param eklE  <br>
	 * 			   inclination of the ecliptic
	 * @param raDe  <br>
	 * 			   Output: {Right Ascension, Declination} <br>
	 */
	public static void eclipticalToEquatorial(double[] eclLEclB,  double  eklE, double[] raDe) {
		raDe[1] = Math.asin(Math.sin(eclLEclB[1]) * Math.cos(eklE) +
		                    Math.cos(eclLEclB[1]) * Math.sin(eklE) * Math.sin(eclLEclB[0]));
		final double y = -Math.sin(eclLEclB[1]) * Math.sin(eklE) +
		                  Math.cos(eclLEclB[1]) * Math.cos(eklE) * Math.sin(eclLEclB[0]);
		final double x =  Math.cos(raDe[1]) + Math.cos(eclLEclB[1]) * Math.cos(eclLEclB[0]);
		// This is the half-angle form 2*atan(y/(x+r)). x == 0 corresponds to a right ascension of
		// Pi.
		if (x==0) raDe[0] = Math.PI;
		else raDe[0] = 2.0 * Math.atan(y / x);
	}

	
	/*
	 * Umrechnung äquatorial -> horizontal
	 * @param hrAng_DE Stundenwinkel und Deklination
	 * @param latitude Beobachterbreite
	 * @param azimElev Ergebnis: Azimut und Elevation
	 */
	public static void equatorialToAzimutal(double[] hrAng_DE, double latitude, double[] azimElev) {
		// Elevation
		azimElev[1] = Math.asin(Math.sin(latitude)*Math.sin(hrAng_DE[1])
	               + Math.cos(latitude)*Math.cos(hrAng_DE[1])*Math.cos(hrAng_DE[0]));

		// Azimut
		azimElev[0] = 2 *
		    Math.atan(
			  (Math.cos(azimElev[1]) + Math.cos(latitude)*Math.sin(hrAng_DE[1])
			               - Math.sin(latitude)*Math.cos(hrAng_DE[1])*Math.cos(hrAng_DE[0]))
			  /(Math.cos(hrAng_DE[1])*Math.sin(hrAng_DE[0]))
	        );

		// Azimut auf positive Werte bringen
		while (azimElev[0] < 0) azimElev[0] += 2*Math.PI;
	}
	
	/**
	 * Mittlere Sternzeit aus dem Datum and place - approximation
	 * @param julDat julian day
	 * @param longitude_degrees longitude in degree
	 * @return  Sternzeit in Stunden
	 */
	public static double sternzeit(double julDat, double longitude_degrees) {
		// The result is in hours in [0, 24). frac(0.5+julDat) turns the noon-based Julian day into
		// the fraction of the day since midnight, and longitude/15 converts degrees to hours.
		return realMod(6.604441111 + 0.06570982237*(julDat-2443873.5) + longitude_degrees/15
			+ frac(0.50001+julDat)*24, 24);
	}

	/**
	 * Korrektur der Erdoberflächenkoordinaten
	 * @param raDeR   äquatoriale Koordinaten (geozentr.), werden überschrieben <br>
	 * @param julDat  <br>
	 * @param lon     Länge <br>
	 * @param lat     Breite <br>
	 */
	public static void topozReduktion(double[] raDeR, double julDat, double lon, double lat) {
		double[] tmpVec1 = new double[3];
		double[] tmpVec2 = new double[3];
		polarToCartesian3(raDeR, tmpVec1);
		// Erdradius in AE
		polarToCartesian3(Math.toRadians(sternzeit(julDat, lon)*15), Math.toRadians(lat), 4.2563738511707793e-05, tmpVec2);
		// Subtracting the observer vector turns the geocentric position into a topocentric one.
		tmpVec1[0] -= tmpVec2[0];
		tmpVec1[1] -= tmpVec2[1];
		tmpVec1[2] -= tmpVec2[2];
		cartesianToPolar3(tmpVec1, raDeR);
	}
	
	/**
	 * Präzession in ekliptikalen Koordinaten
	 * @param lbr0 ekl. Koordinaten (l, b, R) zum Datum JD0
	 * @param lbr Ergebnis: reduzierte Koordinaten zum Datum JD
	 * @param JD0 Ausgangsdatum
	 * @param JD Datum
	 */
	public static void redEcl(double[] lbr0, double[] lbr, double JD0, double JD) {
		AnglePair lb = new AnglePair();
		lb = redEcl(lbr0[0], lbr0[1], JD0, JD);
		lbr[0] = lb.lon;
		lbr[1] = lb.lat;
		lbr[2] = lbr0[2];		
	}
	
	public static AnglePair redEcl(double eklL, double eklB, double JD0, double JD) {
		double T0 = (JD0-JD2000)/36525; // Julian centuries
		double T = (JD-JD0)/36525;
		double tt, pia, pa, ben, c;
		tt = Math.toRadians(
			(629554.98 + 3289.48*T0
			+ 0.61 * sqr(T0) - (869.81+0.5*T0)*T + 0.04*sqr(T) )
				 / 3600
				 );
		pia = Math.toRadians( ((47.003 - 0.067*T0) * T - 0.033 * sqr(T) )/3600 );
		pa = Math.toRadians( ((5029.097 + 2.222*T0) * T + 1.111 * sqr(T) )/3600 );
	
		ben = Math.asin(Math.sin(pia) * Math.cos(eklB) * Math.sin(tt-eklL) + Math.cos(pia) * Math.sin(eklB));
	
		c = Math.acos( Math.cos(eklB) * Math.cos(tt - eklL)/Math.cos(ben) );
		if (Math.asin( (Math.cos(pia)*Math.cos(eklB)*Math.sin(tt - eklL)
				- Math.sin(pia) * Math.sin(eklB) )/Math.cos(ben) ) < 0)
			c = 2*Math.PI - c;
		return new AnglePair(tt + pa - c, ben);
	}
	
	/**
	 * Präzession in äquatorialen Koordinaten
	 * @param Ra Rektaszension zum Datum JD0
	 * @param De Deklination zum Datum JD0
	 * @param JD0 Ausgangsdatum
	 * @param JD Datum
	 */
	public static AnglePair redEqu(double Ra, double De, double JD0, double JD) {
		double Ra0 = Ra;
		double De0 = De;
		double T0 = (JD0-JD2000)/36525; //Julian centuries
		double T = (JD-JD0)/36525;

		double zeta, za, Theta;
		zeta = (2306.218 + 1.397*T0)*T + 0.302*sqr(T) + 0.018*T*T*T;
		za = Math.toRadians( (zeta + 0.793*sqr(T) )/3600 );
		Theta = (2004.311 - 0.853*T0)*T - 0.427*sqr(T) - 0.042*T*T*T;
		zeta = Math.toRadians(zeta/3600);
		Theta = Math.toRadians(Theta/3600);

		double x = Math.cos(Theta) * Math.cos(De0) * Math.cos(Ra0+zeta) - Math.sin(Theta) * Math.sin(De0);
		double y = Math.cos(De0) * Math.sin(Ra0+zeta);
		double z = Math.sin(Theta) * Math.cos(De0) * Math.cos(Ra0+zeta) + Math.cos(Theta) * Math.sin(De0);
		double[] l_b_rVec = new double[3];
		cartesianToPolar3(x, y, z, l_b_rVec);
		return  new AnglePair(l_b_rVec[0]+za, l_b_rVec[1]);
	}

	/**
	 * &Auml;quatoriale Nutation
	 * @param julDat Datum zur Nutationsbestimmung
	 * @param args äquatoriale Koordinaten (Ra, De, R), werden überschrieben
	 */
	public static void nutat_Aeq(double julDat, double[] args) {
		double T = (julDat - JD2000)/36525;
		double DPSI, DEPS, LS, D1, F, N, EPS;
		double DX, DY, DZ, C, S;
		double[] xyzVec = new double[3];
	
		// Rechtssystem, X-Achse zu Frühlingspunkt
		polarToCartesian3(args, xyzVec);
		LS = TWO_PI * frac(0.993133 + 99.997306*T);
		D1 = TWO_PI * frac(0.827362 + 1236.853087*T);
		F = TWO_PI * frac(0.259089 + 1342.227826*T);
		N = TWO_PI * frac(0.347346 - 5.372447*T);
	
		// Näherung für Nutation
		EPS = 0.4090928 - 0.00022696*T;  //ekl. Schiefe
		DPSI = (-17.2*Math.sin(N) - 1.319*Math.sin(2*(F-D1+N)) - 0.227*Math.sin(2*(F+N))
			+ 0.206*Math.sin(2*N) + 0.143*Math.sin(LS) ) / 206264.8062;
		DEPS = (9.203*Math.cos(N) + 0.574*Math.cos(2*(F-D1+N)) + 0.098*Math.cos(2*(F+N))
			 - 0.09*Math.cos(2*N) )/ 206264.8062;
	
		C = DPSI * Math.cos(EPS);
		S = DPSI * Math.sin(EPS);
		DX = -(xyzVec[1] * C + xyzVec[2] * S);
		DY =  (xyzVec[0] * C   - xyzVec[2] * DEPS);
		DZ =  (xyzVec[0] * S   + xyzVec[1] * DEPS);
		xyzVec[0] += DX;
		xyzVec[1] += DY;
		xyzVec[2] += DZ;
	    cartesianToPolar3(xyzVec, args);
	}

	
	/**
	 * True Ekliptic
	 * @param julDat date
	 * @param eklL ecliptic longitude
	 * @return new Ekliptic Longitude
	 */
	 public static double nutat_Ekl(double julDat, double eklL) {
		double T, DPSI, LS, D, F, N;
		T = (julDat - JD2000) / 36525;
		//Komponenten für Nutationsrechnung
		LS = TWO_PI*frac(0.993133 + 99.997306 * T);
		D = TWO_PI*frac(0.827362 + 1236.853087 * T);
		F = TWO_PI*frac(0.259089 + 1342.227826 * T);
		N = TWO_PI*frac(0.347346 - 5.372447 * T);

		DPSI = (-17.2 * Math.sin(N) - 1.319 * Math.sin(2 * (F - D + N)) -
			0.227 * Math.sin(2 * (F + N)) + 0.206 * Math.sin(2 * N) +
			0.143 * Math.sin(LS)) / 206264.8062;
		return eklL + DPSI;
	}
	
	/**
	 * Refraktion
	 * @param trueElevationRad Höhe des Sterns im Vakuum = wahre Höhe (W), ohne Atm.
	 * @return Brechungskorrektur im Bogenmaß
	 */
	public static double refraction(double trueElevationRad) {
		// 0.0002908882086657216 is one arcminute in radians (Pi/10800), so the bracket is a
		// refraction in arcminutes.
		double brechung = 0.0002908882086657216
		    * (1.02/Math.tan(0.003138/(0.0892+trueElevationRad)+trueElevationRad));
		return brechung;
	}

	/**
	 *
	 * @param trueElevationRad wahre Höhe über dem Horizont
	 * @return sin(z - Refraktion) / sin(z) mit z = Zenitdistanz
	 */
	public static double refractionHeightRadii(double trueElevationRad) {
		double refr = refraction(trueElevationRad);
		double z = HALF_PI - trueElevationRad;
		return Math.sin(z - refr) / Math.sin(z);
	}

	// in Meter
	public static double refractionHeightMeters(double trueElevationRad) {
		// The ratio is scaled by the mean earth radius converted to meters.
		return refractionHeightRadii(trueElevationRad) * R_EARTH * 1000;
	}
	
}
