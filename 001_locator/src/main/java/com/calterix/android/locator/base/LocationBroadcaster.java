/*
 * Sends one prebuilt intent through the application context. Calling stopRun or interrupting the
 * thread ends the loop after the current sleep. The refresh flag is shared with other threads
 * through synchronized accessors. The loop flag is volatile, so the running thread sees stopRun.
 */
package com.calterix.android.locator.base;

import android.content.Context;
import android.content.Intent;

import com.calterix.android.locator.wifi.Wifi_ActScanResultProvider;
import com.calterix.android.locator.world.World_PositionProvider;

/**
 * Polls the position provider once a second and sends one broadcast per change of the tact ID, not
 * one per position, and one more when the refresh flag is set (message 13).
 */
class LocationBroadcaster extends Thread {

  private volatile boolean doRun = true;
  
  private Context appContext;
  
  /**
   * Starts at -1, so the first pass broadcasts unless the provider also reports -1.
   */
  private int oldTactIDPos = -1;
  
  Intent intentNewPosition;

  World_PositionProvider theLocPositionProvider;
  
  
  boolean oldIsScanAlive = false;

  
  // Wifi scann tests
  boolean oldIsWifiEnabled = false;
  Wifi_ActScanResultProvider theWifiActScanResultProvider;

  
  
  private boolean needRefresh;
  public synchronized void setRefreshFlag() {
    needRefresh = true;
  }
  /**
   * Tests and clears the flag in one synchronized step, so a request set between the test and the
   * clear is not lost.
   */
  synchronized boolean getRefreshFlagAndReset() {
    if (needRefresh == false) {
      return false;
    } else {
      needRefresh = false;
      return true;
    }
  }
  
  
  public LocationBroadcaster(Context context) {
    if (GlobalDataLocator.getInstance().isDebug() == true) {
      super.setName("LocationBroadcast");
    }
    // Keeps the application-wide context for the long-running thread instead of the given one.
    appContext = context.getApplicationContext();
    intentNewPosition = new Intent();
    intentNewPosition.setAction("goinside.android.locator.LOCATION_RESULTS_AVAILABLE_ACTION");
    theLocPositionProvider = World_PositionProvider.getInstance();
    theWifiActScanResultProvider = Wifi_ActScanResultProvider.getInstance();
    oldIsScanAlive = theWifiActScanResultProvider.isAlive();
  }
  
  
  
  
  @Override
  public void run()  {
    doRun = true;
    while(doRun) {
      int newTactIDPos = theLocPositionProvider.getTactID();
      // The refresh flag is read first, so it is cleared even when the tact ID also changed; both
      // cases together give a single broadcast.
      if (getRefreshFlagAndReset() || newTactIDPos != oldTactIDPos) {
        oldTactIDPos = newTactIDPos;
        appContext.sendBroadcast(intentNewPosition);
      }
      
      try {
        sleep(1000);
      } catch (InterruptedException e) {
        // An interrupt ends the loop instead of being ignored.
        doRun = false;
      }
    }
  }
  
  
  public void stopRun() {
    doRun = false;
  }
  
}
