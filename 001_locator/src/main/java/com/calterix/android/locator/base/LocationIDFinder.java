/*
 * Runs a background loop that resolves a location ID from the latest WiFi or beacon scan and asks
 * LocationServiceManager to switch when the ID differs from the active one. Each lookup prefers a
 * fresh WiFi scan and falls back to beacons when WiFi gives no ID above 0. One lookup asks the
 * database held by GlobalDataLocator, the other asks Bundle_WifiServices, and a server ID wins
 * over a database ID. The singleton is created lazily without a lock, and each call to start
 * creates a new thread.
 */
package com.calterix.android.locator.base;

import com.calterix.android.locator.beacon.Beacon_ActScanResultProvider;
import com.calterix.android.locator.beacon.Beacon_ScanResult;
import com.calterix.android.locator.bundle.Bundle_WifiServices;
import com.calterix.android.locator.wifi.Wifi_ActScanResultProvider;
import com.calterix.android.locator.wifi.Wifi_ScanResult;

import java.util.Date;

class LocationIDFinder implements Runnable {

  // max. scan age to check by location finder
  private static final int SCAN_VALID_TIMEOUT_IN_SEC = 300;
  
  // if <>0 test override function. 
  private int locationOverride = 0;  
  
  private Thread thread; 
  
  /**
   * Set by stop and reset to false by run once the loop has ended.
   */
  private boolean stopFlag=false;
  
  
  private static LocationIDFinder instance;
  
  private Wifi_ActScanResultProvider actWifiScanResultProvider  = Wifi_ActScanResultProvider.getInstance();
  private Beacon_ActScanResultProvider actBleScanResultProvider = Beacon_ActScanResultProvider.getInstance();
  
  
  public static LocationIDFinder getInstance() {
    if (instance == null) {
      instance = new LocationIDFinder();
    }
    return instance;
  }
  
  
  
  
  private LocationIDFinder() {
    
  }
  
  
  public void start() {
    thread = new Thread(this);
    if (GlobalDataLocator.getInstance().isDebug() == true) {
      thread.setName("LocationIDFinder");
    }
    thread.start(); 
  }
  
  
  
  public void stop() {
    stopFlag=true;
  }
  
  
  
  
  /**
   * Returns the nonzero locationOverride as is. Otherwise returns -1 when neither scan is fresh,
   * or else the value of the last lookup made.
   */
  private int testLocationIdByDatabase() {
    if (locationOverride != 0) return locationOverride;
    
    int result = -1;
    
    Wifi_ScanResult wsr = null;
    if (actWifiScanResultProvider != null) {
      wsr = actWifiScanResultProvider.getActScanResult();
    }
    
    Beacon_ScanResult bsr = null;
    if (actBleScanResultProvider != null) {
      bsr = actBleScanResultProvider.getActScanResult();
    }
      
    if (wsr != null) {
      long timeNowInSec = (new Date()).getTime()/1000;
      // A scan is fresh while its timestamp plus 300 s is after now, both in whole seconds.
      // Example: a scan stamped 1000 s is used at 1299 s but not at 1300 s.
      long timeoutScanInSec = wsr.timeStamp/1000 + SCAN_VALID_TIMEOUT_IN_SEC;
      
      if (timeoutScanInSec > timeNowInSec) {
        MacAddress[] macAdrs = wsr.getScan().getUsedMacAdr();
        result = GlobalDataLocator.getInstance().getDB().findLocation(macAdrs);
        // OK here we have a WIFI top position
      } 
    } 

    
    
    // test beacon
    if (result < 1) {  // only if wifi failed to get a location
      // A beacon result replaces a WiFi result of 0 or -1, including when the WiFi scan was stale
      // or missing.
      if (bsr != null) {
        long timeNowInSec = (new Date()).getTime()/1000;
        long timeoutScanInSec = bsr.timeStamp/1000 + SCAN_VALID_TIMEOUT_IN_SEC;
        
        if (timeoutScanInSec > timeNowInSec) {
          MacAddress[] macAdrs = bsr.getScan().getUsedMacAdr();
          result = GlobalDataLocator.getInstance().getDB().findLocation(macAdrs);
          // OK here we have a top position
        }
      }
    }
    
    return result;
  }
  
  
  
  
  
  /**
   * Uses the same freshness and fallback rules as testLocationIdByDatabase, but each lookup goes
   * through a new Bundle_WifiServices with a new GOinError.
   */
  private int testLocationByServer() {
    if (locationOverride != 0) return locationOverride;
    
    
    int result = -1;
    Bundle_WifiServices service = new Bundle_WifiServices();
    
    
    Wifi_ScanResult wsr = null;
    if (actWifiScanResultProvider != null) {
      wsr = actWifiScanResultProvider.getActScanResult();
    }
    
    Beacon_ScanResult bsr = null;
    if (actBleScanResultProvider != null) {
      bsr = actBleScanResultProvider.getActScanResult();
    }
      
    if (wsr != null) {
      long timeNowInSec = (new Date()).getTime()/1000;
      long timeoutScanInSec = wsr.timeStamp/1000 + SCAN_VALID_TIMEOUT_IN_SEC;
      
      if (timeoutScanInSec > timeNowInSec) {
        MacAddress[] macAdrs = wsr.getScan().getUsedMacAdr();
        GOinError gie = new GOinError();
        result =  service.getLocationID(macAdrs, gie);
        // OK here we have a WIFI top position
      } 
    } 

    
    
    // test beacon
    if (result < 1) {  // only if wifi failed to get a location
      if (bsr != null) {
        long timeNowInSec = (new Date()).getTime()/1000;
        long timeoutScanInSec = bsr.timeStamp/1000 + SCAN_VALID_TIMEOUT_IN_SEC;
        
        if (timeoutScanInSec > timeNowInSec) {
          MacAddress[] macAdrs = bsr.getScan().getUsedMacAdr();
          GOinError gie = new GOinError();
          result = service.getLocationID(macAdrs, gie);
          // OK here we have a top position
        }
      }
    }
    
    return result;
  }
  
  
  
  
  
  @Override
  public void run() {
    
    LocationServiceManager theLocationServiceManager = LocationServiceManager.getInstance();
    
    while (stopFlag == false) {
      try {
        // The sleep comes before the first lookup, so the first switch can happen no sooner than
        // about five seconds after start. An exception during the sleep is swallowed and the pass
        // continues.
        Thread.sleep(5000);
      } catch (Exception ex) {
        
      }
      
      

      // the server result takes precedence over the database result
      int resultDB = testLocationIdByDatabase();
      // Both lookups run on every pass, even when the server result ends up being used.
      int resultServer = testLocationByServer();
      int activeLocationId = theLocationServiceManager.getActiveLocationID();
      
      
      // Example: with active 3, server 5 and database 4, the switch goes to 5. With server -1 and
      // database 4, it goes to 4. Results equal to the active ID leave it unchanged.
      if ((resultServer > 0) && (resultServer != activeLocationId)) {
        // server location finder has a different result as the active id. 
        // do not try to go back to last Location
        theLocationServiceManager.switchToLocation(resultServer);
        // Skips the database branch for this pass and goes back to the sleep.
        continue;
      }
      
      
      
      if ((resultDB > 0) && (resultDB != activeLocationId)) {
        theLocationServiceManager.switchToLocation(resultDB);
        continue;
      }
      
      
    }
    
    
    theLocationServiceManager = null;
    // Clearing the flag lets the same instance be started again after stop.
    stopFlag=false;
  }

}
