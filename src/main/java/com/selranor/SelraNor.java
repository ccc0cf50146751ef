/*
 * Computes the local circumstances of a solar eclipse for one observer from static shared state.
 * setObsvconst picks the Bessel elements and the location, getAll then finds mid-eclipse and the
 * contacts c1 to c4, and the getters format values read from those results. Each instant is
 * refined by rebuilding TimeLocDep at a corrected time until the step is within 1e-6 hours or 50
 * steps pass. calcEclipseType then lowers the geometric type by the Sun's altitude at those
 * instants and derives a rise/set code. Because all state is static, only one eclipse and location
 * is held at a time.
 */
package com.selranor;

// This class calculates the eclipse circumstances.
public class SelraNor {
   // eclipse types
   public static final int NO_ECLIPSE = 0;
   public static final int PARTIAL = 1;
   public static final int ANNULAR = 2;
   public static final int TOTAL = 3;
   public static final int HYBRID = 4;

   /**
    * Altitude limit compared with TimeLocDep.altitude; an instant at or below it counts as the Sun
    * being down.
    */
   public static final double SUN_RISE_ALT = -0.014538592669112763;    // sun rise altitude (50')

   /**
    * Set by setObsvconst and read by every calculation; getAll must run after it and before any
    * getter that reads mid or the contacts.
    */
   public static BesselElements elements;
   public static ObsvConst obsvconst;

   public static TimeLocDep mid;
   public static TimeLocDep c1;
   public static TimeLocDep c2;
   public static TimeLocDep c3;
   public static TimeLocDep c4;

   /**
    * Must hold the user element string before setObsvconst is called with a number beyond the
    * predefined table.
    */
   public static String elemString = "";
   public static int eclipseType = NO_ECLIPSE;
   /**
    * 0 for none, 1 and 3 when the Sun rises during the eclipse, 2 and 4 when it sets; 3 and 4 add
    * that it is also down at mid, or for a central eclipse at c3 (rise) or c2 (set).
    */
   public static int riseSetType = NO_ECLIPSE;

   // calculate time depending eclipse parameters
   public static TimeDep timeDependent(final double t_Hrs) {
      return new TimeDep(t_Hrs, elements);
   }

   // calculate time dependent eclipse parameters only
   public static TimeLocDep timeDependentOnly(final double t_Hrs) {
      final TimeLocDep tld = new TimeLocDep();
      // Builds an empty TimeLocDep and fills it through timeDependent with type NO_ECLIPSE,
      // instead of the location-dependent constructor.
      tld.timeDependent(t_Hrs, elements, NO_ECLIPSE);
      return tld;
   }

   // calculate time and location depending eclipse parameters
   public static TimeLocDep timeLocDependent(final double t_Hrs) {
      return new TimeLocDep(t_Hrs, elements, obsvconst);
   }

   public static int getEclipseNumber() {
      return elements.eclipseNo;
   }

   public static double jdToT(final double jdTDT) {
      return elements.jdToT(jdTDT);
   }

   public static TimeLocDep timeLocDependent(final double t_hrs, final int type) {
      return new TimeLocDep(t_hrs, elements, obsvconst, type);
   }

   /**
    * Refines an outer contact from a starting guess; the sign of evType picks the root before or
    * after mid.
    */
   private static TimeLocDep c1c4iterate(final double t_Hrs, final int evType) {
      double sign, n, tmp = 1;
      TimeLocDep circumstances = new TimeLocDep(t_Hrs, elements, obsvconst, evType);

      sign = circumstances.evType < 0 ? -1. : 1.;

      int iter = 0;
      while ((tmp > 1e-6 || tmp < -1e-6) && (iter < 50)) {
         n = Math.sqrt(circumstances.n_2);
         // These three lines form one correction: with n = sqrt(n_2) and s = (a·v - u·b)/(n·l1_),
         // tmp = (u·a + v·b)/n_2 - sign·sqrt(1 - s²)·l1_/n, and the next time is t - tmp.
         tmp = (circumstances.a * circumstances.v - circumstances.u * circumstances.b) / n / circumstances.l1_;
         tmp = Math.sqrt(1 - tmp * tmp) * sign * circumstances.l1_ / n;
         tmp = (circumstances.u * circumstances.a + circumstances.v * circumstances.b) / circumstances.n_2 - tmp;
         circumstances = new TimeLocDep(circumstances.t_Hrs - tmp, elements, obsvconst, evType);
         iter++;
      }
      return circumstances;
   }

