/*
 * Holds one computed beacon position: local x, y, z, display level and building ID, which are
 * either set one by one or copied from a reference point by setRefPoint, plus quality values, a
 * result score and a location ID. Beacon_PositionCalcThread sets the location ID after
 * post-processing. Beacon_PositionProvider then stamps the tact ID and timestamp when it publishes
 * the position, so those fields only carry meaning after both steps.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.math.Pos3D;

import java.util.UUID;

public class Beacon_Position {

	private int displayLevel = 0;
	private Beacon_RefPoint refPoint;
	
	private float x;
	private float y;
	private float z;
	
	private long timeStamp;
	private long tactID;
	
	private double result = 0;
	
	private int locationID = 0;
	private UUID buildingID = null;
	private double gpsAffinity = 0;
	
	// Quality

	private double currentAccuracy = -1;
	/**
	 * These defaults, 0.5 for beacon quality and 0 for level quality, are what the provider's
	 * getWorldPos passes on when nobody sets them.
	 */
	private float beaconQuality = 0.5f;
	private float levelQuality = 0.0f;
	
	public float getBeaconQuality() {return beaconQuality;}
	public void  setBeaconQuality(float value) {this.beaconQuality = value;}
	public float getLevelQuality() {return levelQuality;}
	public void  setLevelQuality(float value) {this.levelQuality = value;}

	// do not create Nullpointers in cases of Buildings without BuildingID. Use 0,0-UUID in that case
	public UUID getBuildingID() {
		// The replacement is stored, so later calls return the same object until setRefPoint
		// overwrites it.
		if(buildingID==null) {
			buildingID = new UUID(0,0);
		}
		return buildingID;
	}
	
	public double getCurrentAccuracy() {
		return currentAccuracy;
	}
	
	/**
	 * Returns the LocationID of the Beaconmap where the position was computed
	 */
	public int getLocationID(){return locationID;}
	/**
	 * Sets the locationID
	 * (that happens in the PositionCalculatorThread after position is computed)
	 * 
	 * @param locID
	 */
	public void setLocationID(int locID) {locationID = locID;}
	
	public void setCurrentAccuracy(double currentAccuracy) {
		this.currentAccuracy = currentAccuracy;
	}
	public Beacon_RefPoint getRefPoint() {
		return refPoint;
	}
	
	public void setRefPoint(Beacon_RefPoint refPoint) {
		// refPoint must not be null. Its coordinates, level and building ID are copied once, so
		// later setX, setY or setZ calls change only this position and not the reference point.
		this.refPoint = refPoint;
		this.x = refPoint.x;
		this.y = refPoint.y;
		this.z = refPoint.z;
		this.displayLevel = refPoint.displayLevel;
		this.buildingID = refPoint.getBuildingID();
	}
	
	public double getResult() {
		return result;
	}

	
	public Beacon_Position(){
		
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}	

	public void setX(float x) {
		this.x = x;
	}
	
	public void setY(float y) {
		this.y = y;
	}

	public void setZ(float z) {
		this.z = z;
	}	
	
	public void setTactID(long value) {
		this.tactID = value;
	}
	
	public long getTactID() {
		return tactID;
	}
	
	public void setTimeStamp(long value) {
		timeStamp = value;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public void setResult(double result) {
		this.result = result;
	}
	
	/**
	 * Both getters build a new object on each call, so changing the returned value does not move
	 * this position.
	 */
	public Pos2D getPos2D() {
		return new Pos2D(x, y);
	}

	public Pos3D getPos3D() {
		Pos3D res = new Pos3D();
		res.x = x;
		res.y = y;
		res.z = z;
		return res;
	}
	
	public int getDisplayLevel() {
		return displayLevel;
	}
	
}
