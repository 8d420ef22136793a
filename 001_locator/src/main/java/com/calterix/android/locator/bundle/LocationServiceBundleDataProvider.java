/*
 * Keeps one shared set of loaders for the wifi and beacon reference route maps, the wifi AP
 * quality and exclude tables and the beacon quality table, all read per location. switchToLocation
 * records the location id, creates any missing loader and has each one load that location, and the
 * getters then hand out what the loaders hold. The two GpsRef objects are read lazily from files
 * under the active location's folder and cached until the next switch.
 */
package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.beacon.Beacon_Quality1Table;
import com.calterix.android.locator.beacon.Beacon_Quality1TableLoader;
import com.calterix.android.locator.beacon.Beacon_RefRouteMapLoader;
import com.calterix.android.locator.beacon.Beacon_ReferenceRouteMap;
import com.calterix.android.locator.math.GpsRef;
import com.calterix.android.locator.wifi.ApExcludeTable;
import com.calterix.android.locator.wifi.ApQuality1Table;
import com.calterix.android.locator.wifi.Wifi_ApExludeTableLoader;
import com.calterix.android.locator.wifi.Wifi_ApQuality1TableLoader;
import com.calterix.android.locator.wifi.Wifi_RefRouteMapLoader;
import com.calterix.android.locator.wifi.Wifi_ReferenceRouteMap;

import java.io.File;

public class LocationServiceBundleDataProvider {
	
	public final static String WIFI_REF_ROUTE_MAP_DIR_NAME="WifiRefMap";
	public final static String BEACON_REF_ROUTE_MAP_DIR_NAME="BeaconRefMap";
	public final static String WIFI_REF_AREA_MAP_DIR_NAME="WifiReferenceAreaMap";
	
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static LocationServiceBundleDataProvider instance=null;
	public static LocationServiceBundleDataProvider getInstance(){
		if (instance==null){
			instance=new LocationServiceBundleDataProvider();
		}
		return instance;
	}
	
	
	/**
	 * Stays -1 until the first switchToLocation, so paths built before then point into a folder
	 * named Location_-1.
	 */
	private int activeLocationID=-1;
	private Wifi_RefRouteMapLoader wifiRefRouteMapLoader=null;
	/**
	 * This loader, apExcludeTableLoader and beaconQuality1TableLoader are first created in
	 * switchToLocation, so their getters return null until a location has been chosen.
	 */
	private Wifi_ApQuality1TableLoader apQuality1TableLoader=null;
	
	private Beacon_RefRouteMapLoader beaconRefRouteMapLoader=null;
	private Beacon_Quality1TableLoader beaconQuality1TableLoader=null;
	
	private GpsRef wifiGpsRef=null;
	private GpsRef beaconGpsRef=null;
	
	private Wifi_ApExludeTableLoader apExcludeTableLoader=null;
	
	
	/**
	 * Only the two route map loaders are built here, which is why getWifiRefRouteMap and
	 * getBeaconRefRouteMap need no null check.
	 */
	private LocationServiceBundleDataProvider(){
		wifiRefRouteMapLoader=new Wifi_RefRouteMapLoader(WIFI_REF_ROUTE_MAP_DIR_NAME);
		beaconRefRouteMapLoader=new Beacon_RefRouteMapLoader(BEACON_REF_ROUTE_MAP_DIR_NAME);
	}

	public synchronized Wifi_ReferenceRouteMap getWifiRefRouteMap(){
		return wifiRefRouteMapLoader.getMap();
	}
	
	public synchronized Beacon_ReferenceRouteMap getBeaconRefRouteMap(){
		return beaconRefRouteMapLoader.getMap();
	}
	
	public synchronized ApExcludeTable getApExcludeTable(){
		if (apExcludeTableLoader==null) return null;
		return apExcludeTableLoader.getApExcludeTable();
	}

	
	public synchronized ApQuality1Table getApQuality1Table(){
		if (apQuality1TableLoader==null) return null;
		return apQuality1TableLoader.getApQuality1Table();
	}
	
