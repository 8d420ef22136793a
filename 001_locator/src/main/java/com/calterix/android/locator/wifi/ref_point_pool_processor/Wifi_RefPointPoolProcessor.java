package com.calterix.android.locator.wifi.ref_point_pool_processor;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.interfaces.ISettingsChanged;
import com.calterix.android.locator.wifi.Wifi_RefPoint;
import com.calterix.android.locator.wifi.Wifi_ReferenceRouteMap;
import com.calterix.android.locator.wifi.Wifi_Scan;

import java.util.ArrayList;

/**
 * Controls the functionality to provide the reference points to which the 
 * fingerprint search matches the current scan
 * 
 *
 */
public class Wifi_RefPointPoolProcessor implements ISettingsChanged {
	
	/**
	 * contains all applied functions to the pool of reference points moved to the reference points providing map
	 */
	private ArrayList<Wifi_RefPointPoolFunction> functions = new ArrayList<Wifi_RefPointPoolFunction>();

	/**
	 * full settings containing the standard settings and application config
	 */
	private Wifi_RefPointPoolSettings settings; 

	/**
	 * check if init has been done
	 */
	private boolean isInitDone = false;

	/**
	 * @return Wifi_RefPointPoolSettings filled with the default values
	 */
	private Wifi_RefPointPoolSettings buildSettingsByAppConfigAndDefault() {
		
		// Only the defaults are set here; the reset timeout keeps the default put by the settings
		// constructor.
		Wifi_RefPointPoolSettings resultSettings = new Wifi_RefPointPoolSettings();
		resultSettings.setRemoveEmptyRefPoints_On(Wifi_RefPointPoolSettings.Default_RemoveEmptyRefPoints_On);
		resultSettings.setRemoveEuclidDist_On(Wifi_RefPointPoolSettings.Default_RemoveEuclidDist_On);
		resultSettings.setRemoveEuclidDist_IndoorTolerance(Wifi_RefPointPoolSettings.Default_RemoveEuclidDist_IndoorTolerance);
		
		return resultSettings;
	}
	
	/**
     * builds up all functions with the given settings 
	 * 
	 * @param settings all available settings containing the standard and custom settings
	 */
	protected void init(Wifi_RefPointPoolSettings settings) {
		this.settings = settings;
		
		// A fresh list drops the old function instances, so any widened distance and timestamp in
		// the distance filter start over after every settings change.
		functions = new ArrayList<Wifi_RefPointPoolFunction>();

		// removes all reference points without any APs
		if (settings.getRemoveEmptyRefPoints_On()) {
			// Empty points are removed before the distance filter, so only points with access
			// point info count when deciding whether any points were kept.
			Wifi_FunctionRemoveEmptyRefPts removeEmptyRefPts = new Wifi_FunctionRemoveEmptyRefPts();
			functions.add(removeEmptyRefPts);
		}

		// removes all refpoints by euclid distance if too far
		if (settings.getRemoveEuclidDist_On()) {
			Wifi_FunctionRemoveEuclidDistance removeEuclidDistance = new Wifi_FunctionRemoveEuclidDistance();
			removeEuclidDistance.setIndoorTolerance(settings.getRemoveEuclidDist_IndoorTolerance());
			removeEuclidDistance.setResetTimeout(settings.getRemoveEuclidDist_ResetTimeout());
			functions.add(removeEuclidDistance);
		}

		isInitDone = true;
	}
	
	/**
	 * Returns a subset of all collected fingerprints which are later used to
	 * search for the current unknown location.<br>
	 * The default subset consists of the reference points of the routes needed
	 * for the current scan. Afterwards several functions will be applied which cause
	 * to remove the nearly impossible points.<br>
	 * 
	 * @param wifiRefRouteMap
	 *            contains all the fingerprints organized in maps
	 * @param scan
	 *            indicates the used APs and some position meta data
	 */
	public synchronized ArrayList<Wifi_RefPoint> createRefPoints(final Wifi_ReferenceRouteMap wifiRefRouteMap, Wifi_Scan scan) {
		
		// Defaults are only built when no settings change has initialized the functions first; a
		// change applied earlier is therefore kept.
		if (isInitDone == false) {
			// not yet done? -> build up settings with default and app config and create functions on this data
			init(buildSettingsByAppConfigAndDefault());
		}
		
		// get all used mac adr. of the current scan
		MacAddress[] usedAPs = scan.getUsedMacAdr();

		ArrayList<Wifi_RefPoint> result;
		if(wifiRefRouteMap != null) {
			// get all reference points from the routes that are estimated to be used by 
			// looking to the scan's used APs 
			result = wifiRefRouteMap.getMacAdrRouteHelper().getRefPointsOfNeededRoutesForScan(scan);
		} else {
			// The empty list still passes through every function, so the distance filter counts
			// this call as finding no points and widens its distance.
			result = new ArrayList<Wifi_RefPoint>();
		}
		
		// Each function filters the output of the previous one, in the order added in init().
		for (Wifi_RefPointPoolFunction function : functions) {
			result = function.apply(result, usedAPs);		
		}
		
		return result;	
	}
	

	@Override
	public synchronized void notifySettingsChanged(String name, String value) {
		
	    if (settings == null) {
	    	// Settings created here have no functions yet; isInitDone stays false unless the
	    	// change below actually alters a value.
	    	settings = new Wifi_RefPointPoolSettings();
	    }
		
		// init() also marks initialization done, so createRefPoints() will not replace these
		// settings with defaults.
		if (settings.doApplyAndReturnChanged(name, value) == true) {	
			// has really changed a parameter - so re-init all the functions
			init(settings);
		}
		

	} // End of 'notifySettingsChanged()' method declaration

	public String[] dumpSettings() {
		// Before any settings exist an empty array is returned rather than null.
		if(settings != null)
			return settings.dumpSettings();
		else
			return new String[0];
	}
}
