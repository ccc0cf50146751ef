/*
 * Computes one observer's eclipse circumstances from static state held in SelraNor: the Besselian
 * elements, the observer constants, the mid-eclipse record and the contact records C1 to C4. A
 * Julian date is converted to hours by the elements and checked against their valid range. It is
 * then expanded into a TimeLocDep, and this class fills in its magnitude, moon size ratio and
 * eclipse type; a date outside the range yields null. Other helpers search for the date at which a
 * given magnitude is reached, orient the shadow band, gather contact times, and derive lunation
 * and saros numbers and a map link. SelraNor must be populated before any of these are called.
 */
package com.selranor;

import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;

public class EclipseUtils {
	/**
	 * Marker for a time that is unavailable, returned by iterateCsToMag and written into unused
	 * slots by copyAllTimes.
	 */
	public static final double INVALID_JD=-999999999.0;
	public static final String FIVE_M_C_S_E_BASE="http://eclipse.gsfc.nasa.gov/5MCSEmap/";

	/**
	 * Latest result of calcActual; it is null when that date lay outside the elements' valid
	 * range.
	 */
	public static TimeLocDep actualCircumstance;

	public static String TAG = "EclipseDroid";
	
	/**
	 * Returns null outside the valid range; otherwise it returns only the MID-type shadow
	 * quantities, with no observer terms.
	 */
	public static TimeDep calcTimedependent(double julDat){
		if(SelraNor.elements.isValidT(SelraNor.elements.jdToT(julDat)))
			return new TimeDep(SelraNor.elements.jdToT(julDat),SelraNor.elements);
		else
			return null;
	}
	
	public static void calcActual(double julDat){
		actualCircumstance = EclipseUtils.calcCircumstance(julDat);
	}
	
	public static TimeLocDep calcCircumstance(double julDat){
		return EclipseUtils.calcCircumstanceT(SelraNor.elements.jdToT(julDat));
	}
	
	public static TimeLocDep calcCircumstanceT(final double t_Hrs){
		TimeLocDep circumstance;

    	if(SelraNor.elements.isValidT(t_Hrs)){
    		circumstance = new TimeLocDep(t_Hrs,SelraNor.elements,SelraNor.obsvconst);
    		// Passing 0 as the eclipse type is harmless here, because a MID circumstance always
    		// uses contact sign 1.
    		circumstance.observational(0,SelraNor.obsvconst.lat);
    		// Distance of the observer from the shadow axis in the fundamental plane.
    		circumstance.d_center=Math.sqrt(circumstance.u*circumstance.u+circumstance.v*circumstance.v);
    		// Example: l1_=0.54, l2_=-0.01 and d_center=0.265 give (0.54-0.265)/0.53, which is
    		// about 0.519.
    		circumstance.magnitude=(circumstance.l1_-circumstance.d_center)/
    				(circumstance.l1_+circumstance.l2_);
    		circumstance.moonSizeRatio=(circumstance.l1_-circumstance.l2_)/
    				(circumstance.l1_+circumstance.l2_);
    		if(circumstance.magnitude > 0){
    			// The umbral radius l2_ is negative for a total eclipse, so the second test covers
    			// totality and the first covers an annular eclipse.
    			if((circumstance.d_center<circumstance.l2_)||
       					(circumstance.d_center<-circumstance.l2_)){
    				if(circumstance.l2_<0) circumstance.eclipseType=TimeLocDep.TOTAL;
    				else circumstance.eclipseType=TimeLocDep.ANNULAR;
    			} else {
    				circumstance.eclipseType=TimeLocDep.PARTIAL;
    			}
    		} else {
    			circumstance.eclipseType=TimeLocDep.NO_ECLIPSE;
    		}
    	} else {
    		circumstance=null;
    	}
    	
		return circumstance;
	}
	
	public static double iterateCsToMag(double startJD, double magnitude, 
				TimeLocDep cs){
		TimeLocDep circumstance;
		double iterFakt,jd,deltaMag;
		
  		// Targets below 0 or above the mid-eclipse magnitude return INVALID_JD with no search.
  		if (!(magnitude<0)&&!(magnitude>SelraNor.mid.magnitude)){
			jd=startJD;
  	    	circumstance=calcCircumstance(jd);
  	    	deltaMag=circumstance.magnitude-magnitude;
  	    	iterFakt=1;
  	    	// The step direction is fixed once, from the sign of the first error and from whether
  	    	// the start date is before or after mid-eclipse.
  	    	if (deltaMag>0) iterFakt=-iterFakt;
  	    	if (jd >= SelraNor.getJulTDT(SelraNor.mid)) iterFakt=-iterFakt;
  	     	
  	        while(Math.abs(deltaMag) > 0.001){
  	        	// The step is proportional to the remaining error; an error of 0.1 moves the date
  	        	// by 0.0037 days.
  	        	jd=jd-deltaMag*iterFakt*0.037;
  	         	circumstance=calcCircumstance(jd);
  	         	deltaMag=circumstance.magnitude-magnitude;
  	    	}

  		} else {
  			jd=INVALID_JD;
  		}

		return jd;
	}
	
	public static double calcShadowBand(final TimeLocDep circumstance){
    	double shBand;
    	// A band direction repeats every pi, so the loops below fold the angle into [0, pi]; for
    	// example, 4.0 becomes about 0.858.
    	shBand=SelraNor.getAzi(circumstance)-Math.PI/2
    			+Math.atan(Math.tan(SelraNor.getPaZenit(circumstance))
    		    		/Math.sin(SelraNor.getAlt(circumstance)));
    	while(shBand>Math.PI) shBand=shBand-Math.PI;
    	while(shBand<0) shBand=shBand+Math.PI;
    	
    	return shBand;
	}
	
