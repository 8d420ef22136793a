/*
 * Base type for timestamped walk items: each subclass renders itself through toXML, which toString
 * reuses. parseServerWalkItem picks a subclass parser from the leading tag name of the text.
 * getParamValue is the shared helper those parsers use to pull out one quoted attribute value.
 */
package com.calterix.android.locator.walksimu;

public abstract class SimuWalkItem {

	protected long timestamp;
	
	public SimuWalkItem() {
		timestamp = 0;
	}
	
	public SimuWalkItem(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setTimestamp(long t) {
		this.timestamp = t;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public abstract String toXML();
	
	public String toString() {
		return toXML();
	}
	
	/**
	 * Returns the text between name and the next double quote, or "" if name is absent. For s =
	 * mac="a" rssi="-70" and name rssi=" the result is -70. If no closing quote follows, substring
	 * throws.
	 */
	protected static String getParamValue(String s, String name) {
		int ind = s.indexOf(name);
		if (ind < 0) {
			return "";
		} else {
			ind += name.length();
			
			int indEnd = s.indexOf("\"", ind);
			return s.substring(ind, indEnd);
		}
	}
	
	public static SimuWalkItem parseServerWalkItem(String s) {
		// The text must begin with the bare tag name, with no leading '<'. "bt_scan" does not
		// start with "scan", so these checks never both match. An unknown tag gives null.
		if (s.startsWith("scan")) {
			return Wifi_WalkItem.parseServerWifiWalkItem(s);	
		} else if (s.startsWith("bt_scan")) {
			return Beacon_WalkItem.parseServerBeaconWalkItem(s);
		} else if (s.startsWith("pressure")) {
			return Pressure_WalkItem.parsePressureServerWalkItem(s);	
		} else if (s.startsWith("gps")) {
			return Gps_WalkItem.parseGpsServerWalkItem(s);
		} else if (s.startsWith("magnetic")) {
			return Magnetic_WalkItem.parseMagneticServerWalkItem(s);
		} else if (s.startsWith("orientation")) {
			return Orientation_WalkItem.parseOrientationServerWalkItem(s);
		} else {
			return null;	
		}
	}
}
