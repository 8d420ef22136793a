/*
 * Wraps one Beacon_Scan reference behind synchronized accessors, so threads can swap in and read
 * the latest scan under the same lock.
 */
package com.calterix.android.locator.base;

import com.calterix.android.locator.beacon.Beacon_Scan;
import com.calterix.android.locator.wifi.Wifi_Scan;

public class Beacon_ScanDebugHolder {
	
	public Beacon_ScanDebugHolder(Beacon_Scan firstScan){
		this.scan = firstScan;
	}
	
	private Beacon_Scan scan;
	private Wifi_Scan scanAfterAP;
	
	public synchronized Beacon_Scan getScan(){
		return scan;
	}
	
	public synchronized void setScan(Beacon_Scan data){
		scan = data;
	}

}
