/*
 * Holds one Wi-Fi scan as a timestamped list of access-point results and converts it to and from a
 * "scan" element that wraps each result's own XML. An item can be built empty, from a prepared
 * list, from Android ScanResult objects, or by the static parser. The parser works through each
 * "<ap " element in turn and reads its quoted attributes through the inherited getParamValue. A
 * parsed item keeps timestamp 0 until a caller sets it.
 */
package com.calterix.android.locator.walksimu;

import android.net.wifi.ScanResult;

import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.wifi.Wifi_MyScanResult;

import java.util.ArrayList;
import java.util.List;

public class Wifi_WalkItem extends SimuWalkItem {
	private ArrayList<Wifi_MyScanResult> scanResults;
	
	public static Wifi_WalkItem parseServerWifiWalkItem(String s) {
		s = s.replace("&gt;", ">");
		s = s.replace("&lt;", "<");
		Wifi_WalkItem result = new Wifi_WalkItem();
		
		int ind = 0;
		// Each pass cuts s past the matched "<ap ", so the loop ends once none remains. A tag with
		// no following "/>" still adds a result with default fields.
		while ( (ind = s.indexOf("<ap ")) >= 0) {
			s = s.substring(ind+4);
			
			int indScan = s.indexOf("/>");
			
			Wifi_MyScanResult sr = new Wifi_MyScanResult();
			if (indScan > 0) {
				String sScan = s.substring(0,indScan);
				s = s.substring(indScan+2);
				
				String macStr = getParamValue(sScan, "mac=\"");
				
				String strRssi = getParamValue(sScan, "rssi=\"");
				// rssi is required: an empty value makes parseInt throw NumberFormatException and
				// stops the whole parse.
				int intRssi = Integer.parseInt(strRssi);
				sr.rssi = intRssi;
				
				String lp = getParamValue(sScan, "levelPercent=\"");
				int intLevelPercent = 0;
				// Without a levelPercent attribute, the percentage is derived from rssi instead of
				// staying 0.
				if (lp.length() > 0) {
					intLevelPercent = Integer.parseInt(lp);
				} else {
					intLevelPercent = MathLocator.transformWifiSignalStrengthToPercentage(intRssi);
				}
				sr.levelPercent = intLevelPercent;
				
				sr.BSSID = macStr;
				
				String strFrequency = getParamValue(sScan, "frequency=\"");
				// frequency is optional; when it is absent the field keeps whatever
				// Wifi_MyScanResult's constructor gave it.
				if (strFrequency.length() > 0) {
					sr.frequency = Integer.parseInt(strFrequency);
				}
				
				// A missing ssid attribute stores an empty string.
				sr.SSID = getParamValue(sScan, "ssid=\"");
			}
			result.addScanResult(sr);
		}
		return result;
	}
	
	public Wifi_WalkItem() {
		timestamp = 0;
		scanResults = new ArrayList<Wifi_MyScanResult>();
	}
	
	public Wifi_WalkItem(long timestamp, ArrayList<Wifi_MyScanResult> scanResults) {
		super(timestamp);
		// Stores the caller's list itself, so addScanResult also adds to that list.
		this.scanResults = scanResults;
	}
	
	/**
	 * Wraps each Android ScanResult in a new Wifi_MyScanResult and keeps the order of the given
	 * list.
	 */
	public Wifi_WalkItem(long timestamp, List<ScanResult> scanResults) {
		super(timestamp);
		this.scanResults = new ArrayList<Wifi_MyScanResult>();
		for (ScanResult sr : scanResults) {
			this.scanResults.add(new Wifi_MyScanResult(sr));
		}
	}

	public void addScanResult(Wifi_MyScanResult scanResult) {
		this.scanResults.add(scanResult);
	}

	public Wifi_MyScanResult[] getScanResults() {
		Wifi_MyScanResult[] t = new Wifi_MyScanResult[this.scanResults.size()];
		return scanResults.toArray(t);
	}

	@Override
	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<scan");
		strBuilder.append(" timestamp=\"");
		strBuilder.append(timestamp);
		strBuilder.append("\"> ");
		
		for (Wifi_MyScanResult sr : scanResults) {
			strBuilder.append(sr.toXML());
		}
		strBuilder.append("</scan>");
		return strBuilder.toString();
	}

	public String toString() {
		return toXML();
	}
}
