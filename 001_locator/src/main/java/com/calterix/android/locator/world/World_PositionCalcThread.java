/*
 * Background loop that, every 200 ms, reads the tact ID and last timestamp of the wifi, GPS and
 * beacon providers and picks one source by freshness and GPS affinity. When that source's tact ID
 * differs from the last one handled, it obtains a World_Position, passes it through the
 * post-processor and publishes the result to World_PositionProvider. The class is a shared
 * instance; start() launches a new thread and stop() only clears the loop flag.
 */
package com.calterix.android.locator.world;

import android.util.Log;

import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.LocationServiceManager;
import com.calterix.android.locator.beacon.Beacon_PositionProvider;
import com.calterix.android.locator.gps.Gps_Position;
import com.calterix.android.locator.gps.Gps_PositionProvider;
import com.calterix.android.locator.wifi.Wifi_PositionProvider;

import java.util.Date;
import java.util.UUID;

public class World_PositionCalcThread implements Runnable {

    private static World_PositionCalcThread instance = null;
    public static World_PositionCalcThread getInstance()
    {
    	if (instance == null)
    		instance = new World_PositionCalcThread();
    	return instance;
    }
    protected World_PositionCalcThread() 
    {
		
	}

	private Thread threadLocPos;
	
	private static final int USE_NONE = 0;
	private static final int USE_GPS = 1;
	private static final int USE_WIFI = 2;
	private static final int USE_BEACON = 3;
	
	/**
	 * Ages in milliseconds; a source whose last timestamp is older than its timeout, or is 0, is
	 * treated as absent.
	 */
	private static int TIMEOUT_VALID_POSITION_WIFI = 30000;//30 secs
	private static int TIMEOUT_VALID_POSITION_BEACON = 30000;//30 secs
	private static int TIMEOUT_VALID_POSITION_GPS = 20000;//20 secs
	
	
	/**
	 * Each call creates and starts a new thread; doRun is set before start so the loop's first
	 * check passes.
	 */
	public synchronized void start()
	{
		threadLocPos = new Thread(this);
		if (GlobalDataLocator.getInstance().isDebug()) {
			threadLocPos.setName("LocPositionCalc");
		}
		doRun = true;
		threadLocPos.start();
	}
	
	/**
	 * The loop tests doRun only at the top of each pass, so the thread ends after the current pass
	 * and its sleep.
	 */
	public synchronized void stop()
	{
		doRun = false;
	}
	
	private boolean doRun = false;
	
	
	/**
	 * A tact ID of 0 marks a source with no data yet. When both GPS and an indoor source are
	 * fresh, affinity decides: below 0.5 the indoor source wins, otherwise GPS. Alone, beacon
	 * beats wifi, which beats GPS. Example: beacon 10 s old, GPS 5 s old, affinity 0.7 gives
	 * USE_GPS; with the provider's default affinity of -1 it gives USE_BEACON.
	 */
	private int findSignalType(int actWifiTactID, long timeStampWifi,
			 int actGpsTactID, long timeStampGps, 
			 int actBeaconTactID, long timeStampBeacon)
	{
		if ((actWifiTactID == 0) && (actGpsTactID == 0) && (actBeaconTactID == 0)) return USE_NONE;
		
		boolean existWifi =  (actWifiTactID != 0);
		boolean existGps =  (actGpsTactID != 0);
		boolean existBeacon =  (actBeaconTactID != 0);
		
		long actTime = (new Date()).getTime();
		
		long deltaWifi = actTime - timeStampWifi;
		if ((timeStampWifi == 0) || (deltaWifi > TIMEOUT_VALID_POSITION_WIFI)) existWifi = false;
		
		long deltaGps = actTime - timeStampGps;
		if ((timeStampGps == 0) || (deltaGps > TIMEOUT_VALID_POSITION_GPS)) existGps = false;
		
		long deltaBeacon = actTime - timeStampBeacon;
		if ((timeStampBeacon == 0) || (deltaBeacon > TIMEOUT_VALID_POSITION_BEACON)) existBeacon = false;
		
		long diff1 = timeStampGps - timeStampBeacon;
		long diff2 = diff1 + diff1;
		
		double affinity = World_PositionProvider.getInstance().getGpsAffinity();  

		//Welches Signal für die positionierung nutzen
		if (existBeacon && existGps)
		{	
			// The beacon pair is tested before the wifi pair, so with all three fresh and affinity
			// 0.3 the result is USE_BEACON, never USE_WIFI.
			if (affinity < 0.5) return USE_BEACON;
			return USE_GPS;
		}
				
		if (existWifi && existGps)
		{	
			if (affinity < 0.5) return USE_WIFI;
			return USE_GPS;
		}
		
		
		if (existBeacon) 
			return USE_BEACON;
		
		if (existWifi)
			return USE_WIFI;
		
		if (existGps)
			return USE_GPS;
		
		return USE_NONE;
	}

