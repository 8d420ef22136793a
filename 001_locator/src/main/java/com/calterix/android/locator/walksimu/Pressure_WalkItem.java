/*
 * Holds one pressure reading as a timestamp and a float value and converts it to and from a
 * self-closing "pressure" element. toXML writes the inherited timestamp and the value as quoted
 * attributes. The static parser reads them back by attribute name, so their order in the text does
 * not matter.
 */
package com.calterix.android.locator.walksimu;

public class Pressure_WalkItem extends SimuWalkItem {

	
	private static final String TIMESTAMP = "timestamp=\"";
	private static final String PRESSURE_VALUE = "value=\"";
	private static final String QUOTE_BLANK = "\" ";
	
	private float pressureValue;
	
	public Pressure_WalkItem() {
		// The timestamp stays 0 from the superclass default constructor.
		pressureValue=0.0f;
	}
	
	public Pressure_WalkItem(long time, float pressureValue) {
		super(time);
		this.pressureValue = pressureValue;
	}

	public float getPressureValue() {
		return pressureValue;
	}

	public void setPressureValue(float pressureValue) {
		this.pressureValue = pressureValue;
	}

	@Override
	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("<pressure ");
		
		// timestamp
		strBuilder.append(TIMESTAMP);
		strBuilder.append(timestamp);
		strBuilder.append(QUOTE_BLANK);
		
		// value
		strBuilder.append(PRESSURE_VALUE);
		strBuilder.append(pressureValue);
		strBuilder.append(QUOTE_BLANK);
		
		strBuilder.append("/>");
		return strBuilder.toString();
	}

	public String toString() {
		return toXML();
	}

	public static Pressure_WalkItem parsePressureServerWalkItem(String s) {
		s = s.replace("&gt;", ">");
		s = s.replace("&lt;", "<");
		
		// The tag name is not checked; only these two attributes are read, and if either is
		// missing the parse below throws NumberFormatException.
		String strTimestamp = getParamValue(s, TIMESTAMP);
		String strPressureValue = getParamValue(s, PRESSURE_VALUE);
		
		long timestamp = Long.parseLong(strTimestamp);
		// The value is parsed as a double and then narrowed to float; for example "1013.25"
		// becomes 1013.25f.
		double pressureValue = Double.parseDouble(strPressureValue);
		
		return new Pressure_WalkItem(timestamp, (float)pressureValue);
	}
}
