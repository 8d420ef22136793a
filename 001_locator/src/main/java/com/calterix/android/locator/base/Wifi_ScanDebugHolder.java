package com.calterix.android.locator.base;

import com.calterix.android.locator.wifi.Wifi_Scan;

/**
 * Holds the latest Wi-Fi scan and the same scan after AP processing for debugging, with
 * synchronized access across threads.
 */
public class Wifi_ScanDebugHolder {
	
	/**
	 * Both scans may be null; DebugHolder creates it that way.
	 */
	public Wifi_ScanDebugHolder(Wifi_Scan firstScan, Wifi_Scan firstScanAfterAP){
		this.scan = firstScan;
		this.scanAfterAP = firstScanAfterAP;
	}
	
	private Wifi_Scan scan;
	private Wifi_Scan scanAfterAP;
	
	public synchronized Wifi_Scan getScan(){
		return scan;
	}
	
	public synchronized Wifi_Scan getScanAfterAP(){
		return scanAfterAP;
	}
	
	public synchronized void setScans(Wifi_Scan scanOrg, Wifi_Scan scanAfterAP){
		this.scan = scanOrg;
		this.scanAfterAP = scanAfterAP;
	}

}
