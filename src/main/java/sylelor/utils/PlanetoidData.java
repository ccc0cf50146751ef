/*
 * Extends the library's planet-position class so that body number 11 is computed from orbital
 * elements in an OrbElem, while every other number goes to the superclass. calc picks the path by
 * number. planetoidCalc takes heliocentric ecliptic coordinates from EphemUtils.AsteroidLBR,
 * subtracts Earth's heliocentric position from Vsop, and derives ecliptic, equatorial, hour-angle
 * and horizon results before setting m_initComplete. The orbital elements must be stored, through
 * a constructor or the calc overload that takes them, before body 11 is computed.
 */
package sylelor.utils;

import com.mhuss.AstroLib.AstroOps;
import com.mhuss.AstroLib.LocationElements;
import com.mhuss.AstroLib.MathOps;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.PlanetData;
import com.mhuss.AstroLib.Vsop;

public class PlanetoidData extends PlanetData
{
	public static final String TAG = "PlanetoidData";
	public OrbElem orbElem = null;
	public int keplerErrCode  = 0;
	public int kepler_convergence_problem_iteration = 0;
	double T_eqx0,Mjd0,mjdPerihel,a, e, i, Omega, omega, meanAnomaly, q = 0.0;
	
	// Constructors
	public PlanetoidData(){
		m_planet=-1;
		m_initComplete=false;
	}
	public PlanetoidData(int planet, double julDat, ObsInfo oi){
		calc(planet, null, julDat, 0.0, oi, false, false);
	}
	public PlanetoidData(int planet, OrbElem orbElem, double julDat, double deltaT, ObsInfo oi){
		this.orbElem=orbElem;
		calc(planet, orbElem, julDat, deltaT, oi, true, true);
	}
	public PlanetoidData(OrbElem planetoid){
		orbElem = planetoid;
		m_initComplete=false;
	}
	public PlanetoidData(OrbElem planetoid, double julDat, double deltaT, ObsInfo oi){
		orbElem = planetoid;
		calc(11, planetoid, julDat, deltaT, oi, true, true);
	}
	public String getPlanetoidName(){return	orbElem.name;}
// -----------------------
	@Override
	public double calcLon(int planet, double jd, ObsInfo oi){
		double dReturn=0.0;
	// For body 11 only heliocentric polar elements are stored, with no Earth subtraction, and
	// their longitude is returned.
	if (11!=planet){
		dReturn=super.calcLon(planet, jd, oi);
	} else {
		m_jd = jd;
		m_planet=planet;
		m_centuries = AstroOps.toMillenia(jd);
		double[] lbr = new double[3];
		EphemUtils.AsteroidLBR(jd, orbElem, lbr);
		m_polarLEs = new LocationElements();
		m_polarLEs.setLongitude(lbr[0]);
		m_polarLEs.setLatitude(lbr[1]);
		m_polarLEs.setRadius(lbr[2]);
		dReturn = m_polarLEs.getLongitude();
		}
	return dReturn;
	}
	
