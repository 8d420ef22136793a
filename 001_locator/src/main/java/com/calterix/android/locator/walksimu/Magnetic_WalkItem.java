/*
 * Holds one magnetic reading as a timestamp and a float value and converts it to and from a
 * self-closing "magnetic" element. toXML writes the inherited timestamp and the value as quoted
 * attributes. The static parser reads them back by attribute name, so their order in the text does
 * not matter.
 */
package com.calterix.android.locator.walksimu;

public class Magnetic_WalkItem extends SimuWalkItem {

	
	private static final String TIMESTAMP = "timestamp=\"";
	private static final String MAGNETIC_VALUE = "value=\"";
	private static final String QUOTE_BLANK = "\" ";
	
	private float magneticValue;
	
	public Magnetic_WalkItem() {
		// The timestamp stays 0 from the superclass default constructor.
		magneticValue=0.0f;
	}
	
	public Magnetic_WalkItem(long time, float magneticValue) {
		super(time);
		this.magneticValue = magneticValue;
	}

	public float getMagneticValue() {
		return magneticValue;
	}

	public void setMagneticValue(float magneticValue) {
		this.magneticValue = magneticValue;
	}

	@Override
	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("<magnetic ");
		
		// timestamp
		strBuilder.append(TIMESTAMP);
		strBuilder.append(timestamp);
		strBuilder.append(QUOTE_BLANK);
		
		// value
		strBuilder.append(MAGNETIC_VALUE);
		strBuilder.append(magneticValue);
		strBuilder.append(QUOTE_BLANK);
		
		strBuilder.append("/>");
		return strBuilder.toString();
	}

	public String toString() {
		return toXML();
	}

	public static Magnetic_WalkItem parseMagneticServerWalkItem(String s) {
		s = s.replace("&gt;", ">");
		s = s.replace("&lt;", "<");
		
		// The tag name is not checked; only these two attributes are read, and if either is
		// missing the parse below throws NumberFormatException.
		String strTimestamp = getParamValue(s, TIMESTAMP);
		String strMagneticValue = getParamValue(s, MAGNETIC_VALUE);
		
		long timestamp = Long.parseLong(strTimestamp);
		// The value is parsed as a double and then narrowed to float; for example "48.5" becomes
		// 48.5f.
		double magneticValue = Double.parseDouble(strMagneticValue);
		
		return new Magnetic_WalkItem(timestamp, (float)magneticValue);
	}
}
