package com.selranor;

public class GlobalCalc {
	public static String TAG = "EclipseDroid";
	public static final int VERSION = 1;
	
	/**
	 * Invalid markers; code tests them with ==, <= and >, so any failed value must be stored as
	 * exactly these constants.
	 */
	public static final double INVALID_ANG = -999;
	public static final double INVALID_JD = -999999999.9;
	protected static final int iterations = 3;
	public static final double R_EARTH = 6367.4446499999995;
	public static final double ALPHA_EARTH = 0.0033528106647500167;			// planet flatness
	public static final double E_EARTH_2 = 0.0066943799901463714;			// planet eccentricity square
	protected static final double rhoTolerance = 0.0001;
	protected static final double rhoStart = 1;
	protected static final double roundCorrection = 0.999999;
	
	public static int globalType = -1; 
	public static boolean globalIsCentral = false; 
	public static double globalPartial = 0.0;
	public static double p1TDT = INVALID_JD;
	public static double p4TDT = INVALID_JD;
	public static double u1TDT = INVALID_JD;
	public static double u4TDT = INVALID_JD;
	public static double maxTDT = INVALID_JD;
	public static double cP1[] = new double[3];		// Lat(rad), Lon(rad), t(hr)
	public static double cP4[] = new double[3];		// Lat(rad), Lon(rad), t(hr)
	public static double cU1[] = new double[3];		// Lat(rad), Lon(rad), t(hr)
	public static double cU4[] = new double[3];		// Lat(rad), Lon(rad), t(hr)
	public static double maxLatLonTDur[] = new double[4];		// Lat(rad), Lon(rad), t(hr), Duration(min)
	
	
	/**
	 * Reset all the global values for a new global eclipse calc
	 */
	public static void resetGlobals () {
		// Arrays are replaced, not cleared, so arrays taken earlier keep their old values; the
		// contact arrays come back as zeros.
		globalType = -1;
		globalIsCentral = false; 
		globalPartial = 0.0;
		p1TDT = INVALID_JD;
		p4TDT = INVALID_JD;
		u1TDT = INVALID_JD;
		u4TDT = INVALID_JD;
		maxTDT = INVALID_JD;
		cP1 = new double[3];
		cP4 = new double[3];
		cU1 = new double[3];
		cU4 = new double[3];
		maxLatLonTDur = new double[4];
		maxLatLonTDur[0] = INVALID_ANG;
		maxLatLonTDur[1] = INVALID_ANG;
		maxLatLonTDur[2] = INVALID_JD;
		maxLatLonTDur[3] = 0;
	}
	
	
	/**
	 * Returns "number" modulus "modul", the number can be less than zero as well
	 */
	public static double realMod(double number, double modul) {
		// Result lies in [0, modul) for a positive modul, e.g. realMod(-1, 24) = frac(-0.041667) ×
		// 24 = 23; a zero modul returns 0.
		double realModulus = 0.0;
		if (modul != 0.0) {
			realModulus = frac (number / modul) * modul;
		}
		return(realModulus);
	}
	
	
	/**
	 * Returns the fractional part of the number.
	 */
	public static double frac(double number) {
		// Uses floor, so a negative number gives a positive fraction: frac(-0.25) = 0.75.
		return(number - Math.floor(number));
	}
	
	
	// Hourly variations of the a, b and c terms of the penumbral (1) and umbral (2) shadow limits
	public static double get_da1(TimeDep TD) {
		return(-TD.dl1 - TD.dm * TD.x * TD.cos_de * SelraNor.elements.tan_f1); 
	}
	
	
	public static double get_da2(TimeDep TD) {
		return(-TD.dl2 - TD.dm * TD.x * TD.cos_de * SelraNor.elements.tan_f2); 
	}
	
	
	public static double get_db(TimeDep TD) {
		return(-TD.dy + TD.dm  * TD.x * TD.sin_de); 
	}
	
	
	public static double get_dc1(TimeDep TD) {
		return(TD.dx + TD.dm * TD.y * TD.sin_de + TD.dm * TD.l1 * TD.cos_de * SelraNor.elements.tan_f1); 
	}
	
	
	public static double get_dc2(TimeDep TD) {
		return(TD.dx + TD.dm * TD.y * TD.sin_de + TD.dm * TD.l2 * TD.cos_de * SelraNor.elements.tan_f2); 
	}

	
	/** Returns the global eclipse type, as SelraNor's constants
	*	0 = no eclipse type
	*	1 = partial 
	*	2 = annular 
	*	3 = total 
	*	4 = hybrid 
	*	Calls private method getGlobalType(BesselElements elements, double[] gammaPartial)
	**/
	public static int getGlobalType () {
		double gammaPartial[] = new double[2];
		// Central means gamma at most 1; this overload also updates globalType, globalPartial and
		// globalIsCentral.
		globalType = getGlobalType(SelraNor.elements, gammaPartial);
		globalPartial = gammaPartial[1];
		globalIsCentral = gammaPartial[0] <= 1;
		return globalType;
	}


	public static int getGlobalType(BesselElements elements) {
		// This overload leaves the static fields unchanged.
		double gammaPartial[] = new double[2];
		return getGlobalType(elements, gammaPartial);
	}
	
