/*
 * Holds the latest Wi-Fi position fix as a single shared instance and turns it into a world
 * position on request. setWifiPosition moves the current fix into oldPosition, stamps the new one
 * with an increasing tact number and the current time, and every accessor reads this shared state
 * under the instance lock. getWorldPos converts the fix's local x/y to latitude/longitude around
 * the Wi-Fi reference point from the bundle data provider, then to Cartesian map coordinates, and
 * adds the current orientation angle and the fix's height, level, quality and accuracy.
 */
package com.calterix.android.locator.wifi;

import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.CartesianPos;
import com.calterix.android.locator.math.GpsRef;
import com.calterix.android.locator.math.Gps_Pos;
import com.calterix.android.locator.math.MapTileSystem;
import com.calterix.android.locator.orientation.Orientation_ActScanResultProvider;
import com.calterix.android.locator.world.World_Position;

import java.util.Date;

public class Wifi_PositionProvider
{
	private static Wifi_PositionProvider instance = null;
	
	/**
	 * Creates the instance on first use; being synchronized on the class, two first callers cannot
	 * build two providers.
	 */
	public static synchronized Wifi_PositionProvider getInstance()
	{
		if(instance == null)
		{
			instance = new Wifi_PositionProvider();
		}
		return instance;
	}

	private Wifi_PositionProvider()
	{
		reset();
	}

	/**
	 * Counts the fixes set since construction or the last restart, so 0 means none has been set.
	 */
	private int tactID = 0;
	private Wifi_Position actPosition = null;
    private Wifi_Position oldPosition = null;
	
	private synchronized void reset() 
	{
		tactID = 0;
		actPosition = null;
		oldPosition = null;		
	}
	
	public synchronized Wifi_Position getWifiPosition() 
	{
		return actPosition;
	}

    /**
     * Calculates the location in world coordinates
     *
     * @return World_Position instance with world location
     */
    public synchronized World_Position getWorldPos()
    {
        // Null comes back both when no fix is set and when no Wi-Fi GPS reference exists, so
        // callers must handle null.
        if (actPosition == null)
        {
            return null;
        }
        LocationServiceBundleDataProvider dataProv = LocationServiceBundleDataProvider.getInstance();
        GpsRef gpsRef = dataProv.getWifiGpsRef();
        if (gpsRef == null)
        {
            return null;
        }
        Gps_Pos wifiGpsPos = MapTileSystem.locationPosToLatLong(actPosition.getX(), actPosition.getY(),
                new Gps_Pos(gpsRef.getLatitude(), gpsRef.getLongitude()));

        CartesianPos posXY = MapTileSystem.latLongToCartesianPos(wifiGpsPos.latitude,
                wifiGpsPos.longitude);
        int type = World_Position.PosSource_Wifi;
        double zPosWifi = actPosition.getZ();
        int planeWifi = actPosition.getDisplayLevel();
        double angle = Orientation_ActScanResultProvider.getInstance().getOrientation();
        int locId = actPosition.getLocationID();
        World_Position wifiWorldPos = new World_Position(type, locId, posXY.x, posXY.y, zPosWifi, planeWifi,
                                                            actPosition.getBuildingID(), angle, new Date(), actPosition.getWifiQuality(), actPosition.getLevelQuality());
        wifiWorldPos.accuracyInMeters = (float) actPosition.getCurrentAccuracy();
        return wifiWorldPos;
    }
	
	public synchronized Wifi_Position getWifiOldPosition() 
	{
		return oldPosition;
	}
	
	public synchronized void setWifiPosition(Wifi_Position value) 
	{
		tactID ++;
		oldPosition = actPosition;
		actPosition = value;
		// The new fix must not be null, as it is stamped in place; its tact number equals
		// getTactID until the next call.
		actPosition.setTactID(tactID);
		Date timeStampDate = new Date();
		actPosition.setTimeStamp(timeStampDate.getTime());
	}

	public synchronized int getTactID()
	{
		return tactID;
	}
	
	public synchronized long getLastTimeStamp()
	{
		// 0 means no fix has been set since construction or the last restart.
		if(actPosition == null)
			return 0;
		else
			return actPosition.getTimeStamp();
	}
	
	public synchronized void restart()
	{
		reset();
	}
	
	
}
