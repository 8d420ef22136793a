/*
 * Wraps one Android Location fix as a walk item and converts it to and from a single self-closing
 * "gps" element. The element carries time, latitude, longitude, altitude and accuracy attributes.
 * toXML reads every value straight from the stored Location. parseGpsServerWalkItem looks up the
 * same attribute names one by one, so their order in the text does not matter.
 */
package com.calterix.android.locator.walksimu;

import android.location.Location;
import android.location.LocationManager;

public class Gps_WalkItem extends SimuWalkItem {
	
	/**
	 * Each key ends with its opening quote so that getParamValue starts reading right after it;
	 * QUOTE_BLANK closes a value and separates it from the next key.
	 */
	private static final String TIMESTAMP = "timestamp=\"";
	private static final String ACCURACY = "accuracy=\"";
	private static final String ALTITUDE = "altitude=\"";
	private static final String LONGITUDE = "longitude=\"";
	private static final String LATITUDE = "latitude=\"";
	private static final String QUOTE_BLANK = "\" ";
	
	private Location scan;
	
	/**
	 * The inherited timestamp stays 0 from the superclass default constructor and is not tied to
	 * this new Location.
	 */
	public Gps_WalkItem() {
		this.scan = new Location(LocationManager.GPS_PROVIDER);
	}
	
	public Gps_WalkItem(Location t) {
		scan = t;
		// Copies the fix time into the inherited timestamp, so SimuWalk.merge orders GPS items by
		// the time of the fix.
		timestamp = t.getTime();
	}

	public Location getLocation() {
		return scan;
	}
	
	@Override
	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("<gps ");
		
		// timestamp
		strBuilder.append(TIMESTAMP);
		// The time is taken from the Location, not the inherited timestamp, so a later
		// setTimestamp does not show up in this output.
		strBuilder.append(scan.getTime());
		strBuilder.append(QUOTE_BLANK);
		
		// lat
		strBuilder.append(LATITUDE);
		strBuilder.append(scan.getLatitude());
		strBuilder.append(QUOTE_BLANK);
		
		// lon
		strBuilder.append(LONGITUDE);
		strBuilder.append(scan.getLongitude());
		strBuilder.append(QUOTE_BLANK);
		
		// alt
		strBuilder.append(ALTITUDE);
		strBuilder.append(scan.getAltitude());
		strBuilder.append(QUOTE_BLANK);
		
		// accuracy
		strBuilder.append(ACCURACY);
		strBuilder.append(scan.getAccuracy());
		strBuilder.append(QUOTE_BLANK);
		
		strBuilder.append("/>");
		return strBuilder.toString();
	}
	
	public String toString() {
		return toXML();
	}
	
	public static Gps_WalkItem parseGpsServerWalkItem(String s) {
		s = s.replace("&gt;", ">");
		s = s.replace("&lt;", "<");
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		
		String strTimestamp = getParamValue(s, TIMESTAMP);
		String strLongitude = getParamValue(s, LONGITUDE);
		String strLatitude = getParamValue(s, LATITUDE);
		String strAltitude = getParamValue(s, ALTITUDE);
		String strAccuracy	= getParamValue(s, ACCURACY);					
		
		// All five attributes are required: a missing one yields an empty string, and the matching
		// parse call throws NumberFormatException.
		long timestamp = Long.parseLong(strTimestamp);
		double longitude = Double.parseDouble(strLongitude);
		double latitude = Double.parseDouble(strLatitude);
		double altitude = Double.parseDouble(strAltitude);
		float accuracy = Float.parseFloat(strAccuracy);
		
		loc.setTime(timestamp);
		loc.setLongitude(longitude);
		loc.setLatitude(latitude);
		loc.setAltitude(altitude);
		loc.setAccuracy(accuracy);
		
		// Building through the Location constructor makes the item's timestamp equal the parsed
		// time.
		return new Gps_WalkItem(loc);
	}
}