	/** Returns the global eclipse type, as SelraNor's constants
	*	0 = no eclipse type
	*	1 = partial 
	*	2 = annular 
	*	3 = total 
	*	4 = hybrid 
	*	Sets gammaPartial[0] to gamma (used to determine central) and, when the
	*	shadow axis misses the Earth, gammaPartial[1] to the partial value.
	**/
	private static int getGlobalType(BesselElements elements, double[] gammaPartial) {
		// Evaluated only at the time of minimum gamma.
		int globalType = 0;
		double tMinGamma = elements.tMinGamma();
		TimeDep timeDep = new TimeDep(tMinGamma, elements);

		gammaPartial[0] = timeDep.getUnifiedGamma();
		// If gamma minus |l2| exceeds 1, the umbral cone misses the Earth, leaving only type 1 or
		// 0.
		if (gammaPartial[0] - Math.abs(timeDep.l2) > 1.0) {
			gammaPartial[1] = (timeDep.l1 - gammaPartial[0] + 1.0) / timeDep.l1; 
			if (gammaPartial[0] - timeDep.l1 > 1.0) 
				globalType = 0;
			else 
				globalType = 1;
		}
		else {
			// A negative l2 is classed as total.
			if (timeDep.l2 < 0.0) 
				globalType = 3;		// total						
			else {
				if (gammaPartial[1] <= 1.0) {
					// This is zeta of the axis point on the surface; for gamma above 1 the root is
					// NaN, the comparison is false and the type becomes annular.
					double zeta = Math.sqrt(1.0 - gammaPartial[0] * gammaPartial[0]);
					if (timeDep.l2 - elements.tan_f2 * zeta < 0.0) 
						globalType = 4;		// hybrid: total where the axis meets the surface
					else
						globalType = 2;		// annular
				}
				else 
					globalType = 2;		// annular
			}
		}
		
		return globalType;		
	}

	
	/**
	 * Returns the time offset in hours at which the shadow axis enters (start) or 
	 * leaves the Earth, or INVALID_JD if the axis misses the Earth.
	 */
	private static double extremeCenterlineT(double x, double y, double dx, double dy, double cos_d, boolean start) {
		// omega stretches eta so the flattened Earth's outline becomes the unit circle; the axis
		// then meets the Earth where |P + t·V| = 1.
		double omega = Math.sqrt(1.0 / (1.0 - E_EARTH_2 * cos_d * cos_d));
		double xi_ = x;
		double eta_ = omega * y;
		double dxi_ = dx;
		double deta_ = omega * dy;
		double rho2 = dxi_ * dxi_ + deta_ * deta_;
		double sin_Psi_ = (dxi_ * eta_ - xi_ * deta_) / Math.sqrt(rho2);
		double delta;
		// |sin Psi| > 1 means the straight path never meets the unit circle, signalled by
		// INVALID_JD.
		if (sin_Psi_ * sin_Psi_ > 1.0)
			delta = INVALID_JD;
		else {
			// The minus root is the earlier crossing (entry), the plus root the exit. dx and dy
			// must not both be zero, since rho2 divides.
			double sign = start ? -1 : 1;
			delta = -(xi_ * dxi_ + eta_ * deta_) / rho2 
				+ sign * Math.sqrt(1.0 - sin_Psi_ * sin_Psi_) / Math.sqrt(rho2);
		}
		return delta;
	}


	
	public static double getExtremeCenterlineT(boolean start) {
		// First pass uses linear motion from t = 0.
		double xi_ = SelraNor.elements.x0; 
		double eta_ = SelraNor.elements.y0;
		double dxi_ = SelraNor.elements.x1;
		double deta_ = SelraNor.elements.y1;
		double cos_d = Math.cos(Math.toRadians(SelraNor.elements.d0));
		double delta = extremeCenterlineT(xi_, eta_, dxi_, deta_, cos_d, start);
		double t;
		if (delta == INVALID_JD)
			t = INVALID_JD;
		else {
			// Second pass reruns the linear solution from the state at delta, so tau is a
			// correction relative to that time.
			TimeDep tDep = new TimeDep(delta, SelraNor.elements);
			double tau = extremeCenterlineT(tDep.x, tDep.y, tDep.dx, tDep.dy, tDep.cos_de, start);
			t = (tau == INVALID_JD) ? INVALID_JD : delta + tau;
		}
		return t;
	}

	
	public static boolean getExtremeCenterlineLatLon(boolean start, double[] latLonRadT) {
		return getExtremeCenterlineLatLon(start, latLonRadT, false);
	}