   // calculate C1 and C4
   private static void getc1c4() {
      double n, tmp;

      // rough times for C1 and C4
      n = Math.sqrt(mid.n_2);
      // Half-duration estimate from mid's values, sqrt(1 - s²)·l1_/n with s = (a·v - u·b)/(n·l1_);
      // getAll calls this only when the magnitude is positive.
      tmp = mid.a * mid.v - mid.u * mid.b;
      tmp = tmp / n / mid.l1_;
      tmp = Math.sqrt(1 - tmp * tmp) * mid.l1_ / n;

      // Both outer contacts start symmetrically about mid, with evType -2 for the earlier and 2
      // for the later one.
      c1 = c1c4iterate(mid.t_Hrs - tmp, -2);
      c4 = c1c4iterate(mid.t_Hrs + tmp, 2);
   }

   private static TimeLocDep c2c3iterate(final double t_Hrs, final int evType) {
      double sign, n, tmp = 1;
      TimeLocDep circumstances = new TimeLocDep(t_Hrs, elements, obsvconst, evType);

      sign = circumstances.evType < 0 ? -1. : 1.;
      // l2_ enters the correction with its own sign, so a negative l2_ at mid reverses sign to
      // keep each search on its side of mid.
      if (mid.l2_ < 0)
         sign = -sign;

      int iter = 0;
      while ((tmp > 1e-6 || tmp < -1e-6) && (iter < 50)) {
         n = Math.sqrt(circumstances.n_2);
         tmp = (circumstances.a * circumstances.v - circumstances.u * circumstances.b) / n / circumstances.l2_;
         tmp = Math.sqrt(1 - tmp * tmp) * sign * circumstances.l2_ / n;
         tmp = (circumstances.u * circumstances.a + circumstances.v * circumstances.b) / circumstances.n_2 - tmp;
         circumstances = new TimeLocDep(circumstances.t_Hrs - tmp, elements, obsvconst, evType);
         iter++;
      }
      return circumstances;
   }

   // calculate C2 and C3
   private static void getc2c3() {
      double n, tmp;

      n = Math.sqrt(mid.n_2);
      tmp = mid.a * mid.v - mid.u * mid.b;
      tmp = tmp / n / mid.l2_;
      tmp = Math.sqrt(1 - tmp * tmp) * mid.l2_ / n;
      // With negative l2_, tmp is negative too, so mid + tmp is the earlier start: l2_ = -0.005
      // makes tmp < 0 and c2 starts before mid.
      if (mid.l2_ < 0) {
         c2 = c2c3iterate(mid.t_Hrs + tmp, -1);
         c3 = c2c3iterate(mid.t_Hrs - tmp, 1);
      } else {
         c2 = c2c3iterate(mid.t_Hrs - tmp, -1);
         c3 = c2c3iterate(mid.t_Hrs + tmp, 1);
      }
   }

   // calculate mid of eclipse
   private static void getmid() {
      double tmp = 1;
      int iter = 0;

      // Starts at t = 0, i.e. at t0_hrs on the elements' day, and steps back by (u·a + v·b)/n_2
      // until the step is within 1e-6 hours or 50 steps are done.
      mid = new TimeLocDep(0, elements, obsvconst);

      while ((tmp > 1e-6 || tmp < -1e-6) && (iter < 50)) {
         tmp = (mid.u * mid.a + mid.v * mid.b) / mid.n_2;
         iter++;
         mid = new TimeLocDep(mid.t_Hrs - tmp, elements, obsvconst);
      }
   }

