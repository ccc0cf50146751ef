/*
 * Checks ephemeris helpers against known figures: the two nutation routines moving the pole,
 * RiseSet's Sun and Moon at an eclipse, and PlanetoidData's constructor against calc. It also
 * checks that ParabelKoord ends on a hard case and that MaxElongationFinder zeroes its output for
 * planet 5.
 */
package sylelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mhuss.AstroLib.ObsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EphemerisTest {
	static final double ARCSEC = Math.PI / 180 / 3600;

	@Test
	public void nutationMovesThePole() {
		// 1987 Apr 10: nutation in longitude -3.788", in obliquity +9.443"
		double[] pole1 = { 0, Math.PI / 2, 1 }, pole2 = { 0, Math.PI / 2, 1 };
		AstroUtils.nutat_Aeq(2446895.5, pole1);
		EphemUtils.Nutat_Aeq(2446895.5, pole2);
		for (double[] pole : new double[][] { pole1, pole2 }) {
			assertEquals(3.788 * Math.sin(Math.toRadians(23.44)), Math.cos(pole[1]) * Math.cos(pole[0]) / ARCSEC, 0.1);
			assertEquals(-9.443, Math.cos(pole[1]) * Math.sin(pole[0]) / ARCSEC, 0.1);
		}
	}

	@Test
	public void sunAndMoonTogetherAtAnEclipse() {
		// greatest eclipse of 2017 Aug 21: both at right ascension 10h 04m
		double[] sun = new double[2], moon = new double[2];
		new RiseSet().mini_sun(2457987.268, sun);
		new RiseSet().mini_moon(2457987.268, moon);
		assertEquals(151.0, Math.toDegrees(sun[0]), 0.2);
		assertEquals(151.0, Math.toDegrees(moon[0]), 0.4);
	}

	@Test
	public void orbitsAndElongations() throws Exception {
		// the elements handed to calc are the ones used
		OrbElem ceres = new OrbElem(1, "Ceres", false, 2457000.5, 2451545.0, 2.55, Math.toRadians(95),
				Math.toRadians(73.6), Math.toRadians(80.3), Math.toRadians(10.6), 0.0785, 3.3, 0.12, 940);
		PlanetoidData given = new PlanetoidData(11, ceres, 2457101.9, 0, new ObsInfo());
		PlanetoidData later = new PlanetoidData();
		later.calc(11, ceres, 2457101.9, 0, new ObsInfo(), true, true);
		// The tolerance is 0, so both paths must give the same double.
		assertEquals(given.getRightAscension(), later.getRightAscension(), 0);
		// a sungrazing comet ten years after perihelion: the parabolic solver gives up
		Thread solver = new Thread(() -> EphemUtils.ParabelKoord(2457000 + 3652.5, 2457000, 0.05, 0.95, 0.3, 0.5, 0.2, new double[3]));
		solver.setDaemon(true);
		solver.start();
		// join waits at most 10 s; as a daemon, a hung solver cannot keep the JVM alive, and
		// isAlive then fails the test.
		solver.join(10000);
		assertFalse(solver.isAlive());
		// only Mercury and Venus have a greatest elongation
		double[] ele = { 1, 1 };
		EphemUtils.MaxElongationFinder(5, 2457101.9, ele);
		assertEquals(0, ele[0], 0);
		assertEquals(0, ele[1], 0);
	}
}
