/*
 * Public-field holder of a point and a whole-number distance parsed from text.
 */
package au.com.mivonix.franchise.webservices.objects;

public class Range {

	public double Latitude;
	public double Longitude;
	public int Distance;
		
	public Range(double Latitude, double Longitude, String Distance) {
		this.Latitude = Latitude;
		this.Longitude = Longitude;
		// Integer.parseInt throws NumberFormatException on null, blank or non-integer text such as
		// "5.5", so no Range is returned for such input.
		this.Distance = Integer.parseInt(Distance);		 
	}	
	
}
