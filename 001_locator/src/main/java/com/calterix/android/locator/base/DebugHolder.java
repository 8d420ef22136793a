/*
 * Process-wide singleton that owns one Wifi and one Beacon scan debug holder, each built with null
 * arguments when the singleton is first created and then reached through the getters.
 */
package com.calterix.android.locator.base;

public class DebugHolder {
	
	private Wifi_ScanDebugHolder dbWifiScan = new Wifi_ScanDebugHolder(null, null);
	private Beacon_ScanDebugHolder dbBeaconScan = new Beacon_ScanDebugHolder(null);
	
	// Singleton
	
	private static DebugHolder instance = null;
	
	public static synchronized DebugHolder getInstance(){
		if (instance == null){
			instance = new DebugHolder();
		}
		return instance;
	}
	
	private DebugHolder(){}
	
	public Wifi_ScanDebugHolder getWifiScan(){ return dbWifiScan; }
	public Beacon_ScanDebugHolder getBeaconScan(){ return dbBeaconScan; }
	

}
