package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.RefMapLoader;

import java.io.File;

/**
 * Provides access to the beacon reference route map of a location,
 * loaded in a background thread.
 *
 */
public class Beacon_RefRouteMapLoader extends RefMapLoader {
	
	private class LoaderThread extends Thread {
		int locationId = -1;
		public LoaderThread(int locationId) {
			super("RefMapRouteLoaderThread");
			this.locationId = locationId;
		}
		
		@Override
		public void run() {
			Beacon_RefRouteMapLoader.this.startLoad(locationId);
		}
	}
	
	private final boolean USE_BEACON_POSITION = true;
	
	private Beacon_ReferenceRouteMap map;

	public Beacon_RefRouteMapLoader(String mapDirName) {
		super(mapDirName);
		map = null;
	}
	
	
	// loadState: 1 = load error, 2 = loading, 3 = load successful
	// The file is read without the lock; only one loader thread runs at a time, as loadMap
	// starts one only outside state 2.
	private boolean startLoad(int locationID) {
		try {
			File locDir = FileDirs.getInstance().getLocationDir(locationID);
			File mapDir = new File(locDir,this.mapDirName);

			mapDir.exists();
			
			final Deserializer des = new Deserializer(new File(mapDir,"BeaconMap.dat"));
			if(des.isInitOk()) {
				Beacon_ReferenceRouteMap newMap = new Beacon_ReferenceRouteMap(this.mapDirName, locationID);
				boolean readOk = newMap.deserialize(des);
				des.close();

				// A map that failed to read is not published.
				if(readOk) {
					// Built before state 3 publishes the map, because applyScanResult calls
					// getMacAdrRouteHelper on every scan.
					newMap.createMacAdrRouteHelper();
					
					synchronized(this) {
						map = newMap;
						loadState = LOAD_STATE_DONE;
						// directly load following map
						startPendingLoad();
					}
					return true;
				}
			} else {
				des.close();
			}

		} catch (Exception err) {

		}
		synchronized(this) {
			map = null;
			loadState = LOAD_STATE_NEED_LOAD;
			// load the following map after a failure too
			startPendingLoad();
		}
		
		return false;
	}

	// Starts the load of a location asked for while a load was running; called under the lock.
	private void startPendingLoad() {
		if(pendingLocation > 0) {
			new LoaderThread(pendingLocation).start();
			pendingLocation = 0;
			loadState = LOAD_STATE_WORKING;
		}
	}

	
	private int pendingLocation = 0;
	/**
	 * For the same location, only state 1 starts a reload. A new location during a running load
	 * replaces any earlier pending one.
	 */
	public synchronized void loadMap(int newLocationId) {
		if(locationId == newLocationId) {
			switch(loadState) {
			case LOAD_STATE_NEED_LOAD:
				new LoaderThread(newLocationId).start();
				loadState = LOAD_STATE_WORKING;
				break;
			case LOAD_STATE_WORKING:
				break;
			case LOAD_STATE_DONE:
				break;
			}
		}
		else {
			locationId = newLocationId;
			switch (loadState) {
			case LOAD_STATE_NEED_LOAD:
				// start loading new Map
				new LoaderThread(newLocationId).start();
				loadState = LOAD_STATE_WORKING;
				break;
			case LOAD_STATE_WORKING:
				// prepare another loading afterwards
				pendingLocation = newLocationId;
				break;
			case LOAD_STATE_DONE:
				// start new loading
				new LoaderThread(newLocationId).start();
				loadState = LOAD_STATE_WORKING;
				break;
			}
		}
	}

	
	/**
	 * Returns null during any load, so callers see no map while the location is switching.
	 */
	public synchronized Beacon_ReferenceRouteMap getMap() {
		switch(loadState) {
		case LOAD_STATE_NEED_LOAD:
			return null;
		case LOAD_STATE_WORKING:
			return null;
		case LOAD_STATE_DONE:
			return map;
		default:
			return null;
		}
	}	

}