   // calculate all circumstances
   public static void getAll() {
      // mid of eclipse
      getmid();
      // Type 0 is passed here since mid's type is only known after the magnitude test below.
      mid.observational(0, obsvconst.lat);
      mid.d_center = Math.sqrt(mid.u * mid.u + mid.v * mid.v);
      // Magnitude is (l1_ - d)/(l1_ + l2_): l1_ 0.54, l2_ -0.01 and d 0.2 give 0.34/0.53 ≈ 0.642.
      mid.magnitude = (mid.l1_ - mid.d_center) / (mid.l1_ + mid.l2_);
      mid.moonSizeRatio = (mid.l1_ - mid.l2_) / (mid.l1_ + mid.l2_);

      if (mid.magnitude > 0) {
         getc1c4();
         // A central phase exists when d_center is below |l2_|; negative l2_ then means total,
         // positive annular.
         if ((mid.d_center < mid.l2_) || (mid.d_center < -mid.l2_)) {
            getc2c3();
            if (mid.l2_ < 0)
               mid.eclipseType = TOTAL;
            else
               mid.eclipseType = ANNULAR;
            c2.observational(mid.eclipseType, obsvconst.lat);
            c3.observational(mid.eclipseType, obsvconst.lat);
            // d_center of c2 and c3 is overwritten with 999.9 after observational has run on them.
            c2.d_center = c3.d_center = 999.9;
         } else
            mid.eclipseType = PARTIAL;
         c1.observational(mid.eclipseType, obsvconst.lat);
         c4.observational(mid.eclipseType, obsvconst.lat);
      } else
         mid.eclipseType = NO_ECLIPSE;

      calcEclipseType();
   }    // getAll

   // calculate eclipse and rise/set type
   private static void calcEclipseType() {
      // Starts from the geometric type at mid and lowers it when the relevant instants are all
      // below SUN_RISE_ALT.
      eclipseType = mid.eclipseType;

      if (mid.eclipseType > NO_ECLIPSE) {
         // check if eclipse phases are visible
         if (mid.eclipseType > PARTIAL) {    // total or annular
            // All five instants down: nothing visible; only c2, mid and c3 down: just the partial
            // phase can be seen.
            if ((c1.altitude <= SUN_RISE_ALT) && (c2.altitude <= SUN_RISE_ALT) && (c3.altitude <= SUN_RISE_ALT) && (c4.altitude <= SUN_RISE_ALT) && (mid.altitude <= SUN_RISE_ALT)) {
               eclipseType = NO_ECLIPSE;
            } else if ((c2.altitude <= SUN_RISE_ALT) && (c3.altitude <= SUN_RISE_ALT) && (mid.altitude <= SUN_RISE_ALT)) {
               eclipseType = PARTIAL;
            }
         } else {    // partial
            // A partial eclipse counts as not visible only when c1, mid and c4 are all down.
            if ((c1.altitude <= SUN_RISE_ALT) && (c4.altitude <= SUN_RISE_ALT) && (mid.altitude <= SUN_RISE_ALT)) {
               eclipseType = NO_ECLIPSE;
            } else {
               eclipseType = PARTIAL;
            }
         }

         // Reset only when mid has an eclipse; with NO_ECLIPSE at mid the value from an earlier
         // getAll is kept.
         riseSetType = NO_ECLIPSE;
         if (eclipseType > NO_ECLIPSE) {
            // check where the Sun is rising and/or setting
            if ((c1.altitude < SUN_RISE_ALT) && (c4.altitude >= SUN_RISE_ALT)) {
               // Sun down at c1 but up at c4, so it rises during the eclipse; 3 if it is still
               // down at mid or, for a central eclipse, at c3.
               riseSetType = 1;
               if ((mid.altitude < SUN_RISE_ALT) || ((eclipseType > PARTIAL) && (c3.altitude < SUN_RISE_ALT)))
                  riseSetType = 3;
            } else if ((c1.altitude >= SUN_RISE_ALT) && (c4.altitude < SUN_RISE_ALT)) {
               // Mirror case: up at c1 and down at c4, so it sets; 4 if already down at mid or,
               // for a central eclipse, at c2.
               riseSetType = 2;
               if ((mid.altitude < SUN_RISE_ALT) || ((eclipseType > PARTIAL) && (c2.altitude < SUN_RISE_ALT)))
                  riseSetType = 4;
            }
         }
      }
   }    // calcEclipseType

   // set observational constants
   public static void setObsvconst(final double latDeg, final double lonDeg, final double altMeters, final double timeZoneHrs, final int eclipseNo) {
      obsvconst = new ObsvConst(latDeg, lonDeg, altMeters, timeZoneHrs);
      // Numbers up to NUMBER_ECLIPSES() read the predefined table; larger ones parse elemString
      // with delta T 0 seconds unless the string carries its own.
      if (eclipseNo <= EclipseElements.NUMBER_ECLIPSES())
         elements = new BesselElements(eclipseNo);
      else
         elements = new BesselElements(eclipseNo, elemString, 0.);
   }

   public static double getJulTDT(final TimeDep circumstances) {
      // Converts the instant's t_Hrs back to a Julian date in TDT through the current elements.
      return elements.tToJD(circumstances.t_Hrs);
   }