	/**
	 * This method returns the latitude and longitude of the beginning or end
	 * of the eclipse centerline. 
	 * @param latLonRadT	a double[3] array with lat, lon and T of the extreme point
	 */
	public static boolean getExtremeCenterlineLatLon(boolean beginning, double[] latLonRadT, boolean applyRefraction) {		
		int counter = 0;
		double tHr = getExtremeCenterlineT(beginning);
		// INVALID_JD from either pass ends here with all three outputs set to invalid markers.
		if (tHr <= INVALID_JD) {
			latLonRadT[0] = INVALID_ANG;
			latLonRadT[1] = INVALID_ANG;
			latLonRadT[2] = INVALID_JD;
			return false;
		}
		boolean doWhile = true;
		double lastT = tHr;
		boolean centralLine = false;
		while (doWhile) {
			TimeDep tDep = new TimeDep(tHr, SelraNor.elements);
			centralLine = GlobalCalc.getLatLonLimb(tDep.x, tDep.y, 0.0, tDep, latLonRadT, applyRefraction);
			latLonRadT[2] = tHr;
			// Each retry moves 0.0002 h (0.72 s) inward, for up to 10 tries, stopping once raw
			// gamma reaches 1.03.
			if (beginning)
				tHr += 0.0002;
			else 
				tHr -= 0.0002;
			counter++;
			// do until Central Line or no eclipse or counter reaches 10
			doWhile = !centralLine && counter < 10 && tDep.getRawGamma() < 1.03 && tHr != INVALID_JD;
		}
		// On failure the time reverts to the first estimate rather than the last probed one.
		if (!centralLine) latLonRadT[2] = lastT;
		return centralLine;
	}


	/**
	 * Computes the latitude and longitude of the shadow axis on the Earth. With an
	 * array of more than three elements, the time and the central duration are set too.
	 */
	public static boolean centerLatLon(TimeDep tDep, double[] latLonRadTDur) {	
		return centerLatLon(tDep, latLonRadTDur, 0.0);
	}

	
	public static boolean centerLatLon(TimeDep tDep, double[] latLonRadTDur, double alt_rEarth) {	
		boolean centralLine;
		if (!getLatLon(tDep.x, tDep.y, tDep, latLonRadTDur, false, alt_rEarth)) {
			centralLine = false;
		}
		else {
			if (latLonRadTDur.length > 3) {
				// compute duration for a central eclipse 
				double zeta_ = latLonRadTDur[2];
				// Index 2 still holds zeta from getLatLon here; it is replaced by the time below.
				// With exactly three elements it keeps zeta.
				zeta_ = tDep.l2 - SelraNor.elements.tan_f2 * zeta_;
				double nabla_ = Math.toRadians(SelraNor.elements.m1); 
				double b_ = tDep.dy - tDep.x * nabla_ * tDep.sin_de;
				double c_ = tDep.dx + tDep.y * nabla_ * tDep.sin_de;
				double a_ = c_ - nabla_ * latLonRadTDur[2] * tDep.cos_de;
				double n = Math.sqrt(a_ * a_ + b_ * b_);		
				// Duration in minutes: 2·L/n hours × 60 = 120·L/n. With a negative zeta_ the value
				// is negative; iterateGreatestEclipse takes the absolute value.
				double duration = 120 * zeta_ / n;
				latLonRadTDur[3] = duration;
				latLonRadTDur[2] = tDep.t_Hrs;
			}
			// Negative longitudes are moved into [0, 2π).
			if (latLonRadTDur[1] < 0)
				latLonRadTDur[1] +=  2 * Math.PI;
			
			centralLine = true;
		}

		return centralLine;	
	}

	
	public static boolean iterateGreatestEclipse(double[] latLonTDur) {
		boolean result = iterateGreatestEclipse();
		// Copies latLonTDur.length elements, so the array may hold at most four.
		System.arraycopy(maxLatLonTDur, 0, latLonTDur, 0, latLonTDur.length);
		return result;
	}
	

	/**
	 * This method computes the latitude, longitude and time of maximum eclipse 
	 * and stores them in maxLatLonTDur and maxTDT.
	 */
	public static boolean iterateGreatestEclipse() {
		boolean centralLine = false;
		// Uses the time of minimum gamma directly, without iterating.
		TimeDep tDep = new TimeDep(SelraNor.elements.tMinGamma(), SelraNor.elements);
		double rho1 = 1.0 / tDep.getProjectedFlatness();
		double eta_ = rho1 * tDep.y;
		double b2 = 1.0 - tDep.x * tDep.x - eta_ * eta_;
		if (b2 > 0) {		// shadow axis hits the Earth
			double B = Math.sqrt(b2);			
			double zeta_ = tDep.l2 - tDep.tan_f2 * B;
			// compute duration for a central eclipse
			double nabla_ = Math.toRadians(SelraNor.elements.m1); 
			double b_ = tDep.dy - tDep.x * nabla_ * tDep.sin_de;
			double c_ = tDep.dx + tDep.y * nabla_ * tDep.sin_de;
			double a_ = c_ - nabla_ * B * tDep.cos_de;
			double n = Math.sqrt(a_ * a_ + b_ * b_);
			// centerLatLon writes its own duration, so the next line must follow it to store the
			// positive value.
			centralLine = centerLatLon(tDep, maxLatLonTDur);
			maxLatLonTDur[3] = Math.abs(120 * zeta_ / n);	
		}
		if (!centralLine) {
			// if no central line, calc the minimum approximation
			double rXY = Math.sqrt(tDep.x * tDep.x + eta_ * eta_);
			double xi1 = tDep.x / rXY;
			double eta1 = eta_ / (rXY * rho1);			
			getLatLonLimb(xi1, eta1, 1.0 / rho1, tDep, maxLatLonTDur, false);		
			maxLatLonTDur[3] = 0;
		}
		// Set last so both branches end with the time in index 2, not zeta.
		maxLatLonTDur[2] = tDep.t_Hrs;
		maxTDT = SelraNor.elements.tToJD(tDep.t_Hrs);
		
		return centralLine;
	}


