package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.RefMapLoader;

import java.io.File;

public class Wifi_RefRouteMapLoader extends RefMapLoader
{
	private final boolean USE_WIFI_POSITION = true;

	private class LoaderThread extends Thread
	{
		
		int locationId=-1;
		
		public LoaderThread(int locationId)
		{
			super("RefMapRouteLoaderThread");
			this.locationId=locationId;
		}
		
		@Override
		public void run()
		{
			startLoad(locationId);
		}
		
	}
	
	private int pendingLocation=0;
	private Wifi_ReferenceRouteMap map = null;
	
	
	public Wifi_RefRouteMapLoader(String mapDirName)
	{
		super(mapDirName);
		map = null;
	}
	
	/**
	 * Reads the file without holding this object's lock, so loadMap and getMap do not wait for the
	 * load; only the state changes are synchronized. Only one loader thread runs at a time, as
	 * loadMap starts one only outside state 2.
	 */
	private boolean startLoad(int locationID)
	{
		try
		{
			File locDir = FileDirs.getInstance().getLocationDir(locationID);
			File routeMapDir = new File(locDir, mapDirName);	
			Deserializer des = new Deserializer(new File(routeMapDir, "WifiMap.dat"));
			if(des.isInitOk()==true)
			{
				Wifi_ReferenceRouteMap newMap = new Wifi_ReferenceRouteMap(mapDirName, locationID);
				boolean readOk = newMap.deserialize(des);
				des.close();
				// A map that failed to read is not published.
				if(readOk)
				{
					newMap.createMacAdrRouteHelper();
					synchronized(this)
					{
						map = newMap;
						// 3 is set only after a full successful read and is the only state in which
						// getMap returns the map.
						loadState=LOAD_STATE_DONE;
						// A location requested while this load was running is loaded next, and the
						// state goes back to 2.
						startPendingLoad();
					}
					return true;
				}
			}
			else
			{
				des.close();
			}
		}
		catch (Exception err)
		{
		}
		// Any failure leaves no map and state 1, so the next loadMap call starts a new load; a
		// location requested meanwhile is loaded now.
		synchronized(this)
		{
			map = null;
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
	
	
	
	public synchronized void loadMap(int locationID)
	{
		if(this.locationId == locationID)
		{
			switch (loadState)
			{
			case LOAD_STATE_NEED_LOAD:
				new LoaderThread(locationID).start();
				loadState=LOAD_STATE_WORKING;    
			    break;
			}
		}
		else
		{
			// For a different location, a request made during a running load (state 2) is only
			// remembered. Only the latest such request is kept.
			switch (loadState)
			{
			case LOAD_STATE_NEED_LOAD:
				new LoaderThread(locationID).start();
				loadState=LOAD_STATE_WORKING;    
			    break;
			case LOAD_STATE_WORKING:
				pendingLocation=locationID; 
			    break;
			case LOAD_STATE_DONE:
				new LoaderThread(locationID).start();
				loadState=LOAD_STATE_WORKING;    
			    break;
			}
			// the location asked for last, whether loading, pending or loaded
			this.locationId=locationID;
		}
	}
	
	public synchronized Wifi_ReferenceRouteMap getMap()
	{
		
			switch (loadState)
			{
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
