/*
 * Holds one orientation reading as a timestamp and a float value and converts it to and from a
 * self-closing "orientation" element. toXML writes the inherited timestamp and the value as quoted
 * attributes. The static parser reads them back by attribute name, so their order in the text does
 * not matter.
 */
package com.calterix.android.locator.walksimu;

public class Orientation_WalkItem extends SimuWalkItem {

	
	private static final String TIMESTAMP = "timestamp=\"";
	private static final String ORIENTATION_VALUE = "value=\"";
	private static final String QUOTE_BLANK = "\" ";
	
	private float orientationValue;
	
	public Orientation_WalkItem() {
		// The timestamp stays 0 from the superclass default constructor.
		orientationValue=0.0f;
	}
	
	public Orientation_WalkItem(long time, float orientationValue) {
		super(time);
		this.orientationValue = orientationValue;
	}

	public float getOrientationValue() {
		return orientationValue;
	}

	public void setOrientationValue(float orientationValue) {
		this.orientationValue = orientationValue;
	}

	@Override
	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("<orientation ");
		
		// timestamp
		strBuilder.append(TIMESTAMP);
		strBuilder.append(timestamp);
		strBuilder.append(QUOTE_BLANK);
		
		// value
		strBuilder.append(ORIENTATION_VALUE);
		strBuilder.append(orientationValue);
		strBuilder.append(QUOTE_BLANK);
		
		strBuilder.append("/>");
		return strBuilder.toString();
	}

	public String toString() {
		return toXML();
	}

	public static Orientation_WalkItem parseOrientationServerWalkItem(String s) {
		s = s.replace("&gt;", ">");
		s = s.replace("&lt;", "<");
		
		// The tag name is not checked; only these two attributes are read, and if either is
		// missing the parse below throws NumberFormatException.
		String strTimestamp = getParamValue(s, TIMESTAMP);
		String strOrientationValue = getParamValue(s, ORIENTATION_VALUE);
		
		long timestamp = Long.parseLong(strTimestamp);
		// The value is parsed as a double and then narrowed to float; for example "270.5" becomes
		// 270.5f.
		double orientationValue = Double.parseDouble(strOrientationValue);
		
		return new Orientation_WalkItem(timestamp, (float)orientationValue);
	}
}
