package com.calterix.android.locator.orientation;

import com.calterix.android.locator.walksimu.Orientation_WalkItem;

import java.util.Date;

/**
 * Holds the latest heading from one source at a time. Readings from the inactive source
 * are dropped, and tactID counts accepted readings since the last reset.
 */
public class Orientation_ActScanResultProvider {
  
  public final static int SCAN_SOURCE_SENSOR = 1;
  public final static int SCAN_SOURCE_SIMULATION = 2;
  
  private Orientation_ScanResult actScan;
  private int tactID = 0;
  
  private void reset(){
    tactID = 0;
    actScan = null;
  }
  
  private static Orientation_ActScanResultProvider instance;
  
  public static synchronized Orientation_ActScanResultProvider getInstance(){
    if(instance == null)
      instance = new Orientation_ActScanResultProvider();
    return instance;
  }
  
  private int activeScanSource = SCAN_SOURCE_SENSOR;
  private final Orientation_Scanner theOrientationScanner = new Orientation_Scanner(this);
  private Orientation_ActScanResultProvider(){
    reset();
  }
  public void startOrientationScan(){
    theOrientationScanner.startOrientationScan();
  }
  
  public void stopOrientationScan(){
    theOrientationScanner.stopOrientationScan();
  }
  public synchronized int getActiveScanSource() {
    return activeScanSource;
  }

  public synchronized void setRealScan(float orientationInDegree) {
    // Sensor readings are ignored while simulation is active.
    if(activeScanSource != SCAN_SOURCE_SENSOR)
      return;
    tactID++;
    actScan = new Orientation_ScanResult(orientationInDegree, new Date().getTime(), tactID, Orientation_ScanResult.SRC_REAL_SCAN);  
  }
  public synchronized void putServerScan(Orientation_WalkItem walkItem) {
    // Simulated values are accepted only in simulation mode.
    if(activeScanSource != SCAN_SOURCE_SIMULATION)
      return;
    tactID++;
    actScan = new Orientation_ScanResult(walkItem.getOrientationValue(), new Date().getTime(), tactID, Orientation_ScanResult.SRC_SERVER_SCAN);  
  }

  public synchronized void switchToSensorScan(){
    reset();
    activeScanSource = SCAN_SOURCE_SENSOR;
    theOrientationScanner.startOrientationScan();
  }
  
  public synchronized void switchToServerScan(){
    reset();
    activeScanSource = SCAN_SOURCE_SIMULATION;
    theOrientationScanner.stopOrientationScan();
  }
  
  /**
   * The heading in degrees, 0 = north, clockwise; 0 when nothing has arrived since the last reset.
   */
  public synchronized double getOrientation(){
    if (actScan != null)
      return actScan.orientationInDegree;
    return 0;
  }
  
  /**
   * In simulation the heading always counts as available. Otherwise it depends on whether a sensor
   * was registered.
   */
  public synchronized boolean isOrientationAvailable(){
    if (activeScanSource == SCAN_SOURCE_SENSOR)
      return theOrientationScanner.isOrientationAvailable();
    return true;
  }
  
  /**
   * Returns an empty string when there is no reading.
   */
  public synchronized String creatXml(){
    if (actScan != null)
      return actScan.createXML();
    return "";
  }
}
