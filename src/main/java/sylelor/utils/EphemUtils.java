/*
 * Computes heliocentric ecliptic positions of bodies given by orbital elements, nutation and
 * topocentric corrections, elongations, moon-phase times, and iterative searches for conjunctions,
 * oppositions, greatest elongation and a target solar longitude. AsteroidLBR picks ParabelKoord,
 * HyperbelKoord or EllipticKoord; each builds an in-plane position, turns it by PerL, tilts it by
 * Neig and adds AKn to the longitude. The searches move a Julian date by a longitude difference
 * divided by mean daily motions from PLANET_RADS_PER_DAY. AspectTable overwrites slot 11 of that
 * shared static array before calling AspectFinder, which reads it.
 */
package sylelor.utils;

import android.util.Log;

import com.mhuss.AstroLib.LunarCalc;
import com.mhuss.AstroLib.MathOps;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.PlanetData;


public class EphemUtils
{
  public static final String TAG="EphemUtils";

  /**
   * Days between successive principal moon phases; IteratePhase and MoonPhases reduce the moon's
   * age modulo this value.
   */
  private static final double		PHASE_DUR=AstroUtils.LUNATIONTIME/4;

  public final static double  HALF_PI= 0.5*Math.PI;   // instead Math.PI/2.0;
  public final static double  TWO_PI= 2.0*Math.PI; 		// instead of Math.PI*2.0;
  /**
   * RADFAKT turns degrees into radians and DEGFAKT turns radians into degrees; AspectFinder uses
   * DEGFAKT to compare a longitude change with a step in days.
   */
  public final static double  RADFAKT= Math.PI/180.0;
  public final static double  DEGFAKT= 180.0/Math.PI;



  // mean daily motion in rad/d, indexed by planet number
  private static double[] PLANET_RADS_PER_DAY = new double [] {
		  0.017202706429618516, 0.06934198532607178, 0.02796233225990884,
		  0.017202706429618516, 0.00914604598334752, 0.0014502365899189444, 0.0005839740114610129,
		  0.00020000821334284984, 0.00010438535454865606, 5.7785375981251324e-05, 0.11498399288448112,
		  0.017202706429618516
		};

  // Stumpff functions c[0], c[1], c[2] by series expansion in E2
  public static void stumpff(double E2,double[] c)
	{
	  // ADD is the current series term: each pass adds it to c[0], divides it by 2N for c[1] and
	  // by 2N+1 for c[2], then multiplies it by -E2. So c[0]=1-E2/3!+E2²/5!-…, c[1]=1/2!-E2/4!+…,
	  // c[2]=1/3!-E2/5!+…. With E2=0, one pass gives {1, 0.5, 1/6} and ADD becomes zero, which
	  // ends the loop. c must hold at least three elements; earlier contents are overwritten.
	  double ADD=1.0;
	  double N=1.0;
	  
	  c[0]=0.0;
	  c[1]=0.0;
	  c[2]=0.0;
	  do
		{
		  c[0]+=ADD;
		  ADD/=2.0*N;
		  c[1]+=ADD;
		  ADD/=2.0*N+1.0;
		  c[2]+=ADD;
		  ADD*=-E2;
		  N+=1.0;
		} while (Math.abs(ADD)>=1e-12);	
	}

