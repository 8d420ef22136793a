package com.calterix.android.locator.wifi;

import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.math.Pos3D;

import java.util.UUID;

/**
 * Class to hold a XY-Position.
 */

public class Wifi_Position {

	// no matter which position calculator is used: one reference point is used
	// as final
	// position this field references this point
	private Wifi_RefPoint refPoint;

	private float x;
	private float y;
	private float z;

	private int displayLevel = 0;

	private double result = 0.0;

	private long timeStamp;

	private long tactTimeStamp;

	private int locationID = 0;

	private UUID buildingID;

	private double gpsAffinity = 0.0;
	private double currentAccuracy = -1;

	private float wifiQuality = 0.5f;
	private float levelQuality = 0;
	
	/**
	 * The defaults stay in effect until a setter or setRefPoint() replaces them.
	 */
	public Wifi_Position(){
		currentAccuracy = -1;
		gpsAffinity = 0.0;
		buildingID = null;
		locationID = 0;
		refPoint = null;
		displayLevel = 0;
		result = 0.0;
		wifiQuality = 0.5f;
		levelQuality = 0f;
	}

	public float getWifiQuality() {
		return wifiQuality;
	}

	public void setWifiQuality(float wifiQuality) {
		this.wifiQuality = wifiQuality;
	}

	public float getLevelQuality() {
		return levelQuality;
	}

	public void setLevelQuality(float levelQuality) {
		this.levelQuality = levelQuality;
	}

	/**
	 * A missing building ID is replaced by new UUID(0,0) and stored, so this getter never returns
	 * null.
	 */
	public UUID getBuildingID() {
		if (buildingID == null)
			buildingID = new UUID(0,0);
		return buildingID;
	}

	public double getCurrentAccuracy() {
		return currentAccuracy;
	}

	public int getLocationID() {
		return locationID;
	}

	public void setLocationID(int value) {
		locationID = value;
	}

	public void setCurrentAccuracy(double currentAccuracy) {
		this.currentAccuracy = currentAccuracy;
	}

	public Wifi_RefPoint getRefPoint() {
		return refPoint;
	}

	/**
	 * Coordinates, level and building are copied once, so setX/Y/Z can later move the position
	 * away from the point. The argument must not be null.
	 */
	public void setRefPoint(Wifi_RefPoint refPoint) {
		this.refPoint = refPoint;
		x = refPoint.x;
		y = refPoint.y;
		z = refPoint.z;
		displayLevel = refPoint.displayLevel;
		buildingID = refPoint.getBuildingID();
	}

	public double getResult() {
		return result;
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
	
	public void setX(float value){
		x = value;
	}
	
	public void setY(float value){
		y = value;
	}
	
	public void setZ(float value){
		z = value;
	}

	/**
	 * The ID of the Tact (time frame) in which the position has been found
	 *
	 * @param value unique ID in respect to the tact, in which the position
	 *               has been found
	 */
	public void setTactID(long value) {
		// The tact ID is stored in the field named tactTimeStamp.
		tactTimeStamp = value;
	}

	public long getTactID() {
		return tactTimeStamp;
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
	 * A new Pos2D is built on each call, so changing it does not affect this position.
	 */
	public Pos2D getPos2D() {
		return new Pos2D(x, y);
	}

	public Pos3D getPos3D() {
		Pos3D pos3D = new Pos3D();
		pos3D.x = x;
		pos3D.y = y;
		pos3D.z = z;
		return pos3D;
	}

	public int getDisplayLevel() {
		return displayLevel;
	}
}
