package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.RefMapLoader;

import java.io.File;

/**
 * Loads ApExcludeTable.dat for a location on a background thread. loadState 1 means failed or not
 * loaded, 2 means loading, and 3 means loaded.
 */
public class Wifi_ApExludeTableLoader extends RefMapLoader
{
	
	private ApExcludeTable apExcludeTable;
	
	/**
	 * Constructor
	 * @param mapDirName name of the map directory inside the location directory
	 */
	public Wifi_ApExludeTableLoader(String mapDirName)
	{
		super(mapDirName);
		apExcludeTable=null;
	}
	
	/**
	 * private LoaderThread Class
	 */
	private class LoaderThread extends Thread
	{
		int locationId=-1;
		
		/** Thread Constructor */
		public LoaderThread(int locationId)
		{
			super("ApExcludeTableLoaderThread");
			this.locationId=locationId;
		}
		
		@Override
		public void run()
		{
			// startLoad reads the file without the loader's lock, so loadMap and
			// getApExcludeTable do not wait for it.
			startLoad(this.locationId);
		}
	}
	
	// The file is read without the lock; only the state changes are synchronized. Only one loader
	// thread runs at a time, as loadMap starts one only outside state 2.
	private boolean startLoad(int locationID)
	{   
		// load ApExcludeTable if file present, otherwise leave it null

        try
        {
            File locDir = FileDirs.getInstance().getLocationDir(locationID);
            File mapDir = new File(locDir, mapDirName);

            Deserializer des=new Deserializer(new File(mapDir, "ApExcludeTable.dat"));
            if(des.isInitOk()) {
                ApExcludeTable table = new ApExcludeTable();

                table.deserialize(des);

                des.close();

                synchronized(this)
                {
                    this.apExcludeTable = table;

                    loadState=LOAD_STATE_DONE;

                    // check if a new loader is pending and start it...
                    startPendingLoad();
                }

                return true;

            }
            else {
                des.close();
            }
        }
        catch(Exception err)
        {
            err.getMessage();
        }

        // A missing file or any exception leaves the table null and the state at 1, so the next
        // loadMap starts a fresh load; a location asked for meanwhile is loaded now.
        synchronized(this)
        {
            this.apExcludeTable = null;

            loadState=LOAD_STATE_NEED_LOAD;
            startPendingLoad();
        }
		return false;
	}

	// Starts the load of a location asked for while a load was running; called under the lock.
	private void startPendingLoad()
	{
		if(pendingLocation>0)
		{
			new LoaderThread(pendingLocation).start();
			pendingLocation=0;
			loadState=LOAD_STATE_WORKING;
		}
	}
	
	private int pendingLocation=0;
	

    public synchronized void loadMap(int newLocationId)
    {
        if(this.locationId==newLocationId) // the desired loader is already running or ready!
        {
            switch(loadState)
            {
                // Retries the same location after a failed load.
                case LOAD_STATE_NEED_LOAD:
                    LoaderThread loaderThreadReloadCurrent=new LoaderThread(newLocationId);
                    loaderThreadReloadCurrent.start();
                    loadState=LOAD_STATE_WORKING;
                    // Reload
                    break;

                case LOAD_STATE_WORKING:
                    // nothing to do ... already running
                    break;

                case LOAD_STATE_DONE:
                    // nothing to do
                    break;
            }

            // nothing to do
            return;
        }
        else // a new location is to start
        {
            switch(loadState)
            {
                case LOAD_STATE_NEED_LOAD:
                    LoaderThread loaderThread=new LoaderThread(newLocationId);
                    loaderThread.start();
                    loadState=LOAD_STATE_WORKING;
                    // Reload
                    break;

                // Only the latest request is kept, and an earlier pending id is overwritten.
                case LOAD_STATE_WORKING:
                    // a load is running: remember the new location and load it afterwards
                    pendingLocation=newLocationId;
                    break;

                case LOAD_STATE_DONE:
                    // The state goes to 2 at once, so the previous location's table is no longer
                    // returned while the new one loads.
                    LoaderThread loaderThreadNew=new LoaderThread(newLocationId);
                    loaderThreadNew.start();
                    loadState=LOAD_STATE_WORKING;
                    // Reload
                    break;
            }
            // the location asked for last, whether loading, pending or loaded
            this.locationId=newLocationId;
        }
    }	
	/**
	 * Returns the loaded table, or null while loading or after a failed load
	 */
	synchronized public ApExcludeTable getApExcludeTable()
	{
        // Returns the table only in state 3, and null while a load is running or after a failure.
        switch(loadState)
        {
            case LOAD_STATE_NEED_LOAD:
                return null; // Init failed.. no reload has started!


            case LOAD_STATE_WORKING:
                return null; // Loading..

            case LOAD_STATE_DONE:
                return this.apExcludeTable;
        }
        return null; 
	}
}
