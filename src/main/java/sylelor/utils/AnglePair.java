/*
 * Holds a longitude and latitude as public doubles; the array form reads index 0 as longitude and
 * 1 as latitude, and the empty form gives 0, 0.
 */
package sylelor.utils;

public class AnglePair{
    public double lon;                // Longitude
    public double lat;                // Latitude

    public AnglePair(double lon, double lat) {
        this.lon   = lon;
        this.lat   = lat;
    }
    public AnglePair(double[] coordinate) {
        this.lon   = coordinate[0];
        this.lat   = coordinate[1];
    }
    public AnglePair() {
        this.lon   = 0;
        this.lat   = 0;
    }
}
