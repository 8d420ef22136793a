/*
 * Bundles a Beacon_Scan with its timestamp, tact id and source type, one of the SRC_ constants, in
 * final fields set once by the constructor.
 */
package com.calterix.android.locator.beacon;

public class Beacon_ScanResult {
	
	public static final int SRC_UNDEF_SCAN = 0;
	public static final int SRC_REAL_SCAN = 1;
	public static final int SRC_VIRTUAL_SCAN = 2;
	public static final int SRC_SERVER_SCAN = 3;
	
	public final Beacon_Scan scan;
	public final long timeStamp;
	public final long tactId; 
	public final int srcType;
	
	public Beacon_ScanResult( Beacon_Scan scan, long timeStamp, long tactId, int srcType ) {
		this.scan = scan;
		this.timeStamp = timeStamp;
		this.tactId = tactId;
		this.srcType = srcType;
	} 
	
	public Beacon_Scan getScan() { 
		return scan;
	}

}
