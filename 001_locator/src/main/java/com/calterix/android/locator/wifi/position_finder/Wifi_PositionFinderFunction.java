package com.calterix.android.locator.wifi.position_finder;

import com.calterix.android.locator.wifi.Wifi_RefPointCompact;
import com.calterix.android.locator.wifi.Wifi_Scan;

/**
 * One rating of the position finder, named and weighted.
 */
public abstract class Wifi_PositionFinderFunction {

	protected final String name;

	protected Wifi_PositionFinderFunction(String name) {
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
	public abstract double calcCompact(Wifi_RefPointCompact refPoint, Wifi_Scan scan);

	public abstract void restart();
}
