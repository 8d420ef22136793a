/*
 * Debug facade over the locating code: pressure and GPS values come straight from their provider
 * singletons, and the settings dump comes from the Wifi position calculation thread. Scan and
 * raw-data requests go through a Locator, which must be supplied with setLocator first. Until then
 * those getters return null and the start calls do nothing.
 */
package com.calterix.android.locator.base;

import android.location.Location;

import com.calterix.android.locator.Locator;
import com.calterix.android.locator.gps.Gps_ActScanResultProvider;
import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;
import com.calterix.android.locator.wifi.Wifi_PositionCalcThread;

public class DevelopInterface {
	
	// Singleton
	
	private static DevelopInterface instance = null;

	public static DevelopInterface getInstance(){
		if (instance == null){
			instance = new DevelopInterface();
		}
		return instance;
	}
	
	private DevelopInterface(){
	}
	
	/**
	 * Subtracts the level watcher's pressure offset from the current pressure and converts that
	 * relative pressure to a height through MathLocator.relPressureToHeight.
	 */
	public float getActPressureRelHeightInMeter() {
		float offset = Pressure_ActScanResultProvider.getInstance().getPressureLevelWatcher().getPressureOffset();
		float relPres = Pressure_ActScanResultProvider.getInstance().getPressure() - offset;
		return MathLocator.relPressureToHeight(relPres);
	}
	
	public Location getGps(){
		return Gps_ActScanResultProvider.getInstance().getLocation();
	}
	
	public float getHeightSlope(){
		float f = Pressure_ActScanResultProvider.getInstance().getPressureLevelWatcher().getSlope();
		// The watcher's slope is scaled down by ten, so a slope of 2.5 is returned as 0.25.
		return f / 10f;
	}	

	public float getPressure(){
		return Pressure_ActScanResultProvider.getInstance().getPressure();
	}
	
	public String[] getPoleDump(){
		return Pressure_ActScanResultProvider.getInstance().getPressureLevelWatcher().dumpPoles();
	}
	
	public long passiveTimeInSeconds(){
		return LocationServiceManager.getInstance().getPassiveTimeInSeconds();
	}
	
	private Locator locator;	
	/**
	 * Every scan and raw-data method below delegates to this Locator; passing null disables them
	 * again.
	 */
	public void setLocator(Locator lcti){
		locator = lcti;
	}
	
	public String[] getWifiScanResult(){
		if (locator != null){
			return locator.getWifiScanResult();
		}
		return null;
	}
	
	public String[] getBeaconScanResult(){
		if (locator != null){
			return locator.getBeaconScanResult();
		}
		return null;
	}
	
	public String getRawData(){
		if (locator != null){
			return locator.getRawData();
		}
		return null;
	}
	
	public void startGetRawData(){
		if (locator != null){
			locator.serviceStartGetRawData();
		}
	}
	
	public void startGetScanResult(){
		if (locator != null){
			locator.serviceStartGetWifiScans();
		}
	}
	
	public void startGetScanResultAfterAp(){
		if (locator != null){
			locator.serviceStartGetWifiScansAfterAp();
		}
	}
	
	public void startGetBeaconScanResult(){
		if (locator != null){
			locator.serviceStartGetBeaconScans();
		}
	}
	
	public String[] getSettings(){
		return Wifi_PositionCalcThread.getInstance().dumpSettings();
	}
}
