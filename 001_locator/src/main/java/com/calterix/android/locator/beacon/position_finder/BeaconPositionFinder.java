/*
 * Ranks reference points by how well each one matches a beacon scan. getPossiblePositions scores
 * every point with the enabled finder functions, wraps each score in a Beacon_Position and sorts
 * the list best first. init builds the function list from a settings object, either lazily with
 * defaults on the first ranking call or again whenever notifySettingsChanged reports a changed
 * value. The normal-distribution function is the only one that can be enabled here.
 */
package com.calterix.android.locator.beacon.position_finder;

import com.calterix.android.locator.beacon.Beacon_Position;
import com.calterix.android.locator.beacon.Beacon_RefPoint;
import com.calterix.android.locator.beacon.Beacon_Scan;
import com.calterix.android.locator.interfaces.ISettingsChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeaconPositionFinder implements ISettingsChanged {

	private BeaconPositionFinderSettings settings;
	
	@Override
	public void notifySettingsChanged(String identifier, String value) {
		if(settings == null) settings = new BeaconPositionFinderSettings();
		if(settings.doApplyAndReturnChanged(identifier, value)) {
			init(settings);
		}
	}
	
	// sorts positions by descending result
	private class BeaconPositionComparator implements Comparator<Beacon_Position> {

		@Override
		public int compare(Beacon_Position beaconPos1,
				Beacon_Position beaconPos2) {
			double result1 = beaconPos1.getResult();
			double result2 = beaconPos2.getResult();
			
			// Returning 1 when the first result is smaller puts higher results first.
			// Collections.sort is stable, so ties keep the order of the reference points.
			if(result1 < result2) {
				return 1;
			} else if(result1 > result2) {
				return -1;
			} else {
				return 0;
			}
		}
		
	}
	
	private boolean isInitDone = false;
	private ArrayList<BeaconPositionFinderFunction> functions;
	
	/**
	 * Sets the same values the settings constructor already seeds: function on, negative criterium
	 * off, positive mode, factor 1.
	 */
	private BeaconPositionFinderSettings buildSettingsByAppConfigAndDefault() {
		BeaconPositionFinderSettings resultSettings = new BeaconPositionFinderSettings();
		boolean value = true;
		resultSettings.setNormalDistribution_On(value );
		value = false;
		resultSettings.setNormalDistribution_UseNegOn(value);
		float factor = 1;
		int mode = BeaconFunctionNormalDistribution.MODE_POSITIVE_PROP;
		resultSettings.setNormalDistribution_Mode(mode);
		resultSettings.setNormalDistribution_Factor(factor);
		return resultSettings;
	}

	private final BeaconPositionComparator beaconPositionComparator = new BeaconPositionComparator();

	/**
	 * Each call creates fresh function instances, so any per-function state starts over after a
	 * settings change.
	 */
	protected void init(BeaconPositionFinderSettings settings) {
		functions = new ArrayList<BeaconPositionFinderFunction>();
		
		if(settings.getNormalDistribution_On()) {
			BeaconFunctionNormalDistribution normalDistributionFunction = new BeaconFunctionNormalDistribution();
			normalDistributionFunction.setFactor(settings.getNormalDistribution_Factor() );
			normalDistributionFunction.setUseNegCriterium(settings.getNormalDistribution_UseNegOn());
			normalDistributionFunction.setMode(settings.getNormalDistribution_Mode());
			functions.add(normalDistributionFunction);
		} 
		
		this.settings = settings;
		isInitDone= true;
	}
	
	/**
	 * Combines the function outputs as a factor-weighted mean, e.g. values 0.8 and 0.4 with
	 * factors 1 and 3 give (0.8 + 1.2) / 4 = 0.5.
	 */
	protected double calcFunctionResult(Beacon_RefPoint refPoint, Beacon_Scan scan) {
		double functionFactors = 0;
		double functionValues = 0;


		double result = 0;
		for(BeaconPositionFinderFunction function : functions) {
			double functionValue =  function.calc(refPoint, scan);
			functionValues += functionValue * function.getFactor();
			functionFactors +=function.getFactor(); 
		}

		// without any function (all switched off) every result stays 0 instead of NaN
		if(functionFactors > 0) {
			result = functionValues / functionFactors;
		}
		return result;
	}
	
	public ArrayList<Beacon_Position> getPossiblePositions(ArrayList<Beacon_RefPoint> refPoints, Beacon_Scan scan) {
		if(!isInitDone) init(buildSettingsByAppConfigAndDefault());
		
		ArrayList<Beacon_Position> result = new ArrayList<Beacon_Position>();
		
		for(Beacon_RefPoint refPoint : refPoints) {
			refPoint.getRefScan().getBeaconInfos();
			Beacon_Position resultItem = new Beacon_Position();
			resultItem.setResult( calcFunctionResult(refPoint, scan) );
			resultItem.setRefPoint(refPoint);
			result.add(resultItem);
		}
		
		Collections.sort(result, beaconPositionComparator );
		return result;
	}

	/**
	 * Returns an empty array until settings exist, which happens on a change notification or on
	 * the first ranking call.
	 */
	public String[] dumpSettings() {
		if(settings !=  null) {
			return settings.dumpSettings();
		} else {
			return new String[] {};
		}
	}

}
