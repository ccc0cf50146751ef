package sylelor.utils;

import android.util.Log;

import com.mhuss.AstroLib.MathOps;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.PlanetData;

/**
 * calculates some physical properties of planets
 */
public class PhysEph  {

/**
 * Index that CentralMer uses for Jupiter's second rotation system. It picks the last row of its
 * meridian table, after the body rows 0 to 10.
 */
public static int JUPITER_SYS_II = 11;

/* -----------calculates the phase-angle of the planet------------- */
/* -----entf: distance between earth and planet in AE, ------------ */
/* -----r1/r2: vector-values of planet and sun --------------------*/
/* -----elong: ecliptic longitude of the planet--------------------*/


public static double PhaseAngle(double entf, double rPlan, double rSun, double elong)
{
	double phasW;

	// Law of cosines in the sun, earth and planet triangle gives the angle at the planet. Example:
	// entf 1, rPlan 1 and rSun √2 give (1+1−2)/2 = 0, which is 90°. entf and rPlan must be
	// nonzero.
	phasW = Math.acos((entf*entf+rPlan*rPlan-rSun*rSun)/(2*entf*rPlan));
	
	// elong sets only the sign. The size of the angle stays in [0, π].
	if (elong<0) phasW = -phasW;
	
 	return phasW;	/*  Phase - angle in rad	 */
}

/* mhuss AstroLib Version */
public static double PhaseAngle(PlanetData pD) throws NoInitException
{
	double phasW;

	phasW = Math.acos(
				(AstroUtils.sqr(pD.getEclipticRadius())+AstroUtils.sqr(pD.getPolarRadius())-AstroUtils.sqr(pD.getSolarRadius())) /
				(2*pD.getEclipticRadius()*pD.getPolarRadius()));
	
	// The sign comes from the sine of planet longitude minus solar longitude, so the result lies
	// in [−π, π].
	if(Math.sin(pD.getEclipticLon()-pD.getSolarLon())<0) phasW = -phasW;
	return phasW;	/*  Phase - angle in rad	 */
	
}

public static double PercentIllum(Double dPhaseW)
{
	// Linear in the angle: 0 gives 100, π/2 gives 50 and ±π gives 0. dPhaseW is unboxed, so it
	// must not be null.
	return (100-Math.abs(100*dPhaseW/Math.PI));
}

public static double DiameterSec(int planet, double dPlanEntf)
{
	// Indexed by body number as in Magnitude, 0 to 10. Any other index throws
	// ArrayIndexOutOfBoundsException.
	double dRadius[] = {AstroUtils.R_SUN, 2439, 6052, AstroUtils.R_EARTH, 3397.2, 71398 ,60000,25400, 24300, 1195.0, AstroUtils.R_MOON};/*rad in km*/
	return DiameterSec(dRadius[planet], dPlanEntf);
}

public static double DiameterSec(double dRadius, double dPlanEntf)
{
	// Example: radius 71398 at distance 4.2 gives 2.75759e-3 × 71398 / 4.2 ≈ 46.9.
	return 2.75759e-3*dRadius/dPlanEntf;
}


/*-----calculates Magnitude of the planet----------------------*/
/*----for Moon,Mercury,Venus,Mars,Jupiter,Saturn,Uranus,--------*/
/*----Neptun,Pluto,Sun(absolute) ------------------------------*/
public static double Magnitude(int planet, double julDat, PlanetData pD) throws NoInitException
{
	double Mag = 0, IR, NR, T, B, lambda, beta, phi_v, R_neu=0.0,entf;/*entf=entfernung erde planet*/
	entf = pD.getEclipticRadius();
	phi_v = 0;
	// phi_v is in degrees. Bodies 0 and 3 keep 0.
	if(planet != 0 && planet != 3)
		phi_v = AstroUtils.RadDeg(Math.abs(PhaseAngle(pD)));
	
	// For body 10 the Moon branch uses entf alone.
	if (planet!=10) R_neu=pD.getPolarRadius();
		else  R_neu=entf;
	
	if (planet == 1)
	{ /*------------Merkur------------*/
		Mag = -0.42 + 5*Math.log10(R_neu*entf) + 0.038*phi_v
			- 0.000273*phi_v*phi_v + 0.000002 * phi_v*phi_v*phi_v;
	}
	if (planet == 2)
	{ /*------------Venus-------------*/
		Mag = -4.4 + 5*Math.log10(R_neu*entf) + 0.0009*phi_v
			+ 0.000239*phi_v*phi_v - 0.00000065 * phi_v*phi_v*phi_v;
	}
	if (planet == 4)
	{ /*------------Mars--------------*/
		Mag = -1.52 + 5*Math.log10(R_neu*entf) + 0.016*phi_v;
	}
	if (planet == 5)
{/*----------Jupiter-----------*/
	    Mag = -9.40 + 5*Math.log10(R_neu*entf)+ 0.005*phi_v;}

	if (planet == 6)
	{/*-----------Saturn-----------*/
/*------Neigungswinkel der Ringebene zur Eliptik---------*/
		T = (julDat-AstroUtils.JD2000)/36525.0;
		IR = 28.075216-0.012998*T+0.000004*T*T;
		/*-------Rektasz.	asz.Knoten sat.Ringebene zu VSOP87h (J2000.0)--------*/
		NR = 169.50847+1.394681*T+0.000412*T*T;
		
		IR=Math.toRadians(IR);/*Deg in Rad*/
		NR=Math.toRadians(NR);
	    lambda =pD.getEclipticLon();
	    beta=pD.getEclipticLat();
		
		// B is the latitude of the given direction above the plane set by IR and NR.
		B=Math.asin(Math.sin(beta)*Math.cos(IR)	- Math.cos(beta)*Math.sin(IR)*Math.sin(lambda-NR));

		// Example: B = 0 adds 0. sin B = 0.449 adds −2.6×0.449 + 1.25×0.202 ≈ −0.92.
		double ringmagn = -2.6*Math.sin(Math.abs(B)) + 1.25*Math.sin(B)*Math.sin(B);
			/*----Helligkeitsbeitrag der Ringe----*/
		Mag = -8.88 + 5*Math.log10(R_neu*entf) + 0.044*phi_v + ringmagn;
	}
	if (planet == 7)
	{/*-----------Uranus----------*/
		Mag = -7.19 + 5*Math.log10(R_neu*entf);
	}
	if (planet == 8)
{/*-----------Neptun-----------*/
      Mag = -6.87+(5*Math.log10(R_neu*entf));}
	if (planet == 9)
	{/*------------Pluto-------------*/
		Mag = -1.0 + 5*Math.log10(R_neu*entf);
	}
	if (planet == 10)
	{/*-------------Mond------------*/
		Mag = 0.23 + 5*Math.log10(entf) + 0.026*phi_v + 4e-9*phi_v*phi_v*phi_v*phi_v;
	}
	if (planet == 0)
	{/*------------Sonne------------*/
		Mag = -26.8 + 5*Math.log10(entf);
	}
	// An index with no branch above, 3 included, returns 0.
	return Mag;
}

public static double AsteroidMagnitude(double absMag, double dMag, double rPlan, double rSun, double entf)
{
	double PhasW, Mag;
	PhasW = Math.acos((AstroUtils.sqr(entf)+AstroUtils.sqr(rPlan)-AstroUtils.sqr(rSun))/(2*entf*rPlan));
	// With dMag 0.15 the phase term is 0.023 mag per degree, so 20° adds 0.46.
	Mag = absMag + (0.023*Math.abs(Math.toDegrees(PhasW))*dMag)/0.15 + 5*Math.log10(rPlan * entf);
	return Mag;
}

public static double CometMagnitude(double absMag, double dMag, double rPlan, double entf)
{
	double Mag;
	// Example: dMag 4 and rPlan 2 add 10 × log10 2 ≈ 3.01.
	Mag = absMag + 2.5*dMag*Math.log10(rPlan) + 5*Math.log10(entf);
	return Mag;
}


/**-----------calculates on which way the sun is inclinated---------
 */


private static double ARA, ADE; /*rightAscention and declination of the rotation axis*/

/**
 * Writes P0 to [0], B0 to [1] and L0 to [2], all in radians. The array needs at least 3 entries.
 */
public static void SunParams(double julDat, PlanetData pd, double P0_B0_ZML[])
{
	/* P = Position Angle of the Solar Axis
	 * B = Heliographic Latitude of the Central Point
	 * L = Longitude of the Central Meridian
	 */
	double L;
	double Knoten, Neigung;
	double A1,P1,A2,P2,A3,P3;
	double julDatTDT=julDat;

	/*~~~~~~~~Knoten und Neigung Sonnenaequator~~~~~~~~*/
	Knoten =  1.3220869083857045;
	Neigung =  0.12655382406210886;

	/* amplitudes and phases of the position angle terms */
	A1=0.4631056637241754;
	P1=4.979389449354782;
	A2=0.006771877497737999;
	P2=4.695982885415943;
	A3=0.00017453292519943296;
	P3=4.695982885415943;

    double[] xyzVec = new double[3];
	try {
		MathOps.polarToCartesian(xyzVec, pd.getEclipticLon() - Knoten, pd.getEclipticLat(), pd.getEclipticRadius());
	} catch (NoInitException e) {
		// On NoInitException no results are written.
		e.printStackTrace();
		Log.d("PhysEph.SunParams","NoInitException!");
		return;
	}

	MathOps.rotateVector(xyzVec,Neigung,1);
	double[] lbrVec = new double[3];
	MathOps.cartesianToPolar(xyzVec,lbrVec);
		
	// coords in the system of the sun's equator
	double aeL = lbrVec[0] + Knoten;

    P0_B0_ZML[1] = lbrVec[1]; 	/* B0 = Heliographic Latitude of the Central Point */
    P0_B0_ZML[0] = (Math.sin(P1 - aeL) * A1) + (Math.sin(3 * (P2 - aeL)) * A2) + (Math.sin(5 * (P3 - aeL)) * A3); 	/* P0 = Position Angle of the Solar Axis */

    L = (Math.toDegrees(aeL) - (84.11 + 14.1844 * (julDatTDT - AstroUtils.JD2000) + ( 1.222*(julDatTDT - AstroUtils.JD2000)/36525))+165.357)/360;
    // Reduces L to a fraction of a turn in [0, 1). Example: −0.25 → 0.75 → 1.75 → 0.75.
    L = L-Math.floor(L)+1;
    if(L>=1) L = L - 1;
    L = L * Math.PI*2;

    P0_B0_ZML[2] = L; 	/* L0 = Longitude of the Central Meridian */
}

// Berechnen der Carringtonnummer
public static int GetCarringtonNr(double julDat, PlanetData pd)
{
	double r, ZML, Rot;
	double ZMLB[] = new double[3];
	double rho;
	SunParams(julDat, pd, ZMLB);
	rho = 1.0;
	ZML = ZMLB[2];
	// Counts rotations of 27.2753046 days from JD 2398167, offset by rho = 1.
	r = (julDat-2398167)/27.2753046+rho;
	Rot = Math.floor(r-Math.floor(r)-rho+ZML/(2*Math.PI));
	Rot = Rot + Math.floor(r);
	//Umrechnung in Carringtondrehnummer
    Rot = Math.round(Math.floor(rho-ZML/(2*Math.PI)+Rot+0.0000001));
    return (int) Rot;
}

// Neuberechnung der Deklination und Rektasz. der Polachse 
//etc. fuer jeden planeten
public static void calcP0_B0_ZM(int planet, double tdt, PlanetData pd, double[] result) throws NoInitException
{
	AnglePair coord2000; //coords 2000

	// Each row is indexed by body: pole right ascension base and two rate terms, then declination
	// base and two rate terms, in degrees. Rows 3 and 10 are zero.
	double achse[][]= {
		{285.96, 0,            .183,     63.96, 0,            .154},
		{281.02, -0.033,       .276,     61.45, -0.005,       .107},
		{272.78, 0,           -.043,     67.21, 0,            .027},
		{0,0,0,0,0,0 /*Erde*/},
		{317.681,-.108,        .786,     52.886,-0.061,       .413},
		{268.05, -0.009,       .116,     64.49, 0.003,       -.018},
		{ 40.66, -.036,       4.731,     83.52, -0.004,       .407},
		{257.43, 0,           1.429,    -15.10, 0,           -.114},
		{295.33, 0,            .849,     40.65, 0,            .242},
		{311.63, 0,           1.250,      4.18, 0,            .374},
		{0,0,0,0,0,0 /*Moon*/}
	};

	double d,T,a1, a2, a3;
	double P0;

	// Body 0 fills only result[0..2], through SunParams.
	if(planet==0){// Sonnenachse
			SunParams(tdt, pd, result);
			}
	else{
		coord2000= AstroUtils.redEqu(pd.getRightAscension(), pd.getDeclination(), tdt, AstroUtils.JD2000);
		/* Time measured in days from the epoch J2000.0, 1/1/2000 */
		d=tdt-AstroUtils.JD2000
			-0.005776*Math.abs(pd.getEclipticRadius());
		T=d/36525;
		// ARA and ADE are static fields read by CentralMer, so they must be set here before it is
		// called.
		ARA=Math.toRadians(achse[planet][0]+(achse[planet][1]+achse[planet][2])*T);
		ADE=Math.toRadians(achse[planet][3]+(achse[planet][4]+achse[planet][5])*T);
		a1=Math.sin(ADE)*Math.cos(coord2000.lat)
			-Math.cos(ADE)*Math.sin(coord2000.lat)*Math.cos(ARA - coord2000.lon);
		a2=Math.cos(ADE)*Math.sin(ARA-coord2000.lon);
		// a3 completes a unit vector from a1 and a2.
		a3=Math.sqrt(1-a1*a1-a2*a2);
		
		double[] p_b_rVec = new double[3];
		AstroUtils.cartesianToPolar3(a1,a2,a3,p_b_rVec);
		P0=p_b_rVec[0];
	
		result[0]=P0;
		
		AnglePair zm_B0 =  CentralMer(planet, coord2000.lon, coord2000.lat, d, T);
		result[2]=zm_B0.lon;
		result[1]=zm_B0.lat;
		
		//second time for system 2
		if(planet==5) {
			zm_B0 =  CentralMer(JUPITER_SYS_II,
					coord2000.lon,coord2000.lat,d,T);
			result[3]=zm_B0.lon;
		}
	}
}

//berechnet librationswinkel
public static AnglePair MoonLibrat(double julDat, double eklL, double eklB) 
{

    double JD1900;
   // rueckgabe:librations in lambda (x) und beta (y))
	JD1900 = 2415020;
    // Julian centuries counted from JD 2415020.
    double T = (julDat - JD1900) /36525.0;
    //mittlere Laenge l
  		double l = 270.434164 + 360.0*(1336*T) + 307.883142*T - 0.001133*T*T;
		l= (Math.toRadians(l));
	//Laenge des aufsteigenden Knotens
  		double AKm = 259.183275 - 360.0*(5*T) - 134.142008*T + 0.002078*T*T; 
		AKm= (Math.toRadians(AKm));
	//Achsneigung in rad
  		double AchsNeig = 0.026474899423501983; 
	///////////////////Berechnung der Libration
  		double x = Math.cos(eklL - AKm)* Math.cos(eklB);
		double y = Math.sin(eklL - AKm) * Math.cos(eklB) * Math.cos(AchsNeig)
        - Math.sin(eklB) * Math.sin(AchsNeig);
		double z = -Math.sin(eklL - AKm) * Math.cos(eklB) * Math.sin(AchsNeig)
        - Math.sin(eklB) * Math.cos(AchsNeig);
	
//Transformation auf neues Koordinatensystem
	//Lambda
		double[] l_b_rVec = new double[3];
		AstroUtils.cartesianToPolar3(x, y, z,l_b_rVec);
		// Converts to an angle relative to the mean longitude, plus a fixed 0.75°.
		l_b_rVec[0] = l_b_rVec[0] - l + AKm + 0.75*Math.PI/180.0;
	//Modulo lamda
		l_b_rVec[0] = AstroUtils.realMod(l_b_rVec[0], 2.0*Math.PI);
	//Beta keine korrektur noetig, vollkommen ok
				l_b_rVec[1] = l_b_rVec[1]; //keine korrektur noetig
		//beschraenken des Winkels auf +180° bis -180
		while(l_b_rVec[0]>Math.PI) {l_b_rVec[0] -= 2.0*Math.PI;}
		while(l_b_rVec[0]<-Math.PI) {l_b_rVec[0] += 2.0*Math.PI;}
		
		// Longitude lies in [−π, π]. Latitude passes through unchanged.
		AnglePair result =  new AnglePair(l_b_rVec[0],l_b_rVec[1]);
		return result;
}

public static AnglePair MoonLibrat(double julDat, PlanetData pD) 
{
	// Stays null when pD throws NoInitException.
	AnglePair colong = null;
	try {
		colong =  MoonLibrat(julDat,pD.getEclipticLon(),pD.getEclipticLat());
	} catch (NoInitException e) {
		Log.d("PhysEph.MoonLibrat","NoInitException!");
		e.printStackTrace();
	}
	return colong;
}

public static AnglePair MoonColong(double julDat, PlanetData pD) {
	AnglePair colong = null;
	try {
		// Feeds the point opposite the sun in longitude, with negated latitude, through the same
		// transformation.
		colong = MoonLibrat(julDat,pD.getSolarLon()-Math.PI, -pD.getSolarLat());
	} catch (NoInitException e) {
		Log.d("PhysEph.MoonColong","NoInitException!");
		e.printStackTrace();
		return colong;		// null, as MoonLibrat gives
	}
	// Colongitude is π/2 minus that longitude, wrapped into [0, 2π]. Example: 0.3 gives ≈ 1.27.
	colong.lon=-colong.lon+Math.PI/2;
	while(colong.lon > 2.0*Math.PI) colong.lon -= 2.0*Math.PI;
	while(colong.lon < 0) colong.lon += 2.0*Math.PI;
	return colong;
}

