/*
 * Holds the Besselian polynomial coefficients of one solar eclipse and evaluates them at a time t
 * in hours, counted from t0_hrs on the day of jd_max. The coefficients come either from a row of
 * EclipseElements.elements chosen by index, or from a comma-separated string whose fields are
 * parsed in a fixed order. jdToT and tToJD fix the shared time origin that every get* polynomial
 * uses, so a value from jdToT can be passed straight into them. The minimum gamma and its time are
 * found lazily by a short iteration and cached together in gamma and tMaximum.
 */
package com.selranor;

import java.util.Locale;
import java.util.StringTokenizer;

// read and handle Bessel elements
public class BesselElements {
   /**
    * Column positions in each row of EclipseElements.elements; only the table constructor and
    * getJDMax(int) use them, while the string constructor reads its fields in its own order with
    * delta T last.
    */
   protected static final int JD_MAX = 0;
   protected static final int T0_HRS = 1;
   protected static final int T_MIN = 2;
   protected static final int T_MAX = 3;
   protected static final int DELTA_UTC = 4;
   protected static final int DELTA_T = 5;
   protected static final int X0 = 6;
   protected static final int X1 = 7;
   protected static final int X2 = 8;
   protected static final int X3 = 9;
   protected static final int Y0 = 10;
   protected static final int Y1 = 11;
   protected static final int Y2 = 12;
   protected static final int Y3 = 13;
   protected static final int D0 = 14;
   protected static final int D1 = 15;
   protected static final int D2 = 16;
   protected static final int M0 = 17;
   protected static final int M1 = 18;
   protected static final int M2 = 19;
   protected static final int L10 = 20;
   protected static final int L11 = 21;
   protected static final int L12 = 22;
   protected static final int L20 = 23;
   protected static final int L21 = 24;
   protected static final int L22 = 25;
   protected static final int TAN_F1 = 26;
   protected static final int TAN_F2 = 27;

   /**
    * tMaximum and gamma start at this sentinel and are tested against it by exact equality to
    * decide whether iterateMinGamma must run.
    */
   private final double INVALID = -999.;

   public int eclipseNo;
   public double jd_max;
   public double t0_hrs;
   public double t_min;
   public double t_max;
   public double delta_UTC;
   public double delta_T;
   public double x0;
   public double x1;
   public double x2;
   public double x3;
   public double y0;
   public double y1;
   public double y2;
   public double y3;
   public double d0;
   public double d1;
   public double d2;
   public double m0;
   public double m1;
   public double m2;
   public double l10;
   public double l11;
   public double l12;
   public double l20;
   public double l21;
   public double l22;
   public double tan_f1;
   public double tan_f2;
   /**
    * Element string for user eclipses, extended with delta T when the string lacked it; stays
    * empty for table eclipses.
    */
   public String elemString;

   private double tMaximum = INVALID;
   private double gamma = INVALID;

   /**
    * With t_min set to 999 and t_max to -999, isValidT is false for every t; coefficients and
    * delta values keep their default 0.
    */
   public BesselElements() {
      this.eclipseNo = -1;
      this.jd_max = INVALID;
      this.t0_hrs = INVALID;
      this.t_min = -INVALID;
      this.t_max = INVALID;
      this.tMaximum = INVALID;
      this.gamma = INVALID;
      this.elemString = "";
   }    // default constructor

