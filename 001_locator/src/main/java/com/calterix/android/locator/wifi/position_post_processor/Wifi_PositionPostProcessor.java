/*
 * Runs the WiFi candidate list through a chain of post-processing steps and returns the first
 * surviving candidate, passing its height on to the pressure level watcher. init builds the chain
 * from settings in a fixed order: accuracy, GPS affinity, excluded reference points, space
 * interpolation, floor change, time interpolation, quality barrier. Settings arrive through
 * notifySettingsChanged; if none have arrived by the first doPostProcessing call, built-in
 * defaults are used. Each rebuild creates new step instances, so any history the steps keep starts
 * empty.
 */
package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.interfaces.ISettingsChanged;
import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;
import com.calterix.android.locator.pressure.Pressure_LevelWatcher;
import com.calterix.android.locator.wifi.Wifi_Position;

import java.util.ArrayList;

/**
 * 
 * Holds and applies the available post processor.
 *
 */
public class Wifi_PositionPostProcessor implements ISettingsChanged {
	
	private Wifi_PositionPostProcessorSettings settings;
	private ArrayList<Wifi_PositionPostProcessorFunction> functions;
	private boolean isInitDone = false;
	
	private Pressure_LevelWatcher thePressureLevelWatcher = null;
	
	/**
	 * Of the steps set here, only GPS affinity and time interpolation are on; the quality barrier
	 * is not set here, so it follows the settings object's own default.
	 */
	private Wifi_PositionPostProcessorSettings buildSettingsByAppConfigAndDefault() {
		Wifi_PositionPostProcessorSettings resultSettings = new Wifi_PositionPostProcessorSettings();
	
		boolean valueCalcAccuracy_On = false;
		resultSettings.setCalcAccuracy_On(valueCalcAccuracy_On);
		
		boolean valueGPSAffinity_On = true;
		resultSettings.setGPSAffinity_On(valueGPSAffinity_On);
	
		boolean valueExcludedRefPoints_On = false;
		resultSettings.setExcludedRefPoints_On(valueExcludedRefPoints_On);
		
		boolean valueSpaceInterpolation_On = false;
		int valueSpaceInterpolation = Wifi_PositionPostProcessorSettings.Default_SpaceInterpolation_Value;
		resultSettings.setSpaceInterpolation_On(valueSpaceInterpolation_On);
		resultSettings.setSpaceInterpolation_Value(valueSpaceInterpolation);
		
		boolean valueFloorChange_On = false;
		resultSettings.setFloorChange_On(valueFloorChange_On);
	
		boolean bOn = true;
		float dFactor = Wifi_PositionPostProcessorSettings.Default_TimeInterpolation_DFactor;
		float pFactor = Wifi_PositionPostProcessorSettings.Default_TimeInterpolation_PFactor;
		resultSettings.setTimeInterpolation_On(bOn);
		resultSettings.setTimeInterpolation_DFactor(dFactor);
		resultSettings.setTimeInterpolation_PFactor(pFactor);
		
		return resultSettings;
	}

	public Wifi_PositionPostProcessor() {
		thePressureLevelWatcher = Pressure_ActScanResultProvider.getInstance().getPressureLevelWatcher();
	}

	@Override
	public synchronized void notifySettingsChanged(String key, String value) {
		if (settings == null)
			settings = new Wifi_PositionPostProcessorSettings();
		
		// Rebuilds the chain, and so drops every step's history, only when doApplyAndReturnChanged
		// returns true.
		if (settings.doApplyAndReturnChanged(key, value))
			init(settings);
	}
	