	//Colong2Terminator
public static double Colong2Terminator(double colongitude){
	// The result lies in [−π/2, π/2]. Example: 0.5 gives −0.5, and 2.0 gives π − 2 ≈ 1.14.
	double terminator = 2*Math.PI - colongitude;
	if(colongitude>Math.PI/2.0 && colongitude<3*Math.PI/2.0) terminator += Math.PI;
	while(terminator > Math.PI/2.0) terminator -= Math.PI;
	while(terminator < -Math.PI/2.0) terminator += Math.PI;
	return terminator;
	}

// Zentralmeridian und Breite des Mittelpunkts
private static AnglePair CentralMer(int planet, double ra2000, double de2000, double d, double T)
{
	double W,ZM, sinB,A,D;
	double meridian[][] = {
		{ 84.16,14.1844 ,-1.222},
		{329.71,6.1385025,1.145},
		{159.91,-1.4814205,1.436},
		{0,0,0/*Erde*/},
		{176.655,350.891983,0.62},
		{ 67.1, 877.9, 1.291},
		{227.2037, 844.3, -3.47},
		{261.62, -554.913, 0.564},
		{107.21, 468.75, 0.662},
		{252.66, -56.364, 0.413},
		{ 319.5,  13.177, 0.0},
		{ 43.3,  870.27, 1.291}
	};

	// Meridian angle in degrees for d days and T centuries, reduced mod 360 before conversion.
	W=AstroUtils.realMod(meridian[planet][0]+meridian[planet][1]*d
		+meridian[planet][2]*T,
		360.0);
	W=Math.toRadians(W);
	sinB=Math.sin(de2000);
	
	// Uses ARA and ADE from the last calcP0_B0_ZM call, not the arguments.
	A=(Math.cos(de2000)*Math.cos(ARA-ra2000));

	D=-Math.sin(ADE)*sinB-Math.cos(ADE)*A;
	A=-Math.cos(ADE)*sinB+Math.sin(ADE)*A;

	sinB=Math.cos(de2000)*Math.sin(ARA-ra2000);
	double[] l_b_rVec = new double[3];
	AstroUtils.cartesianToPolar3(sinB,A,D,l_b_rVec);
	ZM=W-l_b_rVec[0];
	// Rows with a negative rate, and body 0, get the angle negated before it is wrapped into [0,
	// 2π].
	if(meridian[planet][1]<0||planet==0)ZM=-ZM;
	
	while(ZM<0) ZM=ZM+Math.PI*2;
	while(ZM>Math.PI*2) ZM=ZM-Math.PI*2;
	
	return new AnglePair( ZM, l_b_rVec[1]);
}

}
