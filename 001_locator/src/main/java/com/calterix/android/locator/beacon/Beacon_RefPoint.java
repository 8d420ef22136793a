/*
 * Describes one reference point of the beacon map: coordinates and display level fixed at
 * construction, plus mutable data such as its ID, route kind, linked calibration route, building
 * ID and the scan recorded at that spot. Beacon_Position.setRefPoint copies the coordinates, level
 * and building ID out of it.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.RouteKind;

import java.util.UUID;

public class Beacon_RefPoint {
	private UUID uid;

	public Beacon_RefPoint(float x, float y, float z, int displayLevel, UUID buildingID) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
		this.displayLevel = displayLevel;
		this.buildingID = buildingID;
	}

	public final float x;
	public final float y;
	public final float z;
	public final int displayLevel;
	/**
	 * This holds -1 until setZQuality is called; the field is also public, so it can be written
	 * directly.
	 */
	public float zQuality = -1;
	private RouteKind refPointKind; 
	
	private UUID buildingID = null;
	private Beacon_Scan refScan; // the scan at the location of the refpoint
	private UUID linkedCalibRoute;
	
	

	public UUID getUid() {
		return uid;
	}
	

	public void setUid(UUID value) {
		uid = value;
	}
	public Beacon_Scan getRefScan() {
		return refScan;
	}
	
	public void setLinkedCalibRoute(UUID value) {
		linkedCalibRoute = value;
	}
	public UUID getLinkedCalibRoute() {
		return linkedCalibRoute;
	}
	public void setRefScan(Beacon_Scan value) {
		refScan = value;
	}

	public RouteKind getRefPointKind() {
		return refPointKind;
	}

	public void setRefPointKind(RouteKind value) {
		refPointKind = value;
	}


	public void setZQuality(float value) {
		zQuality = value;
	}
	
	
	public float getZQuality() {
		return zQuality;
	}


	public void setBuildingID(UUID value) {
		buildingID = value;
	}

	public UUID getBuildingID () {
		return buildingID;
	}	

	
}