	public static void ParabelKoord(double JulDat,double PerDat,double PerDist,double Exz,
									double Neig,double AKn,double PerL,double[] lbr)
	{
	  double[] c=new double[3];
	  double U;
	  double U2;
	  double FAC;
	  double E2;
	  double E20;
	  double TAU;
	  double A;
	  int I;
	  double[] xy=new double[2];
	  double[] WaAnomRad=new double[2];
	  double[] xyz=new double[3];
	  
	  E2=0.0; 
	  // 0.5*Exz equals 3*Exz*c[2] at E2=0, so the first pass solves the pure parabola.
	  FAC=0.5*Exz;
	  I=0;
	  TAU=AstroUtils.KGAUSS*(JulDat-PerDat);
	  
	  // The loop ends when successive E2 differ by less than 1e-9, or after 21 passes without
	  // convergence.
	  do 
	  {
	      I++;
	      E20=E2;
	      // TAU is the time from perihelion scaled by the Gaussian constant; q³ = PerDist³ sets
	      // the time scale.
	      A=1.5*Math.sqrt(FAC/(PerDist*PerDist*PerDist))*TAU;
	      A=Math.cbrt(Math.sqrt(A*A+1)+A);
	      // With W the previous A, U = A-1/A is the real root of U³+3U = 2W.
	      U=A-1.0/A;
	      U2=U*U;
	      // E2 grows with |1-Exz|, so it stays 0 for Exz=1 and the loop ends on the second pass.
	      E2=(1.0-Exz)*U2/FAC;
	      stumpff(E2,c);
	      FAC=3.0*Exz*c[2];
	  } while (!((Math.abs(E2-E20)<1e-9)||(I>20)));
	  
	  // On non-convergence the last iterate is still used for the position.
	  if (I>20) Log.d("EphemUtils"," Konvergenzprobleme in PARABELKOORD");
	  
	  // x points to perihelion; y scales with U and c[0]. Turning to polar form and adding PerL
	  // rotates this vector within the orbital plane.
	  xy[0]=(1.0-c[1]*U2/FAC)*PerDist;
	  xy[1]=Math.sqrt((1+Exz)/FAC)*PerDist*U*c[0];
	  AstroUtils.cartesianToPolar2(xy,WaAnomRad);
	    WaAnomRad[0]+=PerL;
	    AstroUtils.polarToCartesian2(WaAnomRad,xy);
	  
	  // Tilting by the inclination about the x axis takes the vector out of the orbital plane.
	  xyz[0]=xy[0];
	  xyz[1]=xy[1]*Math.cos(Neig);
	  xyz[2]=xy[1]*Math.sin(Neig);
	  
    AstroUtils.cartesianToPolar3(xyz,lbr);
	  
	  // Adding the node longitude to the polar longitude rotates the result about the ecliptic
	  // pole.
	  lbr[0]+=AKn;
	}



    // H: first estimate	F: Fehler	I: iterations counter

