/*
 * Extends TimeDep with one observer's position. locDependent computes the hour angle, the observer
 * coordinates xi, eta and zeta, the offsets u and v from the shadow axis, the relative rates a and
 * b, and the shadow radii l1_ and l2_ in the observer's plane. observational then adds the sun's
 * altitude, azimuth and position angles. It reads h, u, v and eta, so it must follow a constructor
 * that ran locDependent. The type constants rise in order, so callers can compare with > PARTIAL.
 */
package com.selranor;

public class TimeLocDep extends TimeDep{

 	public static final int NO_ECLIPSE=0, PARTIAL=1, ANNULAR=2, TOTAL=3, HYBRID=4;
	public double h,sin_h,cos_h,xi,eta,zeta,u,v,a,b,q,dxi,deta,l1_,l2_,n_2;
	public double d_center,magnitude,moonSizeRatio;
	public double azimut,altitude,posAngle,posAngleZenit;
	public int eclipseType;

	public TimeLocDep() {
	}
	
	public TimeLocDep(double t_Hrs,BesselElements elements,int evType){
		super(t_Hrs,elements,evType);
	}

	public TimeLocDep(double t_Hrs,BesselElements elements,ObsvConst obsvconst){
		super(t_Hrs,elements,MID);
		this.locDependent(elements, obsvconst);
		return;
	}
	
	public TimeLocDep(double t_Hrs,BesselElements elements,ObsvConst obsvconst,int evType){
		super(t_Hrs,elements,evType);
		this.locDependent(elements, obsvconst);
		return;
	}
	
	protected void locDependent(BesselElements elements,ObsvConst obsvconst){
		// The hour angle is m, less the observer's west longitude, less delta_T times the Earth's
		// rotation rate.
		h=m-obsvconst.w_lon-
				elements.delta_T*ObsvConst.ANG_VEL_RAD_PER_SEC;
		sin_h=Math.sin(h);
		cos_h=Math.cos(h);
		xi=obsvconst.x_loc*sin_h;
		eta=obsvconst.z_loc*cos_de - obsvconst.x_loc*cos_h*sin_de;
		zeta=obsvconst.z_loc*sin_de + obsvconst.x_loc*cos_h*cos_de;

		dxi=dm*obsvconst.x_loc*cos_h;
		deta=dm*xi*sin_de - zeta*dde;

		u=x-xi;
		v=y-eta;
		a=dx-dxi;
		b=dy-deta;
		 
		 // A radius that does not belong to the event type stays 0, not NaN.
		 l2_=0.0;
		 l1_=0.0;
		 if((evType==MID)||(evType==C1)||(evType==C4)) l1_=l1-zeta*elements.tan_f1;
		 if((evType==MID)||(evType==C2)||(evType==C3)) l2_=l2-zeta*elements.tan_f2;
		 n_2=a*a+b*b;
		
		 return;
	}

	public void observational(int eclipseType,double obsLatRad){
		double contacttype;

		if(evType==MID) contacttype=1;
		else{
			// For inner contacts of a total eclipse, the -1 turns posAngle by pi.
			if((eclipseType==TOTAL)&&((evType==C2)||(evType==C3)))
				contacttype=-1;
			else contacttype=1;
		}
		posAngle=Math.atan2(u*contacttype,v*contacttype);
   	
		double sinlat = Math.sin(obsLatRad);
        double coslat = Math.cos(obsLatRad);
        
        altitude=Math.asin(sin_de*sinlat+cos_de*coslat*cos_h);

		// asin only returns angles within ±pi/2, so the branch below mirrors q when eta is
		// negative.
		q=Math.asin(sin_h*coslat/Math.cos(altitude));
		if(eta<0) q=Math.PI-q;
   	
		posAngleZenit=posAngle-q;
		azimut=Math.atan2(-1.0*sin_h*cos_de, sin_de*coslat-
				cos_h*sinlat*cos_de);
	}

 	public double getV(){
		 // Maps the zenith position angle to a clock-like hour with one decimal: an angle of 0
		 // gives 12.0 and pi/2 gives 9.0. The checks below wrap the result into roughly 1 to 13.
		 double v=Math.floor(120.5-60*posAngleZenit/Math.PI)/10;
		 if(v>13) v-=12;
		 if(v>13) v-=12;
		 if(v<1) v+=12;
		 return v;
	 }
 	 
}
