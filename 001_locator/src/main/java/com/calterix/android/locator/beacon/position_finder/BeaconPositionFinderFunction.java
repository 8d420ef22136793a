package com.calterix.android.locator.beacon.position_finder;

import com.calterix.android.locator.beacon.Beacon_RefPoint;
import com.calterix.android.locator.beacon.Beacon_Scan;

/**
 * One rating of the position finder, named and weighted.
 */
public abstract class BeaconPositionFinderFunction {

	protected final String name;

	protected BeaconPositionFinderFunction(String name) {
		this.name = name;
	}

	private float factor = 1;

	public void setFactor(float factor) {
		this.factor = factor;
	}

	/**
	 * The weight of this function in the finder's weighted mean, 1 unless set.
	 */
	public float getFactor() {
		return factor;
	}

	/**
	 * How well the scan matches the reference point: higher is better.
	 */
	public abstract double calc(Beacon_RefPoint refPoint, Beacon_Scan scan);

	public abstract void restart();
}
