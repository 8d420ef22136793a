package com.calterix.android.locator.beacon.ref_point_pool_processor;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.beacon.Beacon_RefPoint;

import java.util.ArrayList;

/**
 * One filter of the reference point pool, named.
 */
public abstract class Beacon_RefPointPoolFunction {

	protected final String name;

	protected Beacon_RefPointPoolFunction(String name) {
		this.name = name;
	}

	/**
	 * The reference points that stay in the pool for a scan of beaconsUsedInScan.
	 */
	public abstract ArrayList<Beacon_RefPoint> apply(ArrayList<Beacon_RefPoint> pool, MacAddress[] beaconsUsedInScan);

	public abstract void restart();
}
