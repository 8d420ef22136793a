/*
 * Builds the candidate list of reference points for a scan and passes it through a chain of pool
 * functions chosen from settings. The first createRefPoints call lazily initialises with default
 * settings. notifySettingsChanged applies one key/value and rebuilds the chain only when a value
 * actually changed. Both entry points are synchronized, so a rebuild cannot interleave with a
 * running pass.
 */
package com.calterix.android.locator.beacon.ref_point_pool_processor;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.beacon.Beacon_RefPoint;
import com.calterix.android.locator.beacon.Beacon_ReferenceRouteMap;
import com.calterix.android.locator.beacon.Beacon_Scan;
import com.calterix.android.locator.interfaces.ISettingsChanged;

import java.util.ArrayList;

public class Beacon_RefPointPoolProcessor implements ISettingsChanged{

	
	/**
	 * Applied in list order; each function receives the previous one's output.
	 */
	private ArrayList<Beacon_RefPointPoolFunction> functions;

	private Beacon_RefPointPoolSettings settings;
	/**
	 * False until init runs; createRefPoints checks it to decide whether defaults must be loaded.
	 */
	private boolean isInitDone;
	
	private Beacon_RefPointPoolSettings buildSettingsByAppConfigAndDefault(){

		return new Beacon_RefPointPoolSettings();
	}
	
	
	
	
	
	public Beacon_RefPointPoolProcessor(){
		functions = new ArrayList<Beacon_RefPointPoolFunction>();
		isInitDone = false;
	}
	
	protected void init(Beacon_RefPointPoolSettings settings){
		this.settings = settings;

		// A fresh list replaces any earlier chain, so repeated init calls do not stack duplicate
		// functions.
		functions = new ArrayList<Beacon_RefPointPoolFunction>();







		///////////////////////////////////////////////
		// first: remove empty and weak ref points //
		///////////////////////////////////////////////
		
		
		if(settings.getRemoveEmptyAndWeakRefPoints_On()){
			// add default function to function list
			Beacon_RefPointPoolFunctionRemoveEmptyAndWeak removeEmptyAndWeakRefPts = 
					new Beacon_RefPointPoolFunctionRemoveEmptyAndWeak();
			functions.add(removeEmptyAndWeakRefPts);
		}
		
		
		
		isInitDone = true;
	}

	
	public synchronized ArrayList<Beacon_RefPoint> createRefPoints(Beacon_ReferenceRouteMap beaconRefRouteMap, Beacon_Scan scan) {
		// If notifySettingsChanged already triggered init, this is skipped and the applied
		// settings are kept.
		if(!isInitDone){
			init(buildSettingsByAppConfigAndDefault());
		}

		MacAddress[] usedAPs = scan.getUsedMacAdr();
		ArrayList<Beacon_RefPoint> result;
		// With no route map the chain still runs, on an empty list.
		if(beaconRefRouteMap != null ){
			result = beaconRefRouteMap.getMacAdrRouteHelper().getRefPointsOfNeededRoutesForScan(scan);
		}else{
			result = new ArrayList<Beacon_RefPoint>();
		}

		// When the remove-empty-and-weak setting is off, the list is empty and the route map's
		// points are returned unfiltered.
		for(Beacon_RefPointPoolFunction function: functions){
			result = function.apply(result, usedAPs);
		}

		return result;
	}

	@Override
	public synchronized void notifySettingsChanged(String key, String value) {
		// Allows settings to arrive before the first createRefPoints; the new defaults object then
		// takes the changed value.
		if(settings == null){
			settings = new Beacon_RefPointPoolSettings();
		}
		// Only a real change causes init, which rebuilds the chain from the updated settings.
		boolean changed=settings.doApplyAndReturnChanged(key, value);
		if(changed)
		{
			this.init(settings);
		}
	}
	
	/**
	 * Returns an empty array before any settings object exists.
	 */
	public String[] dumpSettings() {
		if(settings != null){
			return settings.dumpSettings();
		}else{
			return new String[0];
		}
	}
	
}