	public static boolean iterateMagnitude(TimeLocDep tDep, double[] latLonRadT, double magnitude, int baseMag) {
		double zeta = 0.0;
		double l2;
		double l1;
		double rho1 = tDep.getProjectedFlatness();
		double rho2 = tDep.getRho2();
		double da1 = get_da1(tDep);
		double da2 = get_da2(tDep);
		// Magnitude interpolates between penumbral (0) and umbral (1) rates; the limit radius
		// below does the same, giving l1 at 0 and -l2 at 1. The sign of baseMag picks the side.
		double da = da1 - (da1 - da2) * magnitude;
		double db = get_db(tDep);
		double dc1 = get_dc1(tDep);
		double dc2 = get_dc2(tDep);
		double dc = dc1 - (dc1 - dc2) * magnitude;
		double sin_delta2_delta1 = Math.sin(SelraNor.elements.d1 - SelraNor.elements.d2);
		double cos_delta2_delta1 = Math.cos(SelraNor.elements.d1 - SelraNor.elements.d2);
		double Q = Math.atan(db / dc);
		double lastXi = 0.0;
		double lastZeta = 0.0;
		double xi = tDep.x;
		double eta = 0.0;
		int iter = 0;
		boolean doIterate = true;
		while (doIterate) {		
			// The first pass uses Q from db/dc alone; later passes include the current zeta.
			if (iter > 0)
				Q = Math.atan((db - tDep.dde * zeta - da / Math.cos(Q)) / (dc - tDep.dm * zeta * tDep.cos_de));
			lastZeta = zeta;
			lastXi = xi;
			l1 = tDep.l1 - SelraNor.elements.tan_f1 * zeta;
			l2 = tDep.l2 - SelraNor.elements.tan_f2 * zeta;
			double magLimitDistance = -Math.abs(l1 - (l1 +l2) * magnitude) * baseMag;
			xi = tDep.x - Math.sin(Q) * magLimitDistance; 
			eta = tDep.y - Math.cos(Q) * magLimitDistance;
			double eta1 = eta / rho1;
			double rho12 = 1.0 - xi * xi - eta1 * eta1;
			// Returning here leaves latLonRadT unchanged.
			if (rho12 < 0) {
				// point course is completely outside Earth 
				return false;
			}
			else {
				double zeta1 = Math.sqrt(rho12);
				zeta = rho2 * (zeta1 * cos_delta2_delta1 - eta1 * sin_delta2_delta1);
			}
			iter++;
			// At most 6 passes, ending once the summed change of xi and zeta drops below
			// rhoTolerance.
			doIterate = (iter < 6 && (Math.abs(xi - lastXi) + Math.abs(zeta - lastZeta)) > rhoTolerance);
		}
		boolean onEarth = getLatLon(xi, eta, tDep, latLonRadT);
		return onEarth;
	}
	
		
	public static boolean iterateMagnitudeLon(double[] latLonRadT, double magnitude, int baseMag) {
		TimeLocDep tDep;
		double a_;
		double vw_aw_2;
		double dt;
		double dLat;

		int counter = 0;
		do {
			// Newton step on time and latitude at a fixed longitude; latLonRadT[1] is never
			// changed.
			tDep = new TimeLocDep(latLonRadT[2], SelraNor.elements, 0);
			// delta T in seconds times the Earth's rotation in rad per second
			tDep.h = tDep.m + latLonRadT[1] - SelraNor.elements.delta_T * ObsvConst.ANG_VEL_RAD_PER_SEC;
			tDep.sin_h = Math.sin(tDep.h);
			tDep.cos_h = Math.cos(tDep.h);
			double[] sin_cosPhi = new double[2];
			ObsvConst.calcRhoSinCosPhi(latLonRadT[0], 0.0, sin_cosPhi);
			tDep.xi = sin_cosPhi[1] * tDep.sin_h;
			tDep.eta = sin_cosPhi[0] * tDep.cos_de - sin_cosPhi[1] * tDep.cos_h * tDep.sin_de;
			tDep.zeta = sin_cosPhi[0] * tDep.sin_de + sin_cosPhi[1] * tDep.cos_h * tDep.cos_de;			
			tDep.dxi = tDep.dm * sin_cosPhi[1] * tDep.cos_h;
			tDep.deta = tDep.dm * tDep.xi * tDep.sin_de - tDep.zeta * tDep.dde;
			tDep.u = tDep.x - tDep.xi;
			tDep.v = tDep.y - tDep.eta;
			tDep.a = tDep.dx - tDep.dxi;
			tDep.b = tDep.dy - tDep.deta;
			tDep.n_2 = tDep.a * tDep.a + tDep.b * tDep.b;
			a_ = Math.sqrt(tDep.n_2);		
			dt = -(tDep.u * tDep.a + tDep.v * tDep.b) / tDep.n_2;
			vw_aw_2 = (tDep.v * tDep.a - tDep.u * tDep.b) / a_;
			double uh_aw = (tDep.b * tDep.sin_h * sin_cosPhi[0] + tDep.a * (tDep.cos_h * tDep.sin_de * sin_cosPhi[0] + tDep.cos_de * sin_cosPhi[1])) / a_;
			tDep.l1_ = tDep.l1 - tDep.zeta * SelraNor.elements.tan_f1;
			tDep.l2_ = tDep.l2 - tDep.zeta * SelraNor.elements.tan_f2;
			double magLimitDistance = Math.abs(tDep.l1_ - (tDep.l1_ + tDep.l2_) * magnitude) * baseMag;
			dLat = (vw_aw_2 + magLimitDistance) / uh_aw;
			latLonRadT[2] = latLonRadT[2] + dt; 
			latLonRadT[0] = latLonRadT[0] + dLat;
			counter++;
		} while ((Math.abs(dt) > 0.001 || Math.abs(dLat) > Math.toRadians(0.0001)) && counter < 20
				&& Math.abs(latLonRadT[0]) <= Math.PI / 2);
		
		// True only when both steps met their tolerances (0.001 h = 3.6 s and 0.0001 degree)
		// within 20 passes with the latitude in range; latLonRadT keeps the last iterate either
		// way.
		return counter < 20 && !(Math.abs(dt) > 0.001) && !(Math.abs(dLat) > Math.toRadians(0.0001))
				&& !(Math.abs(latLonRadT[0]) > Math.PI / 2);
	}


