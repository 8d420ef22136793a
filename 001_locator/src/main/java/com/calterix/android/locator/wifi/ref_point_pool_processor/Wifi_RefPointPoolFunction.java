package com.calterix.android.locator.wifi.ref_point_pool_processor;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.wifi.Wifi_RefPoint;

import java.util.ArrayList;

/**
 * One filter of the reference point pool, named.
 */
public abstract class Wifi_RefPointPoolFunction {

	protected final String name;

	protected Wifi_RefPointPoolFunction(String name) {
		this.name = name;
	}

	/**
	 * The reference points that stay in the pool for a scan of usedAPs.
	 */
	public abstract ArrayList<Wifi_RefPoint> apply(ArrayList<Wifi_RefPoint> pool, MacAddress[] usedAPs);

	public abstract void restart();
}