	protected void init(Wifi_PositionPostProcessorSettings settings) {
		functions = new ArrayList<Wifi_PositionPostProcessorFunction>();
		
		if (settings.getCalcAccuracy_On()) {
			Wifi_PositionPostProcessorFunctionCalcAccurancy calcAccuracyPostProcessor = new Wifi_PositionPostProcessorFunctionCalcAccurancy();			
			functions.add(calcAccuracyPostProcessor);			
		}
		
		if (settings.getGPSAffinity_On()) {
			Wifi_FunctionGPSAffinityPostProcessor gpsAffinityPostProcessor = new Wifi_FunctionGPSAffinityPostProcessor();
			functions.add(gpsAffinityPostProcessor);			
		}
		
		if (settings.getExcludedRefPoints_On()) {
			Wifi_FunctionExcludedRefPointsPostProcessor excludedRefPointsPostProcessor = new Wifi_FunctionExcludedRefPointsPostProcessor();
			functions.add(excludedRefPointsPostProcessor);
		}

		if (settings.getSpaceInterpolation_On()) {
			Wifi_FunctionPositionSpacePostProcessor positionSpacePostProcessor = new Wifi_FunctionPositionSpacePostProcessor();
			positionSpacePostProcessor.setCountInterpolationPoints(settings.getSpaceInterpolation_Value());
			functions.add(positionSpacePostProcessor);
		}

		if (settings.getFloorChange_On()) {
			Wifi_FunctionFloorChangePositionPostProcessor floorChangePositionPostProcessor = new Wifi_FunctionFloorChangePositionPostProcessor();
			functions.add(floorChangePositionPostProcessor);
		}
		
		if (settings.getTimeInterpolation_On()) {
			Wifi_FunctionTimeInterpolationPostProcessor timeInterpolationPostProcessor = new Wifi_FunctionTimeInterpolationPostProcessor();
			timeInterpolationPostProcessor.setdFactor(settings.getTimeInterpolation_DFactor());
			timeInterpolationPostProcessor.setpFactor(settings.getTimeInterpolation_PFactor());
			functions.add(timeInterpolationPostProcessor);
		}

		if (settings.getQualityBarriere_On()) {
			Wifi_FunctionQualityBarrierPostProcessor qualityBarrierePositionPostProcessor = new Wifi_FunctionQualityBarrierPostProcessor();
			functions.add(qualityBarrierePositionPostProcessor);
		}
		
		this.settings = settings;
		
		isInitDone = true;
	}

	/**
	 * Needs a non-empty list, which doPostProcessing ensures. Confidence starts at the best
	 * reference point's Z quality, and a negative value skips the update. It then moves by 0.1 for
	 * each of up to four following results: up when that result's height lies within 0.5 of the
	 * best's, down otherwise. E.g. 0.3 with three agreeing and one not gives 0.5. Below 0.1
	 * nothing is sent, and above 1 it is capped.
	 */
	private void assignHeightToPressureLevelWatcher(ArrayList<Wifi_Position> possiblePositions) {
		Wifi_Position result = possiblePositions.get(0);
		float quality = result.getRefPoint().getZQuality();
		if (quality < 0)
			return;
		
		float relHeight = result.getZ();
		int count = possiblePositions.size();
		for (int i=1; i<count && i<5; i++) {
			Wifi_Position resultI = possiblePositions.get(i);
			float relHeightI = resultI.getZ();
			
			if (Math.abs(relHeight - relHeightI) < 0.5f)
				quality += 0.1f;
			else
				quality -= 0.1f; 	
		}

		if (quality < 0.1f)
			return;
		
		if (quality > 1.0f)
			quality = 1.0f;
		
		thePressureLevelWatcher.assignHeight(relHeight, quality);
	}
	
	public Wifi_Position doPostProcessing(ArrayList<Wifi_Position> possiblePositions) {
		if (!isInitDone)
			init(buildSettingsByAppConfigAndDefault());
			
		// Each step receives the list the previous step returned; steps may change positions in
		// place or return a new, possibly empty, list, so their order matters.
		for (Wifi_PositionPostProcessorFunction function : functions) {
			possiblePositions = function.apply(possiblePositions);
		}
		
		// If any step empties the list, no position is reported and the watcher is not updated.
		if (possiblePositions.size() == 0)
			return null;
		
		Wifi_Position result = possiblePositions.get(0);

		// Uses the processed list, so the heights seen here are those after the whole chain.
		assignHeightToPressureLevelWatcher(possiblePositions);
		
		return result;
	}
	
	public String[] dumpSettings() {
		if (settings != null)
			return settings.dumpSettings();
		else
			return new String[] {};
	}
}