	/**
	 * Returns the local sidereal time in hours.
	 */
	public static double siderealTime (double julDat, double longitude_degrees) {
		// Julian dates start at noon, so frac(0.5 + JD) × 24 is the hours into the civil day;
		// longitude/15 converts degrees to hours, and the result is wrapped into [0, 24).
		return realMod(6.604441111 + 0.06570982237 * (julDat - 2443873.5) + longitude_degrees / 15.0 + frac(0.50001 + julDat) * 24.0, 24.0);
	}
	
	
	public static boolean getLatLon(double x, double y, TimeDep tDep, double[] latLonRad) {
		return getLatLon(x, y, tDep, latLonRad, false);
	}

	
	/**
	 * Returns the latitude and longitude under the point x, y of the fundamental plane.
	 * With negativeZeta the point on the far side of the Earth is used.
	 */
	public static boolean getLatLon(double x, double y, TimeDep tDep, double[] latLonRad, boolean negativeZeta) {
		return getLatLon(x, y, tDep, latLonRad, negativeZeta, 0.0);
	}
	
	
	/**
	 * Same as above, with the Earth radius increased by the given altitude.
	 * @param alt_rEarth	add this altitude to the Earth radius (in Earth radius units)
	 */
	public static boolean getLatLon(double x, double y, TimeDep tDep, double[] latLonRad, boolean negativeZeta, double alt_rEarth) {
		boolean onEarth;
		double rho1 = 1.0 / tDep.getProjectedFlatness();
		double sin_d1 = rho1 * tDep.sin_de;
		// B_A equals 1 - ALPHA_EARTH, the polar-to-equatorial axis ratio.
		double cos_d1 = rho1 * tDep.cos_de * ObsvConst.B_A;
		double eta_ = rho1 * y;
		// Scaling y by rho1 turns the projected ellipse into a circle; z2 < 0 means the point lies
		// outside a sphere of radius 1 + alt_rEarth.
		double z2 = (1.0 + alt_rEarth) * (1.0 + alt_rEarth) - (x * x) - (eta_ * eta_);
		if (z2 < 0) {
			// point course is completely outside Earth 
			latLonRad[0] = INVALID_ANG;
			latLonRad[1] = INVALID_ANG;
			onEarth = false;
		}
		else {
			double z = Math.sqrt(z2);
			double z_ = negativeZeta ? -z : z;
			double xi_ = x / (1.0 + alt_rEarth);
			double eta_r = eta_ / (1.0 + alt_rEarth);
			double zeta_r = z_ / (1.0 + alt_rEarth);
			double phi = Math.asin(eta_r * cos_d1 + zeta_r * sin_d1);
			double lambda = Math.atan2(xi_, -eta_r * sin_d1 + zeta_r * cos_d1);
			// Dividing tan(phi) by the same axis ratio turns the latitude on the stretched sphere
			// into geodetic latitude.
			double lat = Math.atan(Math.tan(phi) / ObsvConst.B_A);
			// Inverse of h = m + lon - delta_T·ω in iterateMagnitudeLon. The loops below leave lon
			// in [-π, 2π]; centerLatLon moves negatives to [0, 2π).
			double lon = lambda - tDep.m + SelraNor.elements.delta_T * ObsvConst.ANG_VEL_RAD_PER_SEC;
			while (lon < -Math.PI) lon += 2.0 * Math.PI;
			while (lon > 2.0 * Math.PI) lon -= 2.0 * Math.PI;
			latLonRad[0] = lat;
			latLonRad[1] = lon;
			// Index 2 receives the signed zeta, not a time; callers needing a time overwrite it
			// afterwards.
			if (latLonRad.length > 2) latLonRad[2] = z_;	
			onEarth = true;
		}
		return onEarth;
	}


