/*
 * Filters a list of beacon reference points, keeping a point only when its reference scan has at
 * least one beacon with a positive signal strength. Order is preserved, and a new list is returned
 * rather than the input being changed.
 */
package com.calterix.android.locator.beacon.ref_point_pool_processor;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.beacon.BeaconInfo;
import com.calterix.android.locator.beacon.Beacon_RefPoint;
import com.calterix.android.locator.beacon.Beacon_Scan;

import java.util.ArrayList;

class Beacon_RefPointPoolFunctionRemoveEmptyAndWeak extends Beacon_RefPointPoolFunction{

	public Beacon_RefPointPoolFunctionRemoveEmptyAndWeak() {
		super("RemoveEmptyAndWeak");
	}
	
	@Override
	public ArrayList<Beacon_RefPoint> apply(ArrayList<Beacon_RefPoint> myRefPointsUntouched, MacAddress[] beaconsUsedInScan) {
	 	
		ArrayList<Beacon_RefPoint> res=new ArrayList<Beacon_RefPoint>();
		
		for(Beacon_RefPoint refPoint:myRefPointsUntouched){
			boolean refPointIsOK=false;
			Beacon_Scan bs=refPoint.getRefScan();
			// A scan with no beacons leaves refPointIsOK false, so the point is dropped; e.g.
			// strengths {0, 0} drop the point and {0, 3} keep it.
			if(bs.getNumBeacons()>=1){
				BeaconInfo[] infos=bs.getBeaconInfos();
				for(BeaconInfo bi:infos){
					// Signal strength must be strictly above zero; a value of exactly 0 does not
					// count.
					if(bi.getSignalStrength()>0){
						refPointIsOK=true;
					}
				}
				
			}
			// keep each ref point at most once if it has any beacon with a signal
			if(refPointIsOK){
				res.add(refPoint);
			}
		}	

		
		return res;
	}

	/**
	 * The class keeps no state between calls, so there is nothing to reset.
	 */
	@Override
	public void restart() {
		// empty on purpose
		
	}

}
