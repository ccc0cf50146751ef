/*
 * Holds the Besselian quantities for one instant, read from a BesselElements object: shadow axis x
 * and y, declination, the angle m, their rates, and the penumbral and umbral radii. evType decides
 * which radii are filled. MID fills both, C1 and C4 fill only l1, C2 and C3 fill only l2, and the
 * rest stay NaN. Helpers derive gamma and z from x, y and the declination. TimeLocDep adds
 * observer terms on top of these values.
 */
package com.selranor;

public class TimeDep{

	/**
	 * The values run C1=-2, C2=-1, MID=0, C3=1, C4=2, so the outer contacts mirror each other
	 * around MID, as do the inner ones.
	 */
	public static final int C1=-2,C2=C1+1,C3=-C2,C4=-C1,MID=0;
	public int evType;
	
	public double t_Hrs, tdt_T0;
	public double x,y,l1,l2,de;
	public double dx,dy,m,dde,dl1,dl2,dm;
	public double sin_de,cos_de,tan_f1,tan_f2;

	public TimeDep(double t_Hrs,BesselElements elements,int evType){
		this.timeDependent(t_Hrs, elements, evType);
	}
	
	public TimeDep(double t_Hrs,BesselElements elements){
		this.timeDependent(t_Hrs, elements, MID);
	}

	public TimeDep() {
	}
	
	protected void timeDependent(double t_Hrs,BesselElements elements, int evType){
		
		this.evType=evType;
		this.t_Hrs=t_Hrs;
		this.x=elements.getX(t_Hrs);
		this.y=elements.getY(t_Hrs);
		this.de=elements.getDRad(t_Hrs);
		this.sin_de=Math.sin(this.de);
		this.cos_de=Math.cos(this.de);
		this.m=elements.getMRad(t_Hrs);

		this.dx=elements.getDX(t_Hrs);
		this.dy=elements.getDY(t_Hrs);
		this.dde=elements.getDDRad(t_Hrs);
		this.dm=elements.getDMRad(t_Hrs);
		// Only MID copies the cone tangents and tdt_T0; other event types leave them at 0.
		if(evType==MID){
			this.tan_f1=elements.tan_f1;
			this.tan_f2=elements.tan_f2;
			this.tdt_T0=elements.tToJD(0);
		}
		this.dl2=Double.NaN;
		this.dl1=Double.NaN;
		this.l2=Double.NaN;
		this.l1=Double.NaN;

		
		if((evType==MID)||(evType==C1)||(evType==C4)){
			this.l1=elements.getL1(t_Hrs);
			this.dl1=elements.getDL1(t_Hrs);
		}
		if((evType==MID)||(evType==C2)||(evType==C3)){
			this.l2=elements.getL2(t_Hrs);
			this.dl2=elements.getDL2(t_Hrs);
		}
		return;
	}

	/**
	 * Dividing y² by B_A2 stretches y for the Earth's flattening, using the fixed axis ratio.
	 */
	public double getRawGamma(){
		return Math.sqrt(x*x+y*y/ObsvConst.B_A2);
	}
	
	/**
	 * Uses the flattening as projected at the current declination, rather than the fixed ratio.
	 */
	public double getUnifiedGamma(){
		double flat=getProjectedFlatness();
		return Math.sqrt(x*x+y*y/(flat*flat));
	}

	/**
	 * The sign follows y, so a negative y gives a negative gamma.
	 */
	public double getGamma(){
		double gamma;
		if (y>=0.0d) gamma=Math.sqrt(x*x+y*y);
		else gamma=-Math.sqrt(x*x+y*y);
		return gamma;
	}

	public double getProjectedFlatness(){
    	double f=Math.sqrt(1.0-ObsvConst.E_EARTH_2*cos_de*cos_de);
    	return f;
    }

    public double getRho2(){
    	double rho2=Math.sqrt(1.0-ObsvConst.E_EARTH_2*sin_de*sin_de);
    	return rho2;
    }

	public double get_m(){
		double thetam=Math.sqrt(x*x+y*y);
		return thetam;
	}
	
	public double get_M(){
		double M=Math.atan2(x,y);
		return M;
	}

	/**
	 * Returns NaN when the axis misses the ellipsoid, because the root's argument is then
	 * negative.
	 */
	public double getRawZ(){
		return Math.sqrt(1-(x*x+y*y/ObsvConst.B_A2));
	}

	public double getZ(){
		double flat=getProjectedFlatness();
		return Math.sqrt(1-(x*x+y*y/(flat*flat)));
	}

	/**
	 * Updates only t_Hrs, x and y; de, m and the radii become NaN, and the rate fields keep their
	 * old values.
	 */
	public void calcXY(double t_Hrs,BesselElements elements){
    	
		this.t_Hrs=t_Hrs;
		this.x=elements.getX(t_Hrs);
		this.y=elements.getY(t_Hrs);
		this.de=Double.NaN;
		this.m=Double.NaN;
		this.l1=Double.NaN;
		this.l2=Double.NaN;
		return;
	}

 }