	public static double HYPANOM(double MH,double Exz)
	{
	    int I;
	    double F;
	    double H;
	    double EXH;
	    double SINHH;
	    double COSHH;
	    
	    // Starting value for Newton's method on Exz*sinh(H)-H = MH; it is logarithmic in |MH| and
	    // takes the sign of MH.
	    H=Math.log(2.0*Math.abs(MH)/Exz+1.8);
	    
	    if (MH<0) H=-H;
	    
	    EXH=Math.exp(H);
	    SINHH=.5*(EXH-1.0/EXH);
	    COSHH=.5*(1.0/EXH+EXH);
	    I=0;
	    F=Exz*SINHH-H-MH;
	    // Stops when the residual is below a tolerance relative to |H+MH|, or after 15 steps; the
	    // last H is returned in either case.
	    while ((Math.abs(F)>1e-10*(1+Math.abs(H+MH)))&&(I<15)) 
	    {
	        // Newton step: the derivative of the residual is Exz*cosh(H)-1.
	        H-=F/(Exz*COSHH-1.0);
	        EXH=Math.exp(H);
	        SINHH=.5*(EXH-1.0/EXH);
	        COSHH=.5*(1.0/EXH+EXH);
	        F=Exz*SINHH-H-MH;
	        I++;
	    }
	    if (I>=15) Log.d("EphemUtils"," Konvergenzprobleme in HYPANOM");
	    return H;
	}

	
	public static void HyperbelKoord(double JulDat,double PerDat,double Halba,double Exz,
									 double Neig,double AKn,double PerL,double[] lbr)
	{
	  double AchsRO=Math.abs(Halba);
	  
	  double KFAK=AstroUtils.KGAUSS/Math.sqrt(AchsRO);
	  double MHN=(JulDat-PerDat)*KFAK;
	  // MH is (JulDat-PerDat)*KGAUSS/a^1.5 because MHN is divided once more by the semi-axis.
	  double MH=MHN/AchsRO;
	  double H=HYPANOM(MH,Exz);
	  double EXH=Math.exp(H);
	  double COSHH=.5*(1.0/EXH+EXH);
	  double SINHH=.5*(EXH-1.0/EXH);
	  // Requires Exz>1; for Exz<1 the square root is NaN. AsteroidLBR only calls this with
	  // eccentricity above 1.
	  double FAC=Math.sqrt((1.0+Exz)*(Exz-1.0));
	  double[] xy=new double[2];
	  double[] WaAnomRad=new double[2];
	  double[] xyz=new double[3];
	  
	  // Hyperbolic in-plane position: x = a(e-cosh H), y = a·sqrt(e²-1)·sinh H.
	  xy[0]=(Exz-COSHH)*AchsRO;
	  xy[1]=AchsRO*FAC*SINHH;
	  AstroUtils.cartesianToPolar2(xy,WaAnomRad);
	  WaAnomRad[0]+=PerL;
	  AstroUtils.polarToCartesian2(WaAnomRad,xy);
	  
	  xyz[0]=xy[0];
	  xyz[1]=xy[1]*Math.cos(Neig);
	  xyz[2]=xy[1]*Math.sin(Neig);
	  
	  AstroUtils.cartesianToPolar3(xyz,lbr);
	  
	  lbr[0]+=AKn;
	}

	
	public static void EllipticKoord(double miAnom,double Halbachs,double exz,
									 double Neig,double AKn,double PerL,double[] lbr)
	{
	  double miAnomRed=AstroUtils.realMod(miAnom,TWO_PI);
	  double exAnom=miAnomRed;
	  double exAnomAlt;
	  
	  // Kepler's equation by fixed point iteration
	  do{
	      exAnomAlt=exAnom;
	      exAnom=miAnomRed+Math.sin(exAnomAlt)*exz;
	  } while(Math.abs(exAnom-exAnomAlt)>1.0E-7);
	    
	    exAnom=AstroUtils.realMod(exAnom,TWO_PI);
	    
	    double[] WaAnomRad=new double[2];	  
	    double[] xy=new double[2];
	    
	    // Radius a(1-e·cos E); for e=0 this is a and the true anomaly equals E.
	    WaAnomRad[1]=Halbachs*(1.0-Math.cos(exAnom)*exz);
	    // Half-angle formula for the true anomaly; at E=π the tangent is infinite, atan gives ±π/2
	    // and the anomaly is ±π.
	    WaAnomRad[0]=2.0*Math.atan(Math.sqrt((1.0+exz)/(1.0-exz))*Math.tan(exAnom/2.0));
	    WaAnomRad[0]+=PerL;
	    AstroUtils.polarToCartesian2(WaAnomRad,xy);	    
	    	    
	    double[] xyz={ xy[0],xy[1]*Math.cos(Neig),xy[1]*Math.sin(Neig) };
	    
	    AstroUtils.cartesianToPolar3(xyz,lbr);
	    lbr[0]+=AKn;
	}

	
	public static void AsteroidLBR(double julDat,OrbElem oe,double[] lbr)
	{
	  // Threshold below which near-parabolic orbits use the parabolic solution.
	  double MNull= Math.toRadians(5.0);
	  
	  double Halba=oe.getSemimajorAxis(),
		     DELTA=Math.abs(1.0-oe.eccentricity);
	  
	  double perDat= oe.perihelionTime,tagT;
	  
	  // A perihelion time of 0 is treated as absent and derived from the other elements.
	  if (perDat==0.0) perDat= oe.calcPerihelionJD();
	  
	  // no semimajor axis given, but perihel distance: calculate Halbachse
	  if (Halba==0.0)
	  {
		  // Uses a = q/|1-e|. For e exactly 1, tagT is 0 and Halba infinite, so miAnom becomes 0;
		  // the parabolic branch is still taken and uses neither value.
		  tagT= DELTA/oe.perihelionDistance;
		  Halba= 1.0/tagT;
	  }
	  else tagT= 1.0/Halba; 
	  
	  double miAnom;
	  double tau;
	  
	  // A nonzero mean anomaly is propagated from the osculation epoch with mean motion
	  // KGAUSS/a^1.5; otherwise it is counted from perihelion. miAnom is not reduced, so negative
	  // values before perihelion also pass the MNull test.
	  if (oe.meanAnomaly!=0.0)
	  {
		  tau= AstroUtils.KGAUSS*(julDat-oe.epochOfOsculation);
		  miAnom= oe.meanAnomaly + (tau/Math.sqrt(Halba*Halba*Halba));
	  }
	  else
	  {
		  tau= AstroUtils.KGAUSS*(julDat-perDat);
		  miAnom= tau/Math.sqrt(Halba*Halba*Halba);
	  }
	  
	  double[] lbr0=new double[3];
	  
	  // Parabolic solution for e=1, or for |1-e|<0.1 while miAnom is below 5°; this holds for
	  // hyperbolas with e<1.1 as well.
	  if (((miAnom<MNull)&&(DELTA<0.1))||(oe.eccentricity==1.0))
	  {
		  ParabelKoord(julDat,perDat,
				  oe.perihelionDistance,oe.eccentricity,
				  oe.inclination,oe.longitudeOfAscendingNode,
				  oe.argumentOfPerihelion,lbr0);
	  }
	  else
	  {
		  if (oe.eccentricity<1.0)
		  {
			  EllipticKoord(miAnom,Halba,oe.eccentricity,oe.inclination,
							oe.longitudeOfAscendingNode,
							oe.argumentOfPerihelion,lbr0);
		  }
		  else
		  {
			  // 1/tagT equals Halba on both paths above.
			  HyperbelKoord(julDat,perDat,1.0/tagT,oe.eccentricity,
											oe.inclination,
											oe.longitudeOfAscendingNode,
											oe.argumentOfPerihelion,lbr0);
		  }
	  }
		  // lbr0 is not returned directly; AstroUtils.redEcl writes the caller's lbr from it,
		  // using the elements' equinox and julDat.
		  AstroUtils.redEcl(lbr0,lbr,oe.equinoxOfElements,julDat);
	}


