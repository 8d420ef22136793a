/*
 * Holds one beacon scan as a timestamped list of scan results and converts it to and from an
 * XML-like text form. The static parser reads the text as a run of "<bt " elements and pulls each
 * one's quoted attributes through the inherited getParamValue. toXML writes a "bt_scan" element
 * that wraps each result's own XML. A parsed item keeps timestamp 0 until a caller sets it.
 */
package com.calterix.android.locator.walksimu;

import com.calterix.android.locator.beacon.Beacon_MyScanResult;
import com.calterix.android.locator.math.MathLocator;

import java.util.ArrayList;

public class Beacon_WalkItem extends SimuWalkItem {
	/**
	 * Results stay in insertion order, which both getScanResults and toXML keep; the parser
	 * appends one entry per "<bt " element.
	 */
	private ArrayList<Beacon_MyScanResult> scanResults;
	
	/**
	 * Builds a beacon item from escaped server text, one scan result per "<bt " element; the
	 * timestamp stays 0.
	 */
	public static Beacon_WalkItem parseServerBeaconWalkItem(String s) {
		s = s.replace("&gt;", ">");
		s = s.replace("&lt;", "<");
		Beacon_WalkItem result = new Beacon_WalkItem();
		
		int ind = 0;
		// Each pass cuts s past the matched tag, so the loop ends once no "<bt " remains.
		while ( (ind = s.indexOf("<bt ")) >= 0) {
			s = s.substring(ind+4);
			
			// indScan is measured in the already-cut text. If no "/>" follows, or it sits at
			// position 0, the result is added with default fields and s is not cut further, so the
			// next pass searches from just past this tag.
			int indScan = s.indexOf("/>");
			
			Beacon_MyScanResult sr = new Beacon_MyScanResult();
			if (indScan > 0) {
				String sScan = s.substring(0,indScan);
				s = s.substring(indScan+2);
				
				String macStr = getParamValue(sScan, "mac=\"");
				
				String strRssi = getParamValue(sScan, "rssi=\"");
				// A missing rssi attribute yields an empty string here, and Integer.parseInt then
				// throws NumberFormatException, which ends the whole parse.
				int intRssi = Integer.parseInt(strRssi);
				sr.rssi = intRssi;
				
				String lp = getParamValue(sScan, "levelPercent=\"");
				int intLevelPercent = 0;
				// levelPercent is optional; when it is absent the percentage is derived from the
				// rssi just read instead of staying 0.
				if (lp.length() > 0) {
					intLevelPercent = Integer.parseInt(lp);
				} else {
					intLevelPercent = MathLocator.transformBeaconSignalStrengthToPercentage(intRssi);
				}
				sr.levelPercent = intLevelPercent;
				
				sr.BSSID = macStr;

				sr.NAME = getParamValue(sScan, "name=\"");
			}
			result.addScanResult(sr);
		}
		return result;
	}
	
	public Beacon_WalkItem() {
		timestamp = 0;
		scanResults = new ArrayList<Beacon_MyScanResult>();
	}
	
	/**
	 * Stores the caller's list itself, so later addScanResult calls also add to that list.
	 */
	public Beacon_WalkItem(long t, ArrayList<Beacon_MyScanResult> scanResults) {
		super(t);
		this.scanResults = scanResults;
	}

	public void addScanResult(Beacon_MyScanResult scanResult) {
		this.scanResults.add(scanResult);
	}

	public Beacon_MyScanResult[] getScanResults() {
		// toArray fills this exactly sized array, so the caller gets its own array, though its
		// elements are the same result objects.
		Beacon_MyScanResult[] t = new Beacon_MyScanResult[this.scanResults.size()];
		return scanResults.toArray(t);
	}

	@Override
	public String toXML() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<bt_scan");
		strBuilder.append(" timestamp=\"");
		strBuilder.append(timestamp);
		// The opening tag closes here, and each result's XML is appended inside it with no
		// separator between results.
		strBuilder.append("\"> ");
		
		for (Beacon_MyScanResult sr : scanResults) {
			strBuilder.append(sr.toXML());
		}
		strBuilder.append("</bt_scan>");
		return strBuilder.toString();
	}

	public String toString() {
		return toXML();
	}
}