	/**
	 * Returns the latitude and longitude of a point on the Earth's limb; xi and eta
	 * must lie on the projected Earth ellipse.
	 */
	public static boolean getLatLonLimb (double xi, double eta, double rho1, TimeDep tDep, double[] latLonRadXi, boolean applyRefraction) {
		boolean latLonDefined;
		if (rho1 == 0.0)
			rho1 = tDep.getProjectedFlatness();
		double eta1 = eta / rho1;
		double stLengthXYplane = Math.sqrt(xi * xi + eta1 * eta1);
		// Only points within 0.0001 of the projected ellipse are accepted; otherwise the result is
		// false and latLonRadXi is left untouched.
		if (Math.abs(1.0 - stLengthXYplane) < 0.0001) {
			double xib = xi / stLengthXYplane;
			double etab = eta / stLengthXYplane;
			eta1 = eta1 / stLengthXYplane;
			if (applyRefraction) {
				double zetaRefraction = SelraNor.SUN_RISE_ALT;
				// With refraction, a fixed zeta component is added and xi and eta are
				// renormalized, moving the point slightly inside the limb.
				stLengthXYplane = Math.sqrt(xib * xib + eta1 * eta1 + zetaRefraction * zetaRefraction);
				xib = xib / stLengthXYplane; 
				etab = etab / stLengthXYplane; 
			} 
			if (latLonRadXi.length > 2) latLonRadXi[2] = tDep.t_Hrs;
			// roundCorrection (0.999999) pulls the point just inside the limb so rounding cannot
			// make z2 negative in getLatLon. applyRefraction is also passed there as negativeZeta.
			latLonDefined = getLatLon(roundCorrection * xib, roundCorrection * etab, tDep, latLonRadXi, applyRefraction);		
			if (!latLonDefined) {
				latLonRadXi[0] = INVALID_ANG;
				latLonRadXi[1] = INVALID_ANG;
			}
		}
		else {
			double[] latLon =  null;
			latLonDefined = false;
		}
		return latLonDefined;
	}

	

	/**
	 * This method iterates to the extreme point of the northern or southern limit
	 * of the given magnitude at the beginning or end of the eclipse.
	 * 
	 * @param tStart			initial t, hours
	 * @param latLonRadT		array with [0] latitude, [1] longitude and [2] t
	 */
	public static boolean getExtremeLimit(double tStart, boolean beginning, boolean north, double magnitude, double[] latLonRadT, boolean applyRefraction) {
		TimeDep tDep;
		double tHr = tStart;
		double Q;
		double dt = 0;
		int counter = 1;
		double rho1;
		double xi_;
		double eta_;
		do {
			tDep = new TimeDep(tHr, SelraNor.elements);
			// The rates of db and dc are differenced over 0.1 h (6 min).
			TimeDep tDepD = new TimeDep(tHr + 0.1, SelraNor.elements);
			rho1 = tDep.getProjectedFlatness();
			double db = get_db(tDep);
			double dddb = (get_db(tDepD) - db) / 0.1;
			double da1 = get_da1(tDep);
			double da2 = get_da2(tDep);
			double da = da1 - (da1 - da2) * magnitude;
			double dc1 = get_dc1(tDep);
			double dc2 = get_dc2(tDep);
			double dc = dc1 - (dc1 - dc2) * magnitude;
			dc1 = get_dc1(tDepD);
			dc2 = get_dc2(tDepD);
			double dddc = (dc1 - (dc1 - dc2) * magnitude - dc) / 0.1;
			double l = Math.abs(tDep.l1 - (tDep.l1 + tDep.l2) * magnitude);
			double n = Math.sqrt(db * db + dc * dc);
			double dxi_;
			double deta_;
			if (north) {
				dxi_ = tDep.dx + l * dddb / n;
				deta_ = (tDep.dy + l * dddc / n) / rho1;
			}
			else {
				dxi_ = tDep.dx - l * dddb / n;
				deta_ = (tDep.dy - l * dddc / n) / rho1;				
			}
			Q = Math.atan((db - da * n) / dc);
			// For the northern limit, Q is turned by π when cos Q is positive, keeping the point
			// on the north side.
			if (north && Math.cos(Q) > 0.0) Q += Math.PI;
			xi_ = tDep.x - Math.sin(Q) * l;
			eta_ = tDep.y - Math.cos(Q) * l;
			double eta2 = eta_ / rho1;			
			
			// The ninth pass stops before the time step, so xi_, eta_ and tDep match the final
			// tHr.
			if (counter >= 9) break; 		// last pass only computes the limit point
			
			double eta3_2 = dxi_ * dxi_ + deta_ * deta_;
			double sin_PSI = (xi_ * deta_ - dxi_ * eta2) / Math.sqrt(eta3_2);
			if (Math.abs(sin_PSI) > 1) {
				// Overshoots within 0.0001 are taken as grazing and clamped; larger ones mean
				// there is no limit point.
				if (!(Math.abs(sin_PSI) - 1.0 < 0.0001)) {
					latLonRadT[0] = INVALID_ANG;
					latLonRadT[1] = INVALID_ANG;
					latLonRadT[2] = INVALID_JD;
					return false;
				}
				else
					sin_PSI = 1.0 * Math.signum(sin_PSI);	// cos PSI is around zero and it does not matter now
			}
			double PSI = Math.asin(sin_PSI);
			// Beginning uses the other asin branch, giving the earlier root.
			if (beginning) PSI = Math.PI - PSI;
			dt = Math.cos(PSI) / Math.sqrt(eta3_2) - (xi_ * dxi_ + eta2 * deta_) / eta3_2; 
			tHr = tHr + dt;
		} while (++counter <= 9 && Math.abs(dt) > 0.0001);
		boolean latLonLimb = getLatLonLimb (xi_, eta_, rho1, tDep, latLonRadT, applyRefraction);
		latLonRadT[2] = tDep.t_Hrs;
		return latLonLimb;
	}
	
	
	/**
	 * This method computes the first or last external or internal contact of the penumbral 
	 * or (central) umbral shadow with the Earth.
	 * @param latLonRadTXi	receives lat, lon, t and, if long enough, xi of the contact point
	 */
	public static boolean getGlobalContact(boolean first, boolean central, boolean external, double[] latLonRadTXi, boolean applyRefraction) {
		double t = 0.0;
		// Starts at t = 0 with a circular Earth (rho = 1); rho is then refined to the ellipse
		// radius in the current direction.
		double rho = 1;
		double rho1 = 0;
		int counter = 0;
		double deltaT = 1;
		double xi = 0;
		double eta = 0;
		double y1 = 0;
		double rXYZ = 0;
		TimeDep tDep;
		do {
			tDep = new TimeDep(t, SelraNor.elements);
			double eta1 = Math.sqrt(tDep.dx * tDep.dx + tDep.dy * tDep.dy);
			double l;
			if (central)
				l = Math.abs(tDep.l2); 
			else 
				l = tDep.l1;
			// External contacts add the shadow radius to the Earth's, internal ones subtract it;
			// central uses |l2|.
			if (!external) l = -l;
			double sin_Psi1 = (tDep.x * tDep.dy - tDep.dx * tDep.y) / ((l + rho) * eta1);
			if (Math.abs(sin_Psi1) > 1) {
				if (!(Math.abs(sin_Psi1) - 1.0 < 0.0001)) {
					latLonRadTXi[0] = INVALID_ANG;
					latLonRadTXi[1] = INVALID_ANG;
					latLonRadTXi[2] = INVALID_JD;
					return false;
				}
				else
					sin_Psi1 = 1.0 * Math.signum(sin_Psi1);	// cos Psi1 is around zero and it does not matter now
			}
			double Psi1 = Math.asin(sin_Psi1);
			if (first) Psi1 = Math.PI - Psi1;
			double cos_Psi1 = Math.cos(Psi1);
			deltaT = (l + rho) * cos_Psi1 / eta1
				- (tDep.x * tDep.dx + tDep.y * tDep.dy) / (eta1 * eta1);
			// Up to 10 passes, until the step falls under 0.00005 h (0.18 s).
			t = t + deltaT;
			double rXY2 = tDep.x * tDep.x + tDep.y * tDep.y;
			rho1 = tDep.getProjectedFlatness();
			y1 = tDep.y / rho1;
			rXYZ = Math.sqrt(tDep.x * tDep.x + y1 * y1);
			rho = Math.sqrt(rXY2) / rXYZ;
			counter++;
		} while (counter <= 9 && Math.abs(deltaT) > 0.00005);
		xi = tDep.x / rXYZ;
		eta = y1 / rXYZ * tDep.getProjectedFlatness();	
		
		boolean latLonContact = getLatLonLimb (xi, eta, rho1, tDep, latLonRadTXi, applyRefraction);
		if (latLonContact) {
			// Time and xi are written only when the limb point is found.
			latLonRadTXi[2] = tDep.t_Hrs;
			if (latLonRadTXi.length > 3) latLonRadTXi[3] = xi;				
		}		
		return latLonContact;
	}