	public static void Nutat_Aeq(double julDat,double[] args)
	{
	  double T;
	  double N;
	  double DPSI;
	  double DEPS;
	  double EPS;
	  double LS;
	  double D1;
	  double F;
	  double C;
	  double S;
	  double DX;
	  double DY;
	  double DZ;

	  // Julian centuries since J2000.0.
	  T=(julDat-AstroUtils.JD2000)/36525.0;
	  
	  double[] xyzVec=new double[3];
	  // args holds two angles and a radius and is overwritten in place with the corrected values.
	  MathOps.polarToCartesian(xyzVec , args[0] , args[1] , args[2]);
	  
	  // Each argument is a fraction of a revolution growing linearly in T, turned into radians.
	  LS=TWO_PI*AstroUtils.frac(.993133+99.9973060*T);
	  D1=TWO_PI*AstroUtils.frac(.827362+1236.853087*T);
	  F =TWO_PI*AstroUtils.frac(.259089+1342.227826*T);
	  N= TWO_PI*AstroUtils.frac(.347346-5.372447*T);
	  // Obliquity in radians, decreasing linearly with T.
	  EPS=.4090928-.00022696*T;
	  // Series terms in arcseconds; dividing by 206264.8062 arcseconds per radian gives radians.
	  DPSI=(-17.2*Math.sin(N)
	              -1.319*Math.sin(2.*(F-D1+N))
	              -.227*Math.sin(2.*(F+N))
	              +.206*Math.sin(2.*N)
	              +.143*Math.sin(LS))/206264.8062;
	  DEPS=(9.203*Math.cos(N)
	              +.574*Math.cos(2.*(F-D1+N))
	              +.098*Math.cos(2.*(F+N))
	              -.090*Math.cos(2.*N))/206264.8062;
	  C=DPSI*Math.cos(EPS);
	  S=DPSI*Math.sin(EPS);
	  // First-order nutation rotation: longitude shift DPSI projected through the obliquity, plus
	  // the obliquity change DEPS.
	  DX=-(xyzVec[1]*C+xyzVec[2]*S);
	  DY=xyzVec[0]*C-xyzVec[2]*DEPS;
	  DZ=xyzVec[0]*S+xyzVec[1]*DEPS;
	  xyzVec[0]+=DX;
	  xyzVec[1]+=DY;
	  xyzVec[2]+=DZ;
	  MathOps.cartesianToPolar(xyzVec,args);
	}

    public static double Elongation(double eklL,double eklB,double lSun)
    {
      double elong;
      
      // cos(elongation) = cos b · cos(l - lSun); for example l = lSun+π/2 and b = 0 give π/2.
      elong=Math.acos(Math.cos(eklB)*Math.cos(eklL-lSun));
      // The sign follows sin(l-lSun), so the result lies in [-π, π].
      if (Math.sin(eklL-lSun)<0.0) elong=-elong;
      return elong;
    }

