/*
 * Keeps the latest published beacon position and the one before it in one synchronized singleton,
 * and counts publications in a tact ID so readers can tell when a new position arrived.
 * getWorldPos turns the latest local position into a World_Position through the beacon map's GPS
 * reference. restart clears everything back to the empty state.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.LocationServiceManager;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.CartesianPos;
import com.calterix.android.locator.math.GpsRef;
import com.calterix.android.locator.math.Gps_Pos;
import com.calterix.android.locator.math.MapTileSystem;
import com.calterix.android.locator.world.World_Position;

import java.util.Date;

public class Beacon_PositionProvider {

	private static Beacon_PositionProvider instance = null;
	public static synchronized Beacon_PositionProvider getInstance() {
		if (instance==null) {
			instance = new Beacon_PositionProvider();
		}
		return instance;
	}

	private Beacon_PositionProvider() {
		super();
		this.reset();
	}
	
	/**
	 * Setting the counter back to 0 means tact IDs start again from 1 after a restart.
	 */
	private synchronized void reset() {
		this.tactID = 0;
		this.actPosition = null;
		this.oldPosition = null;		
	}
	

	private int tactID = 0;
	private Beacon_Position oldPosition = null;
	private Beacon_Position actPosition = null;
	
	public synchronized Beacon_Position getBeaconPosition() {
		return this.actPosition;
	}
	
	/**
	 * Converts the current beacon position into a world position
	 * using the GPS reference of the beacon map.
	 * @return the world position, or null if there is no position or no GPS reference
	 */
	public synchronized World_Position getWorldPos() {
		if (this.actPosition == null) return null;
		
		final GpsRef beaconGpsRef = LocationServiceBundleDataProvider.getInstance().getBeaconGpsRef();
		if(beaconGpsRef==null) {
			return null;
		}

		final Gps_Pos gpsPos;
		
		gpsPos = MapTileSystem.locationPosToLatLong(
				this.actPosition.getX(), this.actPosition.getY(),
				new Gps_Pos(beaconGpsRef.getLatitude(), beaconGpsRef.getLongitude())
				);
		
		// Local x and y are first turned into latitude and longitude relative to the GPS
		// reference, then into the tile system's Cartesian x and y.
		final CartesianPos posXY = MapTileSystem.latLongToCartesianPos(gpsPos.latitude, gpsPos.longitude);

		int level = -1000;
		float zPos = this.actPosition.getZ();
		level = this.actPosition.getDisplayLevel();
		
		
		
		double orientation = 0; // TODO insert real Orientation
		
		// The location ID comes from LocationServiceManager's active location, not from the
		// location ID stored in the position.
		final int locationID = LocationServiceManager.getInstance().getActiveLocationID();

		
		return new World_Position(
				World_Position.PosSource_Beacon,	// source case
				locationID,
				posXY.x,posXY.y,
				zPos,
				level,
				this.actPosition.getBuildingID(),
				orientation,
				new Date(),
				actPosition.getBeaconQuality(),
				actPosition.getLevelQuality()
				);
	}
	
	
	public synchronized Beacon_Position getBeaconOldPosition() {
		return this.oldPosition;
	}
	
	/**
	 * value must not be null. Example: the first call gives tact ID 1 with no old position; the
	 * second gives tact ID 2 and moves the first position into oldPosition.
	 */
	public synchronized void setBeaconPosition(Beacon_Position value) {
		this.tactID++;
		this.oldPosition = this.actPosition;
		this.actPosition = value;
		this.actPosition.setTactID(this.tactID);
		this.actPosition.setTimeStamp(new Date().getTime());
		
	}
	public synchronized int getTactID() {
		return this.tactID;
	}

	public synchronized long getLastTimeStamp() {
		// 0 signals that no position has been published since the last reset.
		if (this.actPosition == null) return 0;
		return this.actPosition.getTimeStamp();
	}


	public synchronized void restart() {
		this.reset();
		
	}

	
}