	public static void calcGlobalEvents() {
		// Reset first: it replaces the contact arrays, so getGlobalContact writes into fresh ones.
		GlobalCalc.resetGlobals();
		
		globalType = getGlobalType();
		
		// penumbral shadow, find first contact point
		getGlobalContact(true, false, true, cP1, false);
		p1TDT = SelraNor.elements.tToJD(cP1[2]);
		
		// penumbral shadow, find fourth contact point
		getGlobalContact(false, false, true, cP4, false);
		p4TDT = SelraNor.elements.tToJD(cP4[2]);
	
		// Umbral contacts and greatest eclipse are computed only for types 2 to 4.
		if (globalType > 1) {
			// umbral shadow, find first contact point
			getGlobalContact(true, true, true, cU1, false);
			// Index 2 at or below INVALID_JD marks a failed search.
			if (cU1[2] > INVALID_JD)
				u1TDT = SelraNor.elements.tToJD(cU1[2]);
			else
				u1TDT = INVALID_JD;
			
			// umbral shadow, find fourth contact point
			getGlobalContact(false, true, true, cU4, false);
			if (cU4[2] > INVALID_JD)
				u4TDT = SelraNor.elements.tToJD(cU4[2]);
			else
				u4TDT = INVALID_JD;

			GlobalCalc.iterateGreatestEclipse();
		}
		else {
			u1TDT = INVALID_JD;
			u4TDT = INVALID_JD;
			cU1[2] = INVALID_JD;
			cU4[2] = INVALID_JD;
			maxLatLonTDur[0] = INVALID_ANG;
			maxLatLonTDur[1] = INVALID_ANG;
			maxLatLonTDur[2] = INVALID_JD;
			maxLatLonTDur[3] = 0;
		}
	}

	
	/**
	 * Computes the two points where the penumbral (or, with centralistic, the umbral)
	 * shadow limit crosses the Earth's limb at the given time. Returns true if at least
	 * one point was found.
	 */
	public static boolean riseSetPoints(TimeDep tDep, double[] latLonRadS, double[] latLonRadC, boolean centralistic, boolean applyRefraction) {
		boolean success = false;
		double rho1 = tDep.getProjectedFlatness();
		double m = tDep.get_m();
		double M = tDep.get_M();		
		// Law of cosines: A is the cosine of the angle at the Earth's centre between the shadow
		// centre (distance m, direction M) and a limb point at rho, for shadow radius l.
		double rho = rhoStart;
		int iter = 0;
		double l = centralistic ? Math.abs(tDep.l2) : tDep.l1;
		while(iter < 6) {
			// Passes 0 to 2 use +acos and 3 to 5 use -acos; rho restarts so the second point is
			// refined independently.
			if (iter == 3)
				rho = rhoStart;
			double A = (m * m + rho * rho - l * l) / (2 * m * rho);
			if (Math.abs(A) > 1) {
				if (!(Math.abs(A) - 1.0 < 0.0001))
					return false;
				else
					A = 1.0 * Math.signum(A);	// cos G2 is around zero and it does not matter now
			}
			double g;
			if (iter < 3)
				g = Math.acos(A) + M;
			else 
				g = -Math.acos(A) + M;
			double xi = Math.sin(g) * rho;
			double eta = Math.cos(g) * rho;
			
			// when computing rhoXY, add the coefficient for getting rho for the projected earth ellipse
			if (iter == 2 || iter == 5) {
				if (iter == 2) {
					success = GlobalCalc.getLatLonLimb (xi, eta, rho1, tDep, latLonRadS, applyRefraction);
					if (latLonRadS.length > 3) latLonRadS[3] = xi;
				}
				else if (iter == 5) {
					if (GlobalCalc.getLatLonLimb (xi, eta, rho1, tDep, latLonRadC, applyRefraction))
						success = true;
					// Index 3 receives xi even when no point was found.
					if (latLonRadC.length > 3) latLonRadC[3] = xi;
				}
			}
			else {
				double eta1 = eta / rho1;
				double rhoXY = Math.sqrt(xi * xi + eta1 * eta1);
				rho = rho / rhoXY;
			}
			iter++;
		}
		return success;
	}


