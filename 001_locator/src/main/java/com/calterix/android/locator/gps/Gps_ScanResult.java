/*
 * Immutable record pairing one Location with the provider's tactId, a source code from the SRC_
 * constants and the receive time in milliseconds since the epoch.
 */
package com.calterix.android.locator.gps;

import android.location.Location;

class Gps_ScanResult {

	
	
	public static final int SRC_UNDEF_SCAN=0;
	public static final int SRC_REAL_SCAN=1;
	public static final int SRC_VIRTUAL_SCAN=2;
	public static final int SRC_SERVER_SCAN=3;
	
	

	public final Location scan;

	public final long tactId;

	public final int srcType;

	public final long timestamp;
	
	public Gps_ScanResult(Location scan, long tactId, int srcType, long timestamp) {
		super();
		this.scan = scan;
		this.tactId = tactId;
		this.srcType = srcType;
		this.timestamp = timestamp;
	}
	public Location getScan() {
		return scan;
	}
	
	
	
	
}
