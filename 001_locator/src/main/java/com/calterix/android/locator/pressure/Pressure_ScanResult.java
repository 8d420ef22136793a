/*
 * Records one pressure reading together with its capture time in milliseconds, tact counter and
 * source code. All fields are final, so a result never changes after construction. createXML
 * serialises the timestamp and pressure as attributes of a self-closing pressure element.
 */
package com.calterix.android.locator.pressure;

import com.calterix.android.locator.base.XmlHelper;

class Pressure_ScanResult {

	public static final int SRC_UNDEF_SCAN    = 0;
	public static final int SRC_REAL_SCAN    = 1;
	public static final int SRC_VIRTUAL_SCAN = 2;
	public static final int SRC_SERVER_SCAN  = 3;
	
	public final float pressureInHPascal;
	/**
	 * Stored but not included in the XML output.
	 */
	public final long tactId;
	public final int srcType;
	
	public final long timestamp;
	
	public Pressure_ScanResult(float pressureInHPascal, long timestamp, long tactId, int srcType) {
		this.pressureInHPascal = pressureInHPascal;
		this.tactId = tactId;
		this.srcType = srcType;
		this.timestamp = timestamp;
	}
		
	public float getAbsolutPressureInHPascal() {
		return this.pressureInHPascal;
	}
	
	public String createXML() 
	{
		StringBuilder xml = new StringBuilder();
		
		xml.append("<pressure ");
		// Attribute text comes from XmlHelper.createXMLProperty; the two attributes are separated
		// by a single space.
		xml.append(XmlHelper.createXMLProperty("timestamp", "" + this.timestamp));
		
		xml.append(" ");
		xml.append(XmlHelper.createXMLProperty("value", "" + this.pressureInHPascal));			
		xml.append("/>");
		
		return xml.toString();
	}
}