	public static double Elongation(PlanetData pD)
	{
	  // Stays 0 if PlanetData throws NoInitException, which is indistinguishable from a zero
	  // elongation.
	  double d=0.0;
	  
	  try
	  {
        d=Elongation(pD.getEclipticLon(),pD.getEclipticLat(),pD.getSolarLon());
      }    
      catch(NoInitException e) 
      {
        Log.d("Elongation:","NoInitException!");
      }
      
      return d;         
	}
	 	  
    public static void TopozReduktion(double[] args,double julDat,double lon,double lat) // lon,lat in degrees
    {
      double[] tmpVec1=new double[3];
      double[] tmpVec2=new double[3];
      
      MathOps.polarToCartesian(tmpVec1 , args);
      // Observer vector at the local sidereal time (treated as hours, times 15 for degrees) and
      // latitude, with a fixed radius in the length unit of args.
      MathOps.polarToCartesian 
        	(tmpVec2 , 
        	 Math.toRadians(AstroUtils.sternzeit(julDat,lon)*15.0) ,
        	 Math.toRadians(lat) ,
        	 4.2563738511707793e-5
        	 );
            
      // Subtracting the observer's position moves the origin from the geocentre to the observer;
      // args is overwritten.
      tmpVec1[0]-=tmpVec2[0];
      tmpVec1[1]-=tmpVec2[1];
      tmpVec1[2]-=tmpVec2[2];

      AstroUtils.cartesianToPolar3(tmpVec1,args);
    }
    

	// iterates jD to the nearest exact quarter phase of the moon
	private static double IteratePhase(double jD)
	{
	  double deltaDays=0.0;
	  double iterationResult=jD;
	  int i=0;
	  
	  do
	  {
	    // Shifting the age by 3 days before the modulo and back afterwards maps it into [-3,
	    // PHASE_DUR-3), the signed offset from the nearest quarter. One day past a quarter gives
	    // +1; one day before gives (PHASE_DUR+2) mod PHASE_DUR - 3 = -1. It stops at 0.00025 days
	    // or after 20 passes.
	    deltaDays=AstroUtils.realMod(LunarCalc.ageOfMoonInDays(iterationResult)+3.0,PHASE_DUR);
	    deltaDays-=3.0;
	    iterationResult-=deltaDays;
	    i++;
	  }
	  while ((Math.abs(deltaDays)>0.00025) && (i<20));
	 
	  return iterationResult;
	}

	
  public static int MoonPhases(double julDat,double[] args) 
  {
    double age=LunarCalc.ageOfMoonInDays(julDat);
	  // Index 0..3 of the quarter containing julDat; it tells which phase args[0] is.
	  int phase0=(int)Math.floor(age/PHASE_DUR);
	  
	  // args needs four slots: the most recent principal phase, then the next three, each refined
	  // from the previous one plus PHASE_DUR.
	  args[0] =IteratePhase(julDat-AstroUtils.realMod(age,PHASE_DUR));
	  args[1] =IteratePhase(args[0]+PHASE_DUR);
	  args[2] =IteratePhase(args[1]+PHASE_DUR);
	  args[3] =IteratePhase(args[2]+PHASE_DUR);
	  
	  return phase0;
  }
  
  
  public static void NewMoons(double julDat,double[] args)
  {
    double age=LunarCalc.ageOfMoonInDays(julDat);
    
    // Last new moon before julDat, then the next one a lunation later.
    args[0]=IteratePhase(julDat-age);
    args[1]=IteratePhase(args[0]+AstroUtils.LUNATIONTIME);      
  }
  

//**************************************************************
// AspectFinder() 
// -----------
//	finds the next conjunction or opposition of a planet with the Sun,
//	searching forward or backward from tdt.
//	Returns the time found, or -1.0 if the iteration did not converge.
//**************************************************************

