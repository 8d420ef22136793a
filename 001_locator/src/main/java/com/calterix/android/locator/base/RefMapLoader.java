package com.calterix.android.locator.base;

public class RefMapLoader {
	
	// Loading map
	protected final String mapDirName;

	// Download state of map related locator data
	protected static final int LOAD_STATE_NEED_LOAD = 1;	// no working, still no download, do it
	protected static final int LOAD_STATE_WORKING = 2;		// currently load or wait for download
	protected static final int LOAD_STATE_DONE = 3;			// there are data for use on local disk
	
	// Default value, map still needs to be loaded
	protected int loadState = LOAD_STATE_NEED_LOAD;	
	
	// location id related to the map
	protected int locationId = -1;
	
	/**
	 * Every new loader starts in LOAD_STATE_NEED_LOAD; the state is meant to advance to WORKING,
	 * then DONE. locationId stays -1 here.
	 */
	public RefMapLoader(String aMapDirname) {
		
		mapDirName = aMapDirname;
		loadState = LOAD_STATE_NEED_LOAD;
	}
}