	public synchronized Beacon_Quality1Table getBeaconQuality1Table(){
		if (beaconQuality1TableLoader==null) return null;
		return beaconQuality1TableLoader.getApQuality1Table();
	}

	
	/**
	 * Reads GPSRef.dat from the active location's WifiRefMap folder on first use and caches it. If
	 * deserialize returns false or anything throws, the field is reset to null, so this call
	 * returns null and the next call tries the file again.
	 */
	public synchronized GpsRef getWifiGpsRef(){
		if (wifiGpsRef==null){
			try{
				wifiGpsRef=new GpsRef();
				Deserializer des=new Deserializer(getMapDirFile("/"+WIFI_REF_ROUTE_MAP_DIR_NAME+"/"+"GPSRef.dat"));
				if (wifiGpsRef.deserialize(des)==false){
					wifiGpsRef=null;
				}
				des.close();
			}catch(Exception err){
				wifiGpsRef=null;
			}
		}
		return wifiGpsRef;
	}
	
	/**
	 * Same lazy read and retry as getWifiGpsRef, but from GPSRefBt.dat in the BeaconRefMap folder.
	 */
	public synchronized GpsRef getBeaconGpsRef(){
		if (beaconGpsRef==null){
			try{
				beaconGpsRef=new GpsRef();
				Deserializer des=new Deserializer(getMapDirFile("/"+BEACON_REF_ROUTE_MAP_DIR_NAME+"/"+"GPSRefBt.dat"));
				if (beaconGpsRef.deserialize(des)==false){
					beaconGpsRef=null;
				}
				des.close();
			}catch(Exception err){
				beaconGpsRef=null;
			}
		}
		return beaconGpsRef;
	}
	
	/**
	 * Points every loader at locationID. Clearing wifiGpsRef and beaconGpsRef makes the next
	 * getWifiGpsRef / getBeaconGpsRef read the new location's file.
	 */
	public synchronized void switchToLocation(int locationID){
		// Set first because the lazy GpsRef reads build their path from activeLocationID through
		// getMapDirFile, while the loaders below get the id as an argument instead.
		this.activeLocationID=locationID;
		
		//wifi
		wifiGpsRef=null;
		// Each loader is built once and reused on later switches; only loadMap runs again.
		if (wifiRefRouteMapLoader==null){
			wifiRefRouteMapLoader=new Wifi_RefRouteMapLoader(WIFI_REF_ROUTE_MAP_DIR_NAME);
		}
		if (apQuality1TableLoader==null){
			apQuality1TableLoader=new Wifi_ApQuality1TableLoader(WIFI_REF_ROUTE_MAP_DIR_NAME);
		}
		if (apExcludeTableLoader==null){
			apExcludeTableLoader=new Wifi_ApExludeTableLoader(WIFI_REF_ROUTE_MAP_DIR_NAME);
		}
		//beacon
		if (beaconRefRouteMapLoader==null){
			beaconRefRouteMapLoader=new Beacon_RefRouteMapLoader(BEACON_REF_ROUTE_MAP_DIR_NAME);
		}
		if (beaconQuality1TableLoader==null){
			beaconQuality1TableLoader=new Beacon_Quality1TableLoader(BEACON_REF_ROUTE_MAP_DIR_NAME);
		}
		
		wifiRefRouteMapLoader.loadMap(locationID);
		apQuality1TableLoader.loadMap(locationID);
		apExcludeTableLoader.loadMap(locationID);
		beaconRefRouteMapLoader.loadMap(locationID);
		beaconQuality1TableLoader.loadMap(locationID);
		
		beaconGpsRef=null;
	}
	
	
	/**
	 * Resolves a name under the active location's folder: with activeLocationID 3 and
	 * "/WifiRefMap/GPSRef.dat" it yields <root>/Location_3/WifiRefMap/GPSRef.dat, where <root>
	 * comes from FileDirs.
	 */
	public File getMapDirFile(String mapDirName){
		Integer iLoc=new Integer(activeLocationID);

		String locString="Location_"+iLoc.toString();
		
		File locDir=new File(FileDirs.getInstance().getRootDir(),locString);
		return new File(locDir,mapDirName);
	}

	
	
}