   // read Bessel elements for specified eclipse no.
   public BesselElements(final int et) {
      this.eclipseNo = et;
      this.jd_max = EclipseElements.elements[et][JD_MAX];
      this.t0_hrs = EclipseElements.elements[et][T0_HRS];
      this.t_min = EclipseElements.elements[et][T_MIN];
      this.t_max = EclipseElements.elements[et][T_MAX];
      this.delta_UTC = EclipseElements.elements[et][DELTA_UTC];
      this.delta_T = EclipseElements.elements[et][DELTA_T];

      this.x0 = EclipseElements.elements[et][X0];
      this.x1 = EclipseElements.elements[et][X1];
      this.x2 = EclipseElements.elements[et][X2];
      this.x3 = EclipseElements.elements[et][X3];
      this.y0 = EclipseElements.elements[et][Y0];
      this.y1 = EclipseElements.elements[et][Y1];
      this.y2 = EclipseElements.elements[et][Y2];
      this.y3 = EclipseElements.elements[et][Y3];
      this.d0 = EclipseElements.elements[et][D0];
      this.d1 = EclipseElements.elements[et][D1];
      this.d2 = EclipseElements.elements[et][D2];
      this.m0 = EclipseElements.elements[et][M0];
      this.m1 = EclipseElements.elements[et][M1];
      this.m2 = EclipseElements.elements[et][M2];
      this.l10 = EclipseElements.elements[et][L10];
      this.l11 = EclipseElements.elements[et][L11];
      this.l12 = EclipseElements.elements[et][L12];
      this.l20 = EclipseElements.elements[et][L20];
      this.l21 = EclipseElements.elements[et][L21];
      this.l22 = EclipseElements.elements[et][L22];
      this.tan_f1 = EclipseElements.elements[et][TAN_F1];
      this.tan_f2 = EclipseElements.elements[et][TAN_F2];
      this.tMaximum = INVALID;
      this.gamma = INVALID;
      this.elemString = "";
   }    // constructor for predefined eclipses

   // constructor for user eclipses
   public BesselElements(final int eclipseNo, final String elemStr, final double deltaT_seconds) {
      this.eclipseNo = eclipseNo;
      this.delta_UTC = deltaT_seconds;
      this.delta_T = deltaT_seconds;
      this.elemString = elemStr;
      // A string with fewer than 28 fields makes nextToken throw NoSuchElementException, and a
      // non-numeric field makes parseDouble throw NumberFormatException.
      final StringTokenizer tok = new StringTokenizer(elemStr, ",");
      // skip the first two fields
      tok.nextToken();
      tok.nextToken();

      this.jd_max = Double.parseDouble(tok.nextToken());
      this.t0_hrs = Double.parseDouble(tok.nextToken());
      this.t_min = Double.parseDouble(tok.nextToken());
      this.t_max = Double.parseDouble(tok.nextToken());
      this.x0 = Double.parseDouble(tok.nextToken());
      this.x1 = Double.parseDouble(tok.nextToken());
      this.x2 = Double.parseDouble(tok.nextToken());
      this.x3 = Double.parseDouble(tok.nextToken());
      this.y0 = Double.parseDouble(tok.nextToken());
      this.y1 = Double.parseDouble(tok.nextToken());
      this.y2 = Double.parseDouble(tok.nextToken());
      this.y3 = Double.parseDouble(tok.nextToken());
      this.d0 = Double.parseDouble(tok.nextToken());
      this.d1 = Double.parseDouble(tok.nextToken());
      this.d2 = Double.parseDouble(tok.nextToken());
      this.m0 = Double.parseDouble(tok.nextToken());
      this.m1 = Double.parseDouble(tok.nextToken());
      this.m2 = Double.parseDouble(tok.nextToken());
      this.l10 = Double.parseDouble(tok.nextToken());
      this.l11 = Double.parseDouble(tok.nextToken());
      this.l12 = Double.parseDouble(tok.nextToken());
      this.l20 = Double.parseDouble(tok.nextToken());
      this.l21 = Double.parseDouble(tok.nextToken());
      this.l22 = Double.parseDouble(tok.nextToken());
      this.tan_f1 = Double.parseDouble(tok.nextToken());
      this.tan_f2 = Double.parseDouble(tok.nextToken());
      // Without the 29th field the given delta T is appended with two decimals and a dot
      // separator, so elemString always ends in delta T; 69.184 appends ",69.18".
      if (tok.hasMoreTokens()) {
         this.delta_T = Double.parseDouble(tok.nextToken());
         this.delta_UTC = this.delta_T;
      } else {
         this.elemString += String.format(Locale.US, ",%.2f", this.delta_T);
      }

      this.tMaximum = INVALID;
      this.gamma = INVALID;
   }