	public static double AspectFinder(int planet,OrbElem orbElem,
							                       double tdt,boolean forward,boolean opposition) 
	{
	  // Bodies 0 and 3 return tdt unchanged.
	  if ((planet!=3)&&(planet!=0))
	  {
		      double iterationFactor=1.0;
		      double ITERATION_TOLERANCE=AstroUtils.degRad(20.0);
		      
	  	      ObsInfo oi=new ObsInfo();
	  	      
		      double lastdT=1.0;
		      double lastdL=999.0;
		      int iterationCount=0;
		      double dT;
	  	    	      	      
	  	      Log.d("Aspect Iteration",DateTimeUtils.YMDStrg(tdt,0.0)+"  Start, Opposition: "+opposition+"   forw: "+forward);
	  	      	        	   
	  	      do{
	  	    		      PlanetData pdE=new PlanetData();
	  	    		      // Fresh PlanetData and PlanetoidData objects are made on every pass;
	  	    		      // only their returned longitudes are used.
	  	    		      double lonE=pdE.calcLon(3,tdt,oi);
	  	    		      
	  	    		      PlanetoidData pdP=new PlanetoidData(orbElem);
	  	    		      double lonP=pdP.calcLon(planet,tdt,oi);
	  	    		      
	  	    		      // For opposition=true the target is π away from the longitude of body 3.
	  	    		      if (opposition) lonE-=Math.PI;
	  	    		      
	  	    		      // Moves lonE by whole turns so the difference points in the search
	  	    		      // direction, allowing up to 20° of overshoot.
	  	    		      if (forward) {
	  	    		    	  while (lonE>(lonP+ITERATION_TOLERANCE)) lonE-=TWO_PI;
	  	    		      } 
	  	    		      else {
	  	    		    	  while (lonE<(lonP-ITERATION_TOLERANCE)) lonE+=TWO_PI;
	  	    		      }
	  	    		      
	  	    		      double deltaLon=AstroUtils.latAngle(lonE-lonP);
	  	    		      
	  	    		      // highly eccentric orbit: damped step width
	  	    		      if ((planet==11)&&(!(Math.abs(orbElem.eccentricity)<0.9))) {
	  	    		    	  // Damped mode for body 11 with |e| ≥ 0.9. ddL, in degrees, is
	  	    		    	  // compared with the previous step in days: a large change halves the
	  	    		    	  // factor, a growing deltaLon inside the tolerance flips and halves
	  	    		    	  // it, and steady progress enlarges it by 1.2.
	  	    		    	  double ddL=AstroUtils.latAngle(deltaLon-lastdL);
	  	    		    	  
	  	    		    	  if ((iterationCount>1)&&(Math.abs(ddL)*DEGFAKT>Math.abs(lastdT))) {
	  	    		    		  iterationFactor*=0.5;
	  	    		    		  Log.d("Aspect Iteration","  ddL: "+AstroUtils.DMSStrg(ddL,"d3"));
	  	    		    	  }
	  	    		    	  
	  	    		    	  if (Math.abs(deltaLon)<ITERATION_TOLERANCE) {
	  	    		    		  if (Math.abs(deltaLon)>Math.abs(lastdL)) iterationFactor*=-0.5; // goto opposite direction
	  	    		    		  else
		  	    		    	  if ((Math.abs(ddL)*DEGFAKT<(Math.abs(lastdT)/2.0))&&(iterationCount>1)) iterationFactor*=1.2;
	  	    		    	  }
	  	    		    	  
	  	    		    	  lastdL=deltaLon;
	
	  	    		    	  // Step scaled by slot 4's rate, clipped to ±30 days, halved inside
	  	    		    	  // the tolerance and forced into the search direction outside it.
	  	    		    	  dT=deltaLon/PLANET_RADS_PER_DAY[4];
	  	    		    	  if (dT>30.0) dT=30.0;
	  	    		    	  if (dT<-30.0) dT=-30.0;
	  	    		    	  if (Math.abs(deltaLon)<ITERATION_TOLERANCE) dT=dT/2.0;
	  	    		    	  if (Math.abs(deltaLon)>ITERATION_TOLERANCE) {
	  	    		    		  if (forward) dT=Math.abs(dT);
	  	    		    		  else dT=-Math.abs(dT);
	  	    		    	  } 
	  	    		      } else
	  	    		      {
		    		    	  // Step is the longitude gap over the relative mean motion of the two
		    		    	  // bodies.
		    		    	  dT=deltaLon/(PLANET_RADS_PER_DAY[planet]-PLANET_RADS_PER_DAY[3]);
		    		    	  // Secant extrapolation: lastdT=10, dT=5 gives factor 2, so the step
		    		    	  // becomes 10. Factors outside [0.5, 2] fall back to 1.
		    		    	  if ((lastdT!=0.0)&&(lastdT!=dT)) iterationFactor=lastdT/(lastdT-dT);
		    		    	  else iterationFactor=1.0;
		    		    	  if ((iterationFactor>2.0)||(iterationFactor<.5)) iterationFactor=1.0;
	  	    		      }
	  	    		      
	  	  	    		Log.d("Aspect Iteration","  "+DateTimeUtils.YMDStrg(tdt,0.0)+
	  	  	    							 "  dT: "+String.format("%+8.3f",dT)+
	  	  	    							 String.format("   dL: %9s",AstroUtils.DMSStrg(deltaLon,"d3"))+
	  	  	    							 String.format("  IterFact: %6.3f",iterationFactor));
	  	  	    		
	  	    		    	  tdt+=dT*iterationFactor;
	  	    		    	  lastdT=dT;
	  	    		    	  iterationCount++;
	  	      } while ((Math.abs(dT)>0.0006944444444444445)&&(iterationCount<100)); // one minute in days
	  	      Log.d("Aspect Iteration","Finish, result valid: "+(Math.abs(dT)<=0.0006944444444444445));
	  	      // The stop test uses dT before scaling; after 100 passes without |dT| reaching one
	  	      // minute, -1 is returned.
	  	      tdt= (Math.abs(dT)<=0.0006944444444444445) ? tdt : -1.0;
	  	      return tdt;
	  }
	  return tdt;
	}


/*
  AspectTable
  -----------
	INPUT:  tdt=start date, planet=planet number
	        tdtTable=array of the found aspect times
	RETURN: index of the opposition in tdtTable, 0 or -1 if not found
 */
public static int AspectTable(int planet, OrbElem orbElem, double tdt, double[] tdtTable) 
{
	if (planet==11)
	{
	  if (orbElem.eccentricity<0.99)
	  {
		  double semimajorAxis=orbElem.getSemimajorAxis();
		  // Kepler's third law: slot 3's rate divided by a^1.5. For e ≥ 0.99, slot 4's rate is
		  // used instead.
		  PLANET_RADS_PER_DAY[planet]= PLANET_RADS_PER_DAY[3]/Math.sqrt(semimajorAxis*semimajorAxis*semimajorAxis);
	  }
	  else PLANET_RADS_PER_DAY[planet]=PLANET_RADS_PER_DAY[4];	  
	}
	
	// Half the synodic period; fixed at 40 days for body 11 with e>0.95.
	double halfSynodicTime=Math.PI/Math.abs(PLANET_RADS_PER_DAY[planet]-PLANET_RADS_PER_DAY[3]);	
	if ((planet==11)&&(orbElem.eccentricity>0.95)) halfSynodicTime=40.0;
  
	Log.d( "Aspect Table", "HalfSynTime: "+halfSynodicTime);
	
	int status;
	
	Log.d("Aspect Table","Start #1 "+DateTimeUtils.YMDStrg(tdt,0.0)+"  (find next opposition / inf. conj.)");
	                                       
	// tdtTable needs three slots; the first search looks forward for an opposition=true event.
	tdtTable[1]= AspectFinder(planet,orbElem,tdt,true,true); 							// forwards

	if (tdtTable[1]>0.0)
	{
		// A result at or before tdt is replaced by a search one synodic period later.
		if (tdtTable[1]<=tdt) 
		{
			Log.d("Aspect Table","Find #1   "+DateTimeUtils.YMDStrg(tdt,0.0)+"  (find next opposition)");
			tdtTable[1]= AspectFinder(planet,orbElem,2.0*halfSynodicTime+tdtTable[1],true,true);
		}							
		
		// With status -1 here, tdtTable[0] and tdtTable[2] are not written.
		if (tdtTable[1]< 0.0) status=-1;
		else 
		{      
			Log.d("Aspect Table","Find #0 a "+DateTimeUtils.YMDStrg(tdt,0.0)+"  (find conjunction before)");
			// Looks backward half a synodic period for an opposition=false event.
			tdtTable[0]= AspectFinder(planet,orbElem,tdtTable[1]-halfSynodicTime,false,false);
			
			if (tdtTable[0]< 0.0) status=0;
			else
				if (tdtTable[0]<=tdt) 
				{
					Log.d("Aspect Table","Find #2   "+DateTimeUtils.YMDStrg(tdt,0.0)+"  (find conjunction after)");
					tdtTable[2]= AspectFinder(planet,orbElem,tdtTable[1]+halfSynodicTime,true,false);
					status=0;
				}
				else
				{
				  // Status 1: events shift up a slot and a preceding opposition=true event fills
				  // [0], giving true/false/true.
				  tdtTable[2]=tdtTable[1];
				  tdtTable[1]=tdtTable[0];
				  Log.d("Aspect Table","Find #0 b " + DateTimeUtils.YMDStrg(tdt,0.0)+"  (find opposition before)");
				  tdtTable[0]=AspectFinder(planet,orbElem,tdtTable[1]-halfSynodicTime,false,true);
				  status=1;
		 		}		
		}
	}
  else 
	{
		tdtTable[0]=-1.0;
		tdtTable[1]=-1.0;
		tdtTable[2]=-1.0;
		Log.d("Aspect Table","Invalid values");
		status=-1;
	}
	
	return status;
}

	
/*############################################################ 
   Searches the greatest elongation of a planet, starting at jD.
   returns:
   ele[0]		time of greatest elongation
   ele[1]		elongation in radians (signed, see Elongation())
   ##########################################################*/


public static void MaxElongationFinder(int planet,double jD,double[] ele)
{
    double ele0=0.0,
           plat=0.0;
    
    // Other bodies get zeros in ele.
    if ((planet!=1)&&(planet!=2))
    {
      ele[0]=0.0;
      ele[1]=0.0;
      return;		// only Mercury and Venus have a greatest elongation
    }
    
    AstroUtils.degRad(20.0);
    
    ObsInfo obsData = new ObsInfo();
 
    PlanetData pD = new PlanetData(planet,jD,obsData);
    
    try
    {
      ele0 = pD.getSolarLon()+Math.PI;
      plat=pD.getPolarLon();
    } catch(NoInitException e) 
    {
      ele[0]=0.0; ele[1]=0.0;
      Log.d("MaxElongationFinder","NoInitException!");
    }
    
    // Offset between the solar longitude plus π and the polar longitude, wrapped into [-π, π].
    double eleExtreme=ele0-plat;
    while (eleExtreme>Math.PI) eleExtreme-=TWO_PI;	
    while (eleExtreme<-Math.PI) eleExtreme+=TWO_PI;	
    
    if (eleExtreme>=0.0) eleExtreme-=HALF_PI; 
    else eleExtreme+=HALF_PI; 
    
    double dO=eleExtreme/(PLANET_RADS_PER_DAY[planet]-PLANET_RADS_PER_DAY[3]);
    
    double dT=5.0;
    new PlanetData(planet,jD,obsData);
    double extrem1=Elongation(pD);
    double extrem2;
    do{   
            // Hill climb on |elongation|: accepted steps move jD forward, and a drop reverses the
            // step and scales it by 0.35. Starting at 5 days, six reversals bring it below 0.02
            // days.
            extrem2=Elongation(new PlanetData(planet,jD+dT,obsData));
            
            // elongation decreases: reverse and shorten the step
            if (Math.abs(extrem2)<Math.abs(extrem1)) dT*=-.35;
            else {
                  jD+=dT;
                  extrem1=extrem2;
                }
    } while (Math.abs(dT)>.02);
    
    // ele[1] is the last probed value at jD+dT, within 0.02 days of ele[0].
    ele[0]=jD;
    ele[1]=extrem2;
}

  //***********************************************************************
  // SUNLONFINDER
  //	input: start time, longitude 												  			 
  //	output: time at which the longitude of planet 3 reaches lon
  //***********************************************************************	 	
	public static double sunLonFinder(double tdate, double lon)
	{
	  double L, dL, KOR;
	  ObsInfo oi=new ObsInfo();
	  
	  PlanetData pD = new PlanetData();
	
	  do{
	    L=pD.calcLon(3,tdate,oi);
	    // dL is wrapped into [-π, π], so the nearest crossing is found, at most about half a turn
	    // away at slot 3's rate.
	    dL=lon-L;
	    while (dL>Math.PI) dL-=TWO_PI;
	    while (dL<-Math.PI) dL+=TWO_PI;

	    // Newton-like step with a constant rate; it stops once the correction is under three
	    // seconds.
	    KOR=dL/PLANET_RADS_PER_DAY[3];
	    tdate+=KOR;
	  } while (Math.abs(KOR)>3.472222222222222e-05); // three seconds in days

	  return tdate;
	}	

}
