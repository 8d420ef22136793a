/*
 * Turns one scan result into a map position: latitude and longitude are converted to cartesian x
 * and y by MapTileSystem, accuracy is copied, and the orientation is passed in.
 */
package com.calterix.android.locator.gps;

import com.calterix.android.locator.math.CartesianPos;
import com.calterix.android.locator.math.MapTileSystem;

import java.util.Date;

public class Gps_Position {

	public long tactID;
	
	public double x;
	public double y;
	public float accuracyInMeters=0.0f;
	public double orientationInDegree;
	
	public Date timestamp;

	
	public double result=0.0;
	
	public Gps_Position(Gps_ScanResult scanResult, double orientationInDegree){
		CartesianPos worldPos = MapTileSystem.latLongToCartesianPos(scanResult.scan.getLatitude(), scanResult.scan.getLongitude());
		this.x=worldPos.x;
		this.y=worldPos.y;
		this.accuracyInMeters=scanResult.getScan().getAccuracy();
		long ts1=scanResult.getScan().getTime();
		long ts2=scanResult.timestamp;
		// Keeps the earlier of fix time and receive time, e.g. fix 1000 ms and receive 1500 ms
		// gives 1000.
		if (ts1<ts2){
			timestamp=new Date(ts1);
		}else{
			timestamp=new Date(ts2);
		}
		
		this.orientationInDegree = orientationInDegree;
	}
}