   public double jdToT(final double jdTDT) {
      // Julian date of 0h on the day holding jd_max: jd_max 2460409.78 gives floor(2460410.28) -
      // 0.5 = 2460409.5; with t0_hrs 18, jdTDT 2460410.25 then gives 0.75 * 24 - 18 = 0.
      final double t0JD = Math.floor(this.jd_max + 0.5) - 0.5;
      return (jdTDT - t0JD) * 24. - this.t0_hrs;
   }

   public double tToJD(final double t_Hrs) {
      // Inverse of jdToT using the same day origin, so tToJD(jdToT(j)) returns j up to rounding.
      final double t = t_Hrs + this.t0_hrs;
      return Math.floor(this.jd_max + 0.5) - 0.5 + t / 24.;
   }

   public boolean isValidT(final double t_Hrs) {
      // Both bounds are inclusive.
      if ((t_Hrs >= this.t_min) && (t_Hrs <= this.t_max)) {
         return true;
      } else {
         return false;
      }
   }

   public double getX(final double t_Hrs) {
      // Cubic in t evaluated by Horner's scheme; getY has the same form.
      return this.x0 + (this.x1 + (this.x2 + this.x3 * t_Hrs) * t_Hrs) * t_Hrs;
   }

   public double getDX(final double t_Hrs) {
      // First derivative of getX per hour; getDY mirrors it for y.
      return this.x1 + (2 * this.x2 + 3 * this.x3 * t_Hrs) * t_Hrs;
   }

   public double getY(final double t_Hrs) {
      return this.y0 + (this.y1 + (this.y2 + this.y3 * t_Hrs) * t_Hrs) * t_Hrs;
   }

   public double getDY(final double t_Hrs) {
      return this.y1 + (2 * this.y2 + 3 * this.y3 * t_Hrs) * t_Hrs;
   }

   public double getDDeg(final double t_Hrs) {
      return this.d0 + (this.d1 + this.d2 * t_Hrs) * t_Hrs;
   }

   public double getDRad(final double t_Hrs) {
      return Math.toRadians(this.getDDeg(t_Hrs));
   }

   public double getDDRad(final double t_Hrs) {
      // Hourly rate of d, converted from degrees to radians like getDRad.
      return Math.toRadians(this.d1 + 2 * this.d2 * t_Hrs);
   }

   public double getMDeg(final double t_Hrs) {
      double m = this.m0 + (this.m1 + this.m2 * t_Hrs) * t_Hrs;
      // Only values above 360 are reduced, by whole turns: 725 becomes 365, then 5; exactly 360
      // and negative values are returned unchanged.
      while (m > 360)
         m -= 360;
      return m;
   }

   public double getMRad(final double t_Hrs) {
      return Math.toRadians(this.getMDeg(t_Hrs));
   }

   public double getDMRad(final double t_Hrs) {
      return Math.toRadians(this.m1 + 2 * this.m2 * t_Hrs);
   }

   public double getL1(final double t_Hrs) {
      return this.l10 + (this.l11 + this.l12 * t_Hrs) * t_Hrs;
   }

   public double getDL1(final double t_Hrs) {
      // Hourly rates of l1 and l2 are the linear term plus twice the quadratic term times t.
      return this.l11 + 2 * this.l12 * t_Hrs;
   }

   public double getL2(final double t_Hrs) {
      return this.l20 + (this.l21 + this.l22 * t_Hrs) * t_Hrs;
   }

   public double getDL2(final double t_Hrs) {
      return this.l21 + 2 * this.l22 * t_Hrs;
   }

   public double getDeltaTDays() {
      // delta_T is in seconds and a day has 86400, so 69.184 gives about 0.0008007 days.
      return this.delta_T / 86400.;
   }

   public double getDeltaUTCDays() {
      return this.delta_UTC / 86400.;
   }

   public double getGamma(final double t_Hrs) {
      final double x = this.getX(t_Hrs);
      final double y = this.getY(t_Hrs);
      // Distance of (x, y) from the origin carrying the sign of y; when y is exactly 0, signum
      // yields 0 and so does the result.
      return Math.sqrt(x * x + y * y) * Math.signum(y);
   }