	@Override
	public void run() {

		
		// Tracks the last tact ID processed per source so each reading is published once; starting
		// at 0 matches "no data", which findSignalType already rejects.
		int lastWifiPositionTactID = 0;
		int lastGpsPositionTactID = 0;
		int lastBeaconPositionTactID = 0;

		
		World_PositionProvider theLocationPositionProvider = World_PositionProvider.getInstance();
		Wifi_PositionProvider theWifiPositionProvider = Wifi_PositionProvider.getInstance();
		Gps_PositionProvider theGpsPositionProvider = Gps_PositionProvider.getInstance();
		Beacon_PositionProvider theBeaconPositionProvider = Beacon_PositionProvider.getInstance();
		
		// Created once per run so its steps keep state across passes; the signal-kind step
		// remembers the last position of each source.
		World_PositionPostProcessor positionPostProcessor = new World_PositionPostProcessor();
		int cntProcessed = 0;
		int cntWifiFound = 0;
		try
		{
			while (doRun)
			{
				try 
				{
					
					int wifiPositionTactID = theWifiPositionProvider.getTactID();
					int gpsPositionTactID = theGpsPositionProvider.getTactID();
					int beaconPositionTactID = theBeaconPositionProvider.getTactID();
					long timeStampWifi = theWifiPositionProvider.getLastTimeStamp();
					long timeStampGps = theGpsPositionProvider.getLastTimeStamp();
					long timeStampBeacon = theBeaconPositionProvider.getLastTimeStamp();
					
					int posType = findSignalType(wifiPositionTactID, timeStampWifi,
												 gpsPositionTactID, timeStampGps, 
												 beaconPositionTactID, timeStampBeacon );
					
					switch (posType)
					{
						
						
						case USE_GPS:
							
							// An unchanged tact ID means this GPS reading was already published,
							// so nothing is done.
							if (gpsPositionTactID != lastGpsPositionTactID)
							{
								int locationID = LocationServiceManager.getInstance().getActiveLocationID();
								
								lastGpsPositionTactID = gpsPositionTactID;
								World_Position pos = null;
								Gps_Position gpsPosition = theGpsPositionProvider.getGpsPosition();
								
								UUID dummyBuilding = new UUID(0,0);
								// Level and z are 0, quality 0.5 and the time is now; accuracy is
								// copied on the next lines because this constructor leaves it at
								// -1.
								pos = new World_Position(World_Position.PosSource_Gps,
										 locationID,
										          gpsPosition.x, //TODO GPS Koordinatensystem an Wifi SRS anpassen!
										          gpsPosition.y, //TODO GPS Koordinatensystem an Wifi SRS anpassen!
										          0,
										          0, 
										          dummyBuilding,
										          gpsPosition.orientationInDegree, 
										          new Date(),
										          0.5f,
										          0.5f);
								pos.posSource = World_Position.PosSource_Gps;
								pos.accuracyInMeters = gpsPosition.accuracyInMeters;
								pos.levelQuality = 0;	
								
								// The post-processor can return a different object, such as a
								// remembered beacon or wifi position, so its result and not pos is
								// published.
								World_Position newPosition = positionPostProcessor.apply(pos);
								
								theLocationPositionProvider.setPosition(newPosition);
								
							}	
							break;
						
						case USE_WIFI:
							if (wifiPositionTactID != lastWifiPositionTactID)
							{
								lastWifiPositionTactID = wifiPositionTactID;
								World_Position pos = null;
								// If this is null nothing is published, but the tact ID is already
								// recorded, so the same reading is not fetched again.
								pos = theWifiPositionProvider.getWorldPos();
								int locationID = LocationServiceManager.getInstance().getActiveLocationID();
								
								if (pos != null)
								{
									World_Position newPosition = positionPostProcessor.apply(pos);
									theLocationPositionProvider.setPosition(newPosition);
								}
							}
							break;
						
						case USE_BEACON:
							
							
							if (beaconPositionTactID != lastBeaconPositionTactID)
							{
								lastBeaconPositionTactID = beaconPositionTactID;
								World_Position pos = null;
								// Same handling as wifi: a null position is skipped and its tact
								// ID is not retried.
								pos = theBeaconPositionProvider.getWorldPos();
								int locationID = LocationServiceManager.getInstance().getActiveLocationID();
								
								if (pos != null)
								{
									World_Position newPosition = positionPostProcessor.apply(pos);
									theLocationPositionProvider.setPosition(newPosition);
								}
							}
							break;
						
						case USE_NONE:
							break;
					}
					
					// The 200 ms pause sets the polling rate and how quickly a new reading is
					// published.
					Thread.sleep(200); //put the thread into sleep
				} catch (Exception err)
				{
					err.getMessage();
					try
					{
						
						// The logging is wrapped in its own try, so a failure while logging cannot
						// end the loop; only an exception escaping the outer loop stops the
						// thread.
						Log.d("FEHLER", err.getMessage());
					}catch(Exception eee)
					{}
					
				}
			}
			
		}catch(Exception err)
		{
			Log.d("FEHLER", err.getMessage());
			
		}
		
	}
	
}
