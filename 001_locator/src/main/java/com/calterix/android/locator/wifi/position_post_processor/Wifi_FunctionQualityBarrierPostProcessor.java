package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.wifi.Wifi_Position;

import java.util.ArrayList;

/**
 * Drops all results if the two best results are too close to each other in quality.
 *
 */
class Wifi_FunctionQualityBarrierPostProcessor extends Wifi_PositionPostProcessorFunction {
	
	private static final double DEFAULT_QUALITY_BARRIERE = 0.01;
	
	private double qualityBarriere = DEFAULT_QUALITY_BARRIERE;
	
	public Wifi_FunctionQualityBarrierPostProcessor() {
		super("QualityBarrierPostProcessor");
	}

	public void setQualityBarriere(double value) {
		qualityBarriere = value;
	}
	
	@Override
	public ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source) {
		// A single result cannot be ambiguous, so it passes.
		if (source.size() < 2)
			return source;

		double result1 = source.get(0).getResult();
		double result2 = source.get(1).getResult();
		
		double diff = Math.abs(result1-result2);
		if (diff < qualityBarriere) {
			// Cleared in place, so the caller's list is emptied too; e.g. 0.300 and 0.305 differ
			// by 0.005 and are dropped at the default barrier of 0.01.
			source.clear();
		}
		
		return source;
	}

	@Override
	public void restart() {
		// nothing to do
	}

}