   // get minimum gamma
   public double getMinGamma() {
      // Computed once and then cached.
      if (this.gamma == INVALID)
         this.iterateMinGamma();

      // The first call runs iterateMinGamma, which also fills tMaximum; later calls return the
      // cached value.
      return this.gamma;
   }

   /**
    * Starts at the time of jd_max and takes Newton-style steps toward the time where x² + y² is
    * smallest, then caches gamma at that time and the time itself.
    */
   private void iterateMinGamma() {
      double t_Hrs = this.jdToT(this.jd_max);
      int iter = 0;
      do {
         // quick and dirty iteration
         final double x = this.getX(t_Hrs);
         final double dx = this.getDX(t_Hrs);
         final double y = this.getY(t_Hrs);
         final double dy = this.getDY(t_Hrs);
         final double n_12 = dx * dx + dy * dy;
         // Minimising (x + dx·t)² + (y + dy·t)² over t gives t = -(x·dx + y·dy)/(dx² + dy²), the
         // step to the closest approach of the locally linear motion.
         final double t = -(x * dx + y * dy) / n_12;
         t_Hrs += t;
         // At most three steps are taken; the loop stops earlier once a step is no larger than
         // 1e-4 hours (0.36 s).
         if (++iter < 3)
            if (Math.abs(t) > 1e-4)
               continue;

         break;
      } while (true);
      this.gamma = this.getGamma(t_Hrs);
      this.tMaximum = t_Hrs;
   }

   // get time of minimum gamma
   public double tMinGamma() {
      double ans;
      // tMinGamma and getMinGamma share the cache, so whichever is called first fills both fields.
      if (this.tMaximum != INVALID) {
         ans = this.tMaximum;
      } else {
         this.iterateMinGamma();
         ans = this.tMaximum;
      }
      return ans;
   }

   public double getRaRad(final double jdTDT) {
      final double tHrs = this.jdToT(jdTDT);
      double ans = this.getMDeg(tHrs);
      // Greenwich sidereal time at UT (the TDT date minus delta T) in degrees, less m, is wrapped
      // into [0, 360) and then converted to radians.
      ans = 15. * siderealTime(jdTDT - this.getDeltaTDays(), 0) - ans;
      while (ans >= 360.)
         ans -= 360.;
      while (ans < 0.)
         ans += 360.;

      return Math.toRadians(ans);
   }

   /**
    * Remainder in [0, teiler) for positive teiler, via the fractional part of the quotient: -1 mod
    * 24 gives frac(-0.041667) * 24 = 23; a zero divisor returns 0.
    */
   private static double realMod(final double zahl, final double teiler) {
      if (teiler != 0.) {
         return BesselElements.frac(zahl / teiler) * teiler;
      } else {
         return 0.;
      }
   }    // real mod

   private static double frac(final double number) {
      // In [0, 1) for finite input, also for negatives: frac(-0.25) is 0.75.
      return number - Math.floor(number);
   }    // frac()

   // get sidereal time
   public static double siderealTime(final double julDat, final double lonDeg) {
      // Linear term in days since JD 2443873.5, plus longitude in hours, plus hours since 0h of
      // the date (frac of JD + 0.5, times 24), reduced to [0, 24); at julDat 2443873.5 and lonDeg
      // 0 this is about 6.6047.
      final double h = 6.604441111 + 0.06570982237 * (julDat - 2443873.5) + lonDeg / 15. + BesselElements.frac(0.50001 + julDat) * 24.;
      return BesselElements.realMod(h, 24.0);
   }

   public static double getJDMax(final int eclipseNo) {
      return EclipseElements.elements[eclipseNo][JD_MAX];
   }

   /**
    * Reads only the third comma field, matching the two skipped fields of the string constructor;
    * short or non-numeric input throws as it does there.
    */
   public static double getJDMax(final String elemString) {
      final StringTokenizer tok = new StringTokenizer(elemString, ",");
      tok.nextToken();
      tok.nextToken();
      return Double.parseDouble(tok.nextToken());
   }
}