	public void calc(int planet, OrbElem planetoid, double julDat, double deltaT,	ObsInfo oi,
			boolean topoc_Corr, boolean lightT_Corr){
		// The elements are replaced even when planet is not 11, so a null here clears any earlier
		// ones.
		orbElem = planetoid;
		calc(planet, julDat, deltaT,	oi,	topoc_Corr, lightT_Corr);
	}
	@Override
	public void calc(int planet, double julDat, double deltaT,	ObsInfo oi, boolean topoc_Corr, boolean lightT_Corr){
		if (planet==11) 
			planetoidCalc(julDat, deltaT, oi, topoc_Corr, lightT_Corr );
		else
			super.calc(planet, julDat, deltaT, oi, topoc_Corr, lightT_Corr);
	}
	

// -----------FULL algorithm for main and minor planets ------------
	public void planetoidCalc(double julDat, double deltaT, ObsInfo oi, boolean topoc_Corr, boolean lightT_Corr) {
		int pass;
		double lightTimeCorrection, obliquity;		
		double tmp_xyzVec[]; tmp_xyzVec=new double[3];
		double tmp_pos_vec[]; tmp_pos_vec=new double[3];		
		double locSiderealTime=AstroOps.greenwichSiderealTime(julDat-deltaT)+oi.getLongitudeRad();
		obliquity=AstroOps.meanObliquity(AstroOps.toMillenia(julDat));

		// Dividing a distance in AU by light's speed in AU per day gives a delay in days; pass 0
		// replaces this starting value with one based on the geocentric distance.
		lightTimeCorrection = a / 173.1446326846569; // Lichtreisezeit
		// With light-time correction the loop runs twice: pass 0 finds the geocentric distance and
		// refines the delay, and pass 1 recomputes the body at the retarded time. Without it, pass
		// starts at 1 and the loop runs once.
		pass = (lightT_Corr)? 0 : 1;
		do {

		m_centuries=AstroOps.toMillenia(julDat-lightTimeCorrection);

		// direkte berechnung der lbr aus mba orbit und mjd im dynamischen Zeitmasstab
		double[] lbr = new double[3];
		EphemUtils.AsteroidLBR(julDat-lightTimeCorrection, orbElem, lbr);
	    m_polarLEs = new LocationElements();
	    m_polarLEs.setLongitude(lbr[0]);
	    m_polarLEs.setLatitude(lbr[1]);
	    m_polarLEs.setRadius(lbr[2]);

		AstroUtils.polarToCartesian3(lbr, tmp_xyzVec);
	    		
		g_polarLEs= new LocationElements();
		// Earth is computed only on the first run of the loop, so pass 1 reuses the Earth vector
		// from pass 0.
		if(pass==0 || lightT_Corr==false)	{	
			Vsop.calcAllLEs(g_polarLEs, m_centuries, 3); //only earth 
			// to cartesian
			MathOps.polarToCartesian(tmp_pos_vec, g_polarLEs.getLongitude(),
				g_polarLEs.getLatitude(), g_polarLEs.getRadius());
			}		

		// Planetoid to Earth geozentric
		// sort of XYZ vector subtraction
        tmp_xyzVec[0] = tmp_xyzVec[0]-tmp_pos_vec[0];
        tmp_xyzVec[1] = tmp_xyzVec[1]-tmp_pos_vec[1];
        tmp_xyzVec[2] = tmp_xyzVec[2]-tmp_pos_vec[2];

        // The topocentric reduction is applied only on the final pass, so it does not alter the
        // distance used for the light-time delay.
        if (pass==1) {
				if (topoc_Corr) TopocReductionEcl(tmp_xyzVec, locSiderealTime, oi.getLatitudeRad(), obliquity);
			}
			else
				lightTimeCorrection = Math.sqrt(tmp_xyzVec[0] * tmp_xyzVec[0] + tmp_xyzVec[1] * tmp_xyzVec[1] + tmp_xyzVec[2] * tmp_xyzVec[2])/173.1446326846569;
			pass++;
		} while ( pass <= 1 );
		
		// The ecliptic result is captured before the rotations, because each rotation works on the
		// previous result held in tmp_xyzVec: ecliptic to equatorial by the obliquity, then by
		// minus the local sidereal time, then by the latitude minus 90 degrees for the horizon
		// frame.
		m_eclipticLEs  = new LocationElements(tmp_xyzVec);
		MathOps.rotateVector(tmp_xyzVec,obliquity,0);
		m_equatorialLEs = new LocationElements(tmp_xyzVec);
		m_rightAscension = Math.atan2(m_equatorialLEs.getY(),m_equatorialLEs.getX());
		m_declination = Math.atan2(m_equatorialLEs.getZ(), 
				Math.sqrt(m_equatorialLEs.getX()*m_equatorialLEs.getX() + m_equatorialLEs.getY()*m_equatorialLEs.getY()));
		MathOps.rotateVector(tmp_xyzVec,-locSiderealTime,2);
		m_hourAngle = Math.atan2(-tmp_xyzVec[1],tmp_xyzVec[0]);
		MathOps.rotateVector(tmp_xyzVec,oi.getLatitudeRad()-Math.PI/2.0,1);
		m_altAzLEs = new LocationElements(tmp_xyzVec);
	
		// Getters of the superclass throw NoInitException until this flag is set.
		m_initComplete = true;
	} // planetoidCalc()
}   // class PlanetoidData
