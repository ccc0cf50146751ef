package com.selranor;

public class ObsvConst {

	/* Abplattung der Erde */
	public static final double ALPHA_EARTH=0.0033528106647500167;
	/* Winkelgeschwindigkeit der Erde in rad/s */
	public static final double ANG_VEL_RAD_PER_SEC=7.292116347174743e-05;
	
	public static final double R_EARTH_M=6378137.0d;  /* WGS84 */
	/**
	 * B_A is 1-ALPHA_EARTH, B_A2 is B_A squared and E_EARTH_2 is 1-B_A2. Change them together.
	 */
	public static final double B_A=0.99664718933525;
	public static final double B_A2=0.9933056200098537;
	public static final double E_EARTH_2=0.0066943799901463714;  /* e ^ 2 */
	
	public double  alt_m;
	public double w_tz,lat,w_lon,z_loc,x_loc;
	/**
	 * lat and lon are in degrees. Longitude and time zone are stored negated, and latitude is
	 * stored in radians.
	 */
	public ObsvConst(double lat,double lon,double alt_m,double w_tz){
		/*Beobachter-Longitude und -Latitude*/
        this.lat       = Math.toRadians(lat);
        this.w_lon      = -Math.toRadians(lon);
        this.alt_m     = alt_m;
        this.w_tz=-w_tz;
        double[] sin_cosPhi=new double[2];
        ObsvConst.calcRhoSinCosPhi (this.lat, this.alt_m, sin_cosPhi);
		this.z_loc=sin_cosPhi[0];
		this.x_loc=sin_cosPhi[1];
	}
	
    /**
     * Berechnet rho*sin(phi') und rho*cos(phi') fuer den Beobachter
     * @param phi ..geographische Breite in rad
     * @param h ..Hoehe in Meter
     * @param sin_cosPhi ..liefert [0]=rho*sin(phi'), [1]=rho*cos(phi')
     */
    public static void calcRhoSinCosPhi(double phi, double h,
                                         double[] sin_cosPhi){
        /* Korrektur einer endlichen Beobachter-Hoehe h
         h wird in Metern, phi in rad benoetigt
         */
        double u=Math.atan(B_A*Math.tan(phi));
        sin_cosPhi[0]=B_A*Math.sin(u)+
                (h/R_EARTH_M)*Math.sin(phi);
        sin_cosPhi[1]=Math.cos(u)+
                (h/R_EARTH_M)*Math.cos(phi);
    }


    /**
     * Gives B_A at de=0 and 1 at de=±PI/2.
     */
    public static double getProjectedFlatness(double de){
    	double cos_de=Math.cos(de);
    	double f=Math.sqrt(1.0-E_EARTH_2*cos_de*cos_de);
    	return f;
    }
}
