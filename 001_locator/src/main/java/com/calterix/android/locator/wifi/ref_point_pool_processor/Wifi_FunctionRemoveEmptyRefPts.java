package com.calterix.android.locator.wifi.ref_point_pool_processor;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.wifi.Wifi_RefPoint;
import com.calterix.android.locator.wifi.Wifi_Scan;

import java.util.ArrayList;

/**
 * removes all reference points without any access point info
 *
 */
class Wifi_FunctionRemoveEmptyRefPts extends Wifi_RefPointPoolFunction{

	
	public Wifi_FunctionRemoveEmptyRefPts() {
		super("RemoveEmptyRefPts");
	}

	/**
	 * This function keeps no state between calls, so there is nothing to reset.
	 */
	@Override
	public void restart() {
	}

	@Override
	public ArrayList<Wifi_RefPoint> apply(ArrayList<Wifi_RefPoint> pool, MacAddress[] usedAPs) {
		
		// A new list is built, so the caller's pool is left unchanged and the original order is
		// kept.
		ArrayList<Wifi_RefPoint> result = new ArrayList<Wifi_RefPoint>();
		
		for (Wifi_RefPoint refPoint: pool) {
			Wifi_Scan scan = refPoint.getRefScan();
			// look if refpoint has no APs
			if (scan.getAccessPointInfoByMacAdr().size() == 0) {
				// AP Info of current ref point is empty, just do not add the point to the result set
			}
			else {
				// AP info exists - add to result set
				result.add(refPoint);
			};
		}
		return result;
	}

}
