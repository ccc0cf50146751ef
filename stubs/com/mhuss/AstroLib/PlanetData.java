// Replacement for the astronomy library com.mhuss.AstroLib, which no registry serves: written from
// the app's calls, with only the members it uses.
package com.mhuss.AstroLib;

/**
 * Place of a body for an observer: 0 the Sun, 1 to 9 Mercury to Pluto, 10 the Moon. 3 is the
 * observer's own planet; seen from it, its place is the Sun's. The frames are filled step by
 * step: heliocentric (polar), the Earth (g_polar), geocentric ecliptic, equatorial, hour angle
 * and horizon; angles in radians, distances in AU.
 */
public class PlanetData {
	protected int m_planet = -1;
	protected double m_jd;
	protected double m_centuries;		// Julian millennia from J2000 of the light-time corrected date
	protected boolean m_initComplete = false;
	protected LocationElements m_polarLEs;
	protected LocationElements g_polarLEs;
	protected LocationElements m_eclipticLEs;
	protected LocationElements m_equatorialLEs;
	protected LocationElements m_altAzLEs;
	protected double m_rightAscension;
	protected double m_declination;
	protected double m_hourAngle;

	/**
	 * Light days per AU.
	 */
	protected static final double LIGHT_DAYS_PER_AU = 1.0 / 173.1446326846569;
	protected static final double EARTH_RADIUS_AU = 6378.137 / LunarCalc.AU_KM;

	public PlanetData() {
	}

	public PlanetData(int planet, double jd, ObsInfo oi) {
		calc(planet, jd, 0.0, oi, false, false);
	}

	/**
	 * jd in dynamical time, jd - deltaT in UT.
	 */
	public void calc(int planet, double jd, double deltaT, ObsInfo oi, boolean topocentric, boolean lightTime) {
		m_initComplete = false;
		m_planet = planet;
		m_jd = jd;
		double obliquity = AstroOps.meanObliquity(AstroOps.toMillenia(jd));
		double locSiderealTime = AstroOps.greenwichSiderealTime(jd - deltaT) + oi.getLongitudeRad();
		g_polarLEs = new LocationElements();
		Vsop.calcAllLEs(g_polarLEs, AstroOps.toMillenia(jd), 3);
		double[] earth = g_polarLEs.toXYZ();
		double[] xyz = new double[3];
		double lightDays = 0;
		for (int pass = lightTime ? 0 : 1; pass <= 1; pass++) {
			m_centuries = AstroOps.toMillenia(jd - lightDays);
			m_polarLEs = heliocentric(planet == 3 ? 0 : planet, m_centuries);
			double[] body = m_polarLEs.toXYZ();
			for (int i = 0; i < 3; i++)
				xyz[i] = body[i] - earth[i];
			lightDays = Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]) * LIGHT_DAYS_PER_AU;
		}
		if (topocentric)
			TopocReductionEcl(xyz, locSiderealTime, oi.getLatitudeRad(), obliquity);
		m_eclipticLEs = new LocationElements(xyz);
		MathOps.rotateVector(xyz, obliquity, 0);
		m_equatorialLEs = new LocationElements(xyz);
		m_rightAscension = m_equatorialLEs.getLongitude();
		m_declination = m_equatorialLEs.getLatitude();
		MathOps.rotateVector(xyz, -locSiderealTime, 2);
		m_hourAngle = Math.atan2(-xyz[1], xyz[0]);
		MathOps.rotateVector(xyz, oi.getLatitudeRad() - Math.PI / 2.0, 1);
		m_altAzLEs = new LocationElements(xyz);
		m_initComplete = true;
	}

	/**
	 * The Sun is the origin; the Moon is the Earth plus its geocentric place.
	 */
	protected static LocationElements heliocentric(int planet, double millennia) {
		LocationElements le = new LocationElements();
		if (planet == 10) {
			double[] moon = new double[3];
			LunarCalc.moonPosition(millennia, moon);
			MathOps.polarToCartesian(moon, moon);
			Vsop.calcAllLEs(le, millennia, 3);
			double[] xyz = le.toXYZ();
			for (int i = 0; i < 3; i++)
				xyz[i] += moon[i];
			le = new LocationElements(xyz);
		} else if (planet != 0)
			Vsop.calcAllLEs(le, millennia, planet);
		return le;
	}

	/**
	 * Heliocentric ecliptic longitude of the planet (3: the Earth).
	 */
	public double calcLon(int planet, double jd, ObsInfo oi) {
		m_planet = planet;
		m_jd = jd;
		m_centuries = AstroOps.toMillenia(jd);
		m_polarLEs = heliocentric(planet, m_centuries);
		return m_polarLEs.getLongitude();
	}

	/**
	 * Moves the geocentric ecliptic vector (AU) to the observer, at local sidereal time lst and
	 * latitude lat (radians, on a spherical Earth).
	 */
	protected void TopocReductionEcl(double[] xyz, double lst, double lat, double obliquity) {
		double[] observer = new double[3];
		MathOps.polarToCartesian(observer, lst, lat, EARTH_RADIUS_AU);
		MathOps.rotateVector(observer, -obliquity, 0);
		for (int i = 0; i < 3; i++)
			xyz[i] -= observer[i];
	}

	protected void checkInit() throws NoInitException {
		if (!m_initComplete)
			throw new NoInitException();
	}

	public double getRightAscension() throws NoInitException {
		checkInit();
		return m_rightAscension;
	}

	public double getDeclination() throws NoInitException {
		checkInit();
		return m_declination;
	}

	public double hourAngle() throws NoInitException {
		checkInit();
		return m_hourAngle;
	}

	public double getAltAzLon() throws NoInitException {
		checkInit();
		return m_altAzLEs.getLongitude();
	}

	public double getAltAzLat() throws NoInitException {
		checkInit();
		return m_altAzLEs.getLatitude();
	}

	public double getEclipticLon() throws NoInitException {
		checkInit();
		return m_eclipticLEs.getLongitude();
	}

	public double getEclipticLat() throws NoInitException {
		checkInit();
		return m_eclipticLEs.getLatitude();
	}

	public double getEclipticRadius() throws NoInitException {
		checkInit();
		return m_eclipticLEs.getRadius();
	}

	public double getPolarLon() throws NoInitException {
		checkInit();
		return m_polarLEs.getLongitude();
	}

	public double getPolarRadius() throws NoInitException {
		checkInit();
		return m_polarLEs.getRadius();
	}

	public double getSolarLon() throws NoInitException {
		checkInit();
		return g_polarLEs.getLongitude();
	}

	public double getSolarLat() throws NoInitException {
		checkInit();
		return g_polarLEs.getLatitude();
	}

	public double getSolarRadius() throws NoInitException {
		checkInit();
		return g_polarLEs.getRadius();
	}
}
