/*
 * Builds XML text from the current sensor readings. createMeasureXml wraps everything in a measure
 * element: first the latest WiFi scan result if there is one, then pressure, magnetic and
 * orientation XML from each provider that reports its data available. createXMLProperty formats a
 * single attribute.
 */
package com.calterix.android.locator.base;

import com.calterix.android.locator.magnetic.Magnetic_ActScanResultProvider;
import com.calterix.android.locator.orientation.Orientation_ActScanResultProvider;
import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;
import com.calterix.android.locator.wifi.Wifi_ActScanResultProvider;
import com.calterix.android.locator.wifi.Wifi_ScanResult;

public class XmlHelper {
	
	public static String createXMLProperty(String aName, String aValue) {
		
		// aValue is inserted as given between double quotes, so name floor and value 2 give
		// floor="2".
		String result = "";
		
		result += aName;
		result += "=";
		result += "\"";
		result += aValue;
		result += "\"";
		
		return result;
	}
	
	public static String createMeasureXml() {
		
		Wifi_ScanResult lScanResult = Wifi_ActScanResultProvider.getInstance().getActScanResult();
		
		StringBuilder lSb = new StringBuilder();
		// If no reading is available, the result is only <measure></measure>.
		lSb.append("<measure>");
		if (lScanResult != null) {
			lSb.append(lScanResult.createXml());
		}
		
		if (Pressure_ActScanResultProvider.getInstance().isPressureAvailable() ){
			lSb.append(Pressure_ActScanResultProvider.getInstance().creatXml());
		}
		
		if (Magnetic_ActScanResultProvider.getInstance().isMagneticFieldAvailable()) {
			lSb.append(Magnetic_ActScanResultProvider.getInstance().creatXml());
		}
		
		if (Orientation_ActScanResultProvider.getInstance().isOrientationAvailable()) {
			lSb.append(Orientation_ActScanResultProvider.getInstance().creatXml());
		}
		
		lSb.append("</measure>");
		return lSb.toString();
	}
}
