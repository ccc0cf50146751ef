/*
 * Holds one geocoding result: latitude, longitude, result code and address parts. The text fields
 * start empty, and the no-arg constructor sets both coordinates to ERROR_LAT.
 */
package sylelor.utils;

public class GeoRecord {
	
	public static final double ERROR_LAT = -999.9;
			
	public String resultCode = "";
	public double lat;	
	public double lon;
	public String address = "";
	public String countryNameCode = "";
	public String countryName = "";
	public String subAdministrativeAreaName = "";
	public String administrativeAreaName = "";
	public String thoroughFareName = "";
	public String dependentLocalityName = "";
	public String localityName = "";
		
	public GeoRecord(){
		this.lat = ERROR_LAT;
		this.lon = ERROR_LAT;
	}
	
	public GeoRecord(double lt, double ln){
		this.lon = ln;
		this.lat = lt;
	}
	
}
