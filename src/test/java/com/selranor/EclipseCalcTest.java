/*
 * Unit tests of the eclipse calculation with elements row 99: the global eclipse type, and
 * calcTimedependent giving values at jd_max but null one day later.
 */
package com.selranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EclipseCalcTest {

	@Test
	public void globalTypeFromTheElements() {
		assertEquals(SelraNor.TOTAL, GlobalCalc.getGlobalType(new BesselElements(99)));
		// the shadow axis 2 Earth radii north of the centre: the penumbra misses the Earth
		BesselElements missed = new BesselElements(99);
		missed.y0 = 2.0;
		assertEquals(SelraNor.NO_ECLIPSE, GlobalCalc.getGlobalType(missed));
	}

	@Test
	public void timeDependentValuesInsideTheElementsRange() {
		// calcTimedependent reads the static SelraNor.elements, so that field is set before the
		// call.
		SelraNor.elements = new BesselElements(99);
		assertNotNull(EclipseUtils.calcTimedependent(SelraNor.elements.jd_max));
		// jd_max + 1 lies one day past maximum, and the calculation is expected to give null
		// there.
		assertNull(EclipseUtils.calcTimedependent(SelraNor.elements.jd_max + 1));
	}
}