	/**
	 * Computes up to two points on the Earth's limb inside the penumbra at the given
	 * time, in the directions of the shadow's motion. Points not found keep -999 as
	 * latitude and longitude. Returns the number of points found.
	 */
	public static int maxRiseSetPoints(TimeDep tDep, double[] latLonRadP1, double[] latLonRadU1, boolean applyRefraction) {
		double delta = 0.0;
		int success = 0;
		double rho = 1;
		double eta = 0.0;
		double xi = 0.0;
		double g, A; 

		// Preset so points not found read as invalid.
		latLonRadU1[0] = INVALID_ANG;
		latLonRadU1[1] = INVALID_ANG;
		latLonRadP1[0] = INVALID_ANG;
		latLonRadP1[1] = INVALID_ANG;
		double rho1 = tDep.getProjectedFlatness();
		// Directions follow the shadow's motion from db/dc1 and, from pass 3, the opposite way.
		double tan_h0 = get_db(tDep) / get_dc1(tDep);
		double Q = Math.atan(tan_h0);
		int loopCounter = 0;
		while (loopCounter < 6) {				
			if (loopCounter == 3) {
				rho = 1.0;
				delta = 0.0;
				Q = Math.atan(tan_h0) + Math.PI;
			}

			A = (tDep.x * Math.cos(Q) - tDep.y * Math.sin(Q)) / rho;
			if (Math.abs(A) <= 1.0) {
				g = Math.asin(A) + Q;  
				eta = Math.cos(g) * rho;
				xi = Math.sin(g) * rho;	
				double eta1 = eta / rho1;
				if (loopCounter == 2 || loopCounter == 5) 
					delta = (tDep.x - xi) * (tDep.x - xi) + (tDep.y - eta) * (tDep.y - eta);
				else {
					double rXY = Math.sqrt(xi * xi + eta1 * eta1);
					rho = rho / rXY;
				}
			}
			else {
				// no limb point for this direction
				delta = 1.0;
			}
			
			// A point is kept only while its squared distance to the axis is within l1²; otherwise
			// that direction is abandoned.
			if (delta <= tDep.l1 * tDep.l1) {	
				if (loopCounter == 2) { 
					// point computed at third iteration
					latLonRadP1[2] = tDep.t_Hrs;
					boolean success0 = getLatLonLimb(xi, eta, rho1, tDep, latLonRadP1, applyRefraction);
					if (success0) success++;
				}
				if (loopCounter == 5) {
					// point computed at sixth iteration
					latLonRadU1[2] = tDep.t_Hrs;
					boolean success1 = getLatLonLimb(xi, eta, rho1, tDep, latLonRadU1, applyRefraction);
					if (success1) success++;
				}

				loopCounter++;
			}			
			else if (loopCounter <= 2) {
				// limb point outside the penumbra: skip to the second direction
				loopCounter = 3;
			}
			else  {
				// limb point outside the penumbra: done
				loopCounter = 6;
			}
		}
		return success;
	}

}