	/**
	 * The array needs at least five slots, ordered as mid, C1, C2, C3, C4; a contact stays
	 * INVALID_JD when its type does not apply or its sun altitude is too low.
	 */
	public static int copyAllTimes(double[] tdtTimes){
		tdtTimes[0]=SelraNor.getJulTDT(SelraNor.mid);
 	   	tdtTimes[1]=INVALID_JD;
 	   	tdtTimes[2]=INVALID_JD;
  	   	tdtTimes[3]=INVALID_JD;
 	   	tdtTimes[4]=INVALID_JD;
 	   	// contacts are only kept while the sun is not below the horizon limit (rad)
 	   	if(SelraNor.eclipseType > TimeLocDep.NO_ECLIPSE){
 	   		if(SelraNor.c1.altitude >= SelraNor.SUN_RISE_ALT)
 	   			tdtTimes[1]=SelraNor.getJulTDT(SelraNor.c1);
 	   		if(SelraNor.c4.altitude >= SelraNor.SUN_RISE_ALT)
 	   			tdtTimes[4]=SelraNor.getJulTDT(SelraNor.c4);
 	   		// Inner contacts C2 and C3 are recorded only for types ranked above PARTIAL.
 	   		if(SelraNor.eclipseType > TimeLocDep.PARTIAL){
 	   			if(SelraNor.c2.altitude >= SelraNor.SUN_RISE_ALT)
 	   				tdtTimes[2]=SelraNor.getJulTDT(SelraNor.c2);
 	   			if(SelraNor.c3.altitude >= SelraNor.SUN_RISE_ALT)
 	   				tdtTimes[3]=SelraNor.getJulTDT(SelraNor.c3);
 	   		}
 	   	}
 	    
 	    return SelraNor.eclipseType;
	}
	
	public static int calcLunationNo(double julDat){
		double djd,T0,Lu;

		// Days since a fixed epoch, divided by a lunation length that drifts slightly with T0,
		// measured in Julian centuries.
		djd=julDat-2451550.09811;
		T0=djd/36525.0;
		Lu=djd/(AstroUtils.LUNATIONTIME+2.25e-7*T0-1.1E-10*T0*T0);

		return (int)Math.round(Lu);
	}
	
	public static int solarSaros(double julDat){
		int year,Lu,era=0;
		double[] ymd = new double[3];
		
		DateTimeUtils.gregDatCalc(julDat,0,ymd);
		year=(int)(ymd[0]);
		
		Lu=calcLunationNo(julDat);
		
		int a,Saros=0;
		while((a=Math.abs(Lu+179+(Saros+1)*88))%223!=0) Saros++;
		Saros++;
		
		// Each later test that matches overrides the earlier ones, so the last true condition sets
		// the era; era*223 is then added to the series number.
		if((year>-29415)&&(Saros>0)&&(Saros<180))era=-4;
		if((year>-24935)&&(Saros>179)&&(Saros<224))era=-4;
		if((year>-23915)&&(Saros>0)&&(Saros<180))era=-3;
		if((year>-18735)&&(Saros>179)&&(Saros<224))era=-3;
		if((year>-17350)&&(Saros>0)&&(Saros<180))era=-2;
		if((year>-11740)&&(Saros>179)&&(Saros<224))era=-2;
		if((year>-10283)&&(Saros>0)&&(Saros<180))era=-1;
		if((year>-4417)&&(Saros>179)&&(Saros<224))era=-1;
		if((year>-2875)&&(Saros>0)&&(Saros<180))era=0;
		if((year>2757)&&(Saros>179)&&(Saros<224))era=0;
		if((year>3989)&&(Saros>0)&&(Saros<180))era=0;
		if((year>9140)&&(Saros>179)&&(Saros<224))era=0;
		if((year>10289)&&(year<16290)&&(Saros<179))era=1;
		if((year>15163)&&(Saros>178))era=1;
		if((year>16290)&&(Saros<179))era=2;
		if((year>20724)&&(Saros>178))era=2;
		if((year>21846)&&(Saros<179))era=3;
		if((year>26432)&&(Saros>178))era=3;
		if((year>27489)&&(Saros<179))era=4;
		if((year>32032)&&(Saros>178))era=4;
		if((year>34450)&&(Saros<179))era=5;
		if((year>38240)&&(Saros>178))era=5;
		if((year>39712)&&(Saros<179))era=6;
		if((year>40920)&&(Saros>178))era=6;
		
		Saros+=era*223;
		return Saros;
	}

	public static String make5MCSE(final double jd_Max) {
		String link5MCSE;
		double[] ymd = new double[3];

		DateTimeUtils.gregDatCalc(jd_Max, 0, ymd);
		// For the date 2024-04-08, the folder is "2001-2100" and the file name is
		// "2024-04-08.gif".
		link5MCSE=FIVE_M_C_S_E_BASE+(int)((ymd[0]-1)/100.0)+"01"+"-"
				+(int)((ymd[0]+99)/100.0)+"00"+"/"
				+String.format("%04d-%02d-%02d.gif",(int)ymd[0],(int)ymd[1],(int)ymd[2]);
		return link5MCSE;
	}

}
