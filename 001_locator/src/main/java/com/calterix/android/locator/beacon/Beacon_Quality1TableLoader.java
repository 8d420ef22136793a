package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.RefMapLoader;

import java.io.File;

/**
 * 
 * Loads the quality table of a location in a background thread.
 * 
 */
public class Beacon_Quality1TableLoader extends RefMapLoader {

	private Beacon_Quality1Table beaconQuality1Table;
	
	public Beacon_Quality1TableLoader(String mapDirName) {
		super(mapDirName);
		beaconQuality1Table = null;
	}
	
	private class LoaderThread extends Thread {
		int locationId = -1;
		public LoaderThread(int locationId) {
			super("BeaconQuality1TableLoaderThread");
			this.locationId = locationId;
		}
		
		@Override
		public void run() {
			Beacon_Quality1TableLoader.this.startLoad(locationId);
		}
	}
	
	
	private int pendingLocation = 0;
	
	// loadState: 1 = load error, 2 = loading, 3 = load successful
	// The file is read without the lock; only one loader thread runs at a time, as loadMap
	// starts one only outside state 2.
	private boolean startLoad(int locationID) {
		try {
			File locDir = FileDirs.getInstance().getLocationDir(locationID);
			File mapDir = new File(locDir,this.mapDirName);
			final Deserializer des = new Deserializer(new File(mapDir,"BeaconQuality1Table.dat"));
			if(des.isInitOk()) {
				Beacon_Quality1Table table = new Beacon_Quality1Table();
				// State 3 is set whatever deserialize returns.
				table.deserialize(des);
				des.close();
				synchronized(this) {
					beaconQuality1Table = table;
					loadState = LOAD_STATE_DONE;
					// directly load following map
					startPendingLoad();
				}
				return true;
			} else {
				des.close();
			}

		} catch (Exception err) {
			err.getMessage();
		}
		synchronized(this) {
			beaconQuality1Table = null;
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
	
	
	/**
	 * For the same location, only a failed load is retried. A new location during a running load
	 * just becomes pending, and a later request replaces it.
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
	 * Only state 3 returns the table, so during a reload even the previously loaded table is
	 * hidden.
	 */
	public synchronized Beacon_Quality1Table getApQuality1Table() {
		switch(loadState) {
		case LOAD_STATE_NEED_LOAD:
			return null;
		case LOAD_STATE_WORKING:
			return null;
		case LOAD_STATE_DONE:
			return beaconQuality1Table;
		default:
			return null;
		}
	}
	
}