   public static double getAlt(final TimeLocDep circumstances) {
      return circumstances.altitude;
   }

   public static double getAzi(final TimeLocDep circumstances) {
      return circumstances.azimut;
   }

   public static double getP(final TimeLocDep circumstances) {
      return circumstances.posAngle;
   }

   public static double getPaZenit(final TimeLocDep circumstances) {
      return circumstances.posAngleZenit;
   }

   public static double getV(final TimeLocDep circumstances) {
      // Turns posAngleZenit in radians into a clock-face hour to 0.1: π/2 gives floor(120.5 -
      // 30)/10 = 9.0, and 0 gives 12.0; the adjustments below keep the result between 1 and 13.
      double t = Math.floor(120.5 - circumstances.posAngleZenit * 60 / Math.PI) / 10.;
      if (t > 13.)
         t -= 12;
      if (t > 13.)
         t -= 12;
      if (t < 1.)
         t += 12;
      return t;
   }

   public static double getLc(final TimeLocDep circumstances) {
      return circumstances.d_center;
   }

   // duration in minutes
   public static double getDuration() {
      double tmp;

      // Annular, total and higher types time the central phase c2 to c3, all others c1 to c4.
      if (mid.eclipseType >= ANNULAR) {
         tmp = c3.t_Hrs - c2.t_Hrs;
      } else {
         tmp = c4.t_Hrs - c1.t_Hrs;
      }
      // One wrap across midnight: c1 at 23.5 and c4 at 0.5 give -23 + 24 = 1 hour, returned as 60
      // minutes.
      if (tmp < 0) {
         tmp += 24;
      } else if (tmp >= 24)
         tmp -= 24;
      return 60 * tmp;
   }

   public static double getCoverage() {
      return getCoverage(mid);
   }

   public static double getCoverage(final TimeLocDep cs) {
      double c, b, a;

      // Percent of the solar disk covered at cs, rounded to 0.1; no overlap returns 0 and
      // magnitude 1 or more returns 100.
      if (cs.magnitude <= 0.) {
         return 0.;
      }
      if (cs.magnitude >= 1.) {
         return 100.;
      }
      if (cs.eclipseType == ANNULAR) {
         // For an annular phase the covered fraction is the area ratio, the square of
         // moonSizeRatio.
         c = cs.moonSizeRatio * cs.moonSizeRatio;
      } else {
         // Otherwise c and b are angles from the law of cosines on l1_, l2_ and d_center, and the
         // covered fraction combines the two circular segments, divided by π.
         c = Math.acos((cs.l1_ * cs.l1_ + cs.l2_ * cs.l2_ - 2 * cs.d_center * cs.d_center) / (cs.l1_ * cs.l1_ - cs.l2_ * cs.l2_));
         b = Math.acos((cs.l1_ * cs.l2_ + cs.d_center * cs.d_center) / cs.d_center / (cs.l1_ + cs.l2_));
         a = Math.PI - b - c;
         c = (cs.moonSizeRatio * cs.moonSizeRatio * a + b - cs.moonSizeRatio * Math.sin(c)) / Math.PI;
      }
      // Rounds to one decimal of a percent: 0.12345 gives floor(123.95)/10 = 12.3.
      return Math.floor(1000 * c + 0.5) / 10.;
   }

   public static double getDepth() {
      return getDepth(mid);
   }

   public static double getDepth(final TimeLocDep cs) {
      // d 0.002 with l2_ -0.008 gives -0.25, so depth is 1 - 0.25 = 0.75, returned as 75.0;
      // positive l2_ takes the other branch.
      double depth = cs.d_center / cs.l2_;
      if (depth < 0.)
         depth += 1.;
      else
         depth = 1. - depth;
      return Math.floor(1000 * depth + 0.5) / 10.;
   }

   public static double getMagnitude() {
      return getMagnitude(mid);
   }

   public static double getMagnitude(final TimeLocDep cs) {
      // Rounded to five decimals; getRatio rounds moonSizeRatio the same way.
      return Math.floor(cs.magnitude * 100000 + 0.5) / 100000.;
   }

   public static double getRatio() {
      return getRatio(mid);
   }

   public static double getRatio(final TimeLocDep cs) {
      return Math.floor(cs.moonSizeRatio * 100000 + 0.5) / 100000.;
   }
}    // SelraNor
