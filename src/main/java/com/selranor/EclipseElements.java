/*
 * Keeps a table of eclipse element rows indexed by eclipse number, filled once by the static
 * initializer; only row 99 is set, with 28 values. NUMBER_ECLIPSES gives the last row index and
 * getElement reads one cell.
 */
package com.selranor;

// Besselian elements of the built-in eclipses
public class EclipseElements {

   /**
    * Row = eclipse number, columns in the order of BesselElements' JD_MAX .. TAN_F2. Only the
    * eclipses this app selects are filled; the other rows stay empty.
    */
   public static double[][] elements = new double[100][];

   static {
      // 99: total solar eclipse of 2015 Mar 20, t0 = 10:00 TDT
      elements[99] = new double[] { 2457101.907486, 10.0, -3.0, 3.0, 67.184, 67.6,
            -0.168295, 0.5537398, 0.0000058, -0.0000094,
            0.939052, 0.1786475, -0.0000541, -0.0000029,
            -0.21267, 0.016036, 0.0,
            328.10678, 15.004414, 0.0,
            0.535950, 0.0000265, -0.0000130,
            -0.010156, 0.0000264, -0.0000129,
            0.0046950, 0.0046717 };
   }

   /**
    * The result is the highest row index, 99 for the 100-row table, not a count of filled rows.
    */
   public static int NUMBER_ECLIPSES() {
      return elements.length - 1;
   }

   /**
    * eclipse must be 99: every other row is null, so reading it throws NullPointerException.
    * column must be 0 to 27, or an ArrayIndexOutOfBoundsException follows.
    */
   public static double getElement(final int eclipse, final int column) {
      return elements[eclipse][column];
   }
}
