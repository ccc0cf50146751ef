package sylelor.utils;

/***********************************************************************************************
//	Utility Compile Date
//
//	... provides compile date as string, epoch millis and Julian date
//
***********************************************************************************************/

public class CompileDat {

	/**
	 * All three denote noon UTC of the same day: 2440587.5 + 1426075200000 / 86400000 = 2457093.0.
	 */
	public static final String COMPILE_DAT = "2015-03-11";
	
	public static final long   COMPILE_MILLIS  = 1426075200000L;
	
	public static final double COMPILE_JUL_DAT = 2457093.00000;
	
}
