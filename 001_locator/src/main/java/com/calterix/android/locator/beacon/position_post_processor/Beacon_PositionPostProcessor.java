/*
 * Turns the ranked list of beacon positions into one final position. doPostProcessing runs the
 * enabled post-processor functions in order, space interpolation before time interpolation, each
 * receiving the previous function's list. It then takes the first entry and reports its height to
 * the pressure level watcher. The function list is built lazily from default settings or rebuilt
 * on a changed setting, and those defaults enable only time interpolation.
 */
package com.calterix.android.locator.beacon.position_post_processor;

import com.calterix.android.locator.beacon.Beacon_Position;
import com.calterix.android.locator.interfaces.ISettingsChanged;
import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;
import com.calterix.android.locator.pressure.Pressure_LevelWatcher;

import java.util.ArrayList;

public class Beacon_PositionPostProcessor implements ISettingsChanged {

	private boolean isInitDone = false;
	private ArrayList<Beacon_PositionPostProcessorFunction> functions;
	
	private Beacon_PositionPostProcessorSettings settings;
	
	/**
	 * Fetched once from the pressure scan result provider in the constructor and used for every
	 * height report.
	 */
	private	Pressure_LevelWatcher thePressureLevelWatcher = null;
	
	private Beacon_PositionPostProcessorSettings buildSettingsByAppConfigAndDefault() {
		Beacon_PositionPostProcessorSettings resultSettings = new Beacon_PositionPostProcessorSettings();

		
		boolean value= false;
		resultSettings.setCalcAccuracy_On(value);
		
		value= false;
		resultSettings.setGPSAffinity_On(value);
		
		value= false;
		resultSettings.setExcludedRefPoints_On(value);
		
		value= false;
		// Point count stored for space interpolation, which these defaults leave switched off.
		int valueSpaceInterpolation = 5;
		resultSettings.setSpaceInterpolation_On(value);
		resultSettings.setSpaceInterpolation_Value(valueSpaceInterpolation);
		
		value= false;
		resultSettings.setFloorChange_On(value);
		
		value= true;
		// Same factors that the time interpolation processor's constructor sets.
		float dFactor = (float)0.1, pFactor = (float)0.15;
		resultSettings.setTimeInterpolation_On(value);
		resultSettings.setTimeInterpolation_DFactor(dFactor);
		resultSettings.setTimeInterpolation_PFactor(pFactor);
		
		return resultSettings;
	}

	public Beacon_PositionPostProcessor() {
		thePressureLevelWatcher = Pressure_ActScanResultProvider.getInstance().getPressureLevelWatcher();
		
	}
	@Override
	synchronized public void notifySettingsChanged(String identifier, String value) {
		if(settings == null) settings = new Beacon_PositionPostProcessorSettings();
		if(settings.doApplyAndReturnChanged(identifier, value)) {
			init(settings);
		}
	}
	
	/**
	 * The order of additions sets the pipeline order. Each call makes fresh functions, so the time
	 * filter loses its remembered position.
	 */
	protected void init(Beacon_PositionPostProcessorSettings settings) {
		functions = new ArrayList<Beacon_PositionPostProcessorFunction>();
		
		if(settings.getSpaceInterpolation_On()) {
			Beacon_FunctionPositionSpacePostProcessor positionSpacePostProcessor = new Beacon_FunctionPositionSpacePostProcessor();
			positionSpacePostProcessor.setCountInterpolationPoints(settings.getSpaceInterpolation_Value());
			functions.add(positionSpacePostProcessor);
		}
		
		if(settings.getTimeInterpolation_On()) {
			Beacon_FunctionTimeInterpolationPostProcessor timeInterpolationPostProcessor = new Beacon_FunctionTimeInterpolationPostProcessor();
			timeInterpolationPostProcessor.setdFactor(settings.getTimeInterpolation_DFactor() );
			timeInterpolationPostProcessor.setpFactor(settings.getTimeInterpolation_PFactor() );
			functions.add(timeInterpolationPostProcessor);
		}
		
		this.settings = settings;
		isInitDone= true;
	}
	
	/**
	 * Reports the top position's height when its reference point's Z quality is not negative. Up
	 * to four following positions each adjust the quality by 0.1: up if within 0.5 of the top
	 * height, down otherwise. For example, 0.5 with three close positions and one far one gives
	 * 0.7. Below 0.1 nothing is reported, and values above 1 are capped.
	 */
	private void assignHeightToPressureLevelWatcher(ArrayList<Beacon_Position> possiblePositions) {
		Beacon_Position result = possiblePositions.get(0);
		float quality = result.getRefPoint().getZQuality();
		if(quality < 0) {
			//no height classification possible
			return;
		}
		float relHeight= result.getZ();
		int count = possiblePositions.size();
		float relHeightI;
		Beacon_Position resultI;
		
		for(int i=1; i < count && i < 5; i++) {
			resultI = possiblePositions.get(i);
			relHeightI = resultI.getZ();
			if(Math.abs(relHeight-relHeightI) < 0.5f) {
				quality += 0.1f;
			} else {
				quality -= 0.1f;
			}
		}
		if(quality < 0.1f) return;
		if(quality > 1) quality = 1;
		this.thePressureLevelWatcher.assignHeight(relHeight, quality);
	}
		
	public Beacon_Position doPostProcessing(ArrayList<Beacon_Position> possiblePositions) {
		// Functions may return a different list, so each result is reassigned and fed to the next
		// function.
		if(isInitDone == false) init(buildSettingsByAppConfigAndDefault());
		
		for(Beacon_PositionPostProcessorFunction function : functions) {
			possiblePositions = function.apply(possiblePositions);
		}
		
		// The time processor returns an empty list for a null or origin first entry, so this null
		// return covers those cases too.
		if(possiblePositions.size() == 0) return null;

		Beacon_Position result = possiblePositions.get(0);
		
		// Runs after the functions, so the reported height is the post-processed one, e.g. the
		// blended Z when space interpolation is on.
		assignHeightToPressureLevelWatcher(possiblePositions);

		return result;
	}
	
	public String[] dumpSettings() {
		if(settings ==  null) {
			return new String[] {};
		} else {
			return settings.dumpSettings();
		}
	}
	
}
