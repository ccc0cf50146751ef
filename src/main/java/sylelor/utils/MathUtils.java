/*
 * Computes a sample standard deviation from a running sum, sum of squares and count.
 */
package sylelor.utils;

public class MathUtils {

	public static double sdev(double sum, double sumSqr, long cnt) {
		return Math.sqrt(Math.abs(sumSqr - sum * sum / cnt) / (cnt - 1));
	}
}
