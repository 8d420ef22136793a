/*
 * Holds the latest magnetic field reading from one of two sources. The sources are the device
 * sensor, through Magnetic_Scanner, and simulated walk items passed to putServerScan. Each setter
 * drops its input unless its source is the active one. Switching source resets the stored reading
 * and the counter and starts or stops the sensor. Callers then read the strength, the availability
 * or an XML fragment of the latest reading.
 */
package com.calterix.android.locator.magnetic;

import com.calterix.android.locator.walksimu.Magnetic_WalkItem;

import java.util.Date;

public class Magnetic_ActScanResultProvider {
  
  public final static int SCAN_SOURCE_SENSOR = 1;
  public final static int SCAN_SOURCE_SIMULATION = 2;
  
  private Magnetic_ScanResult actScan;
  /**
   * Counts the readings accepted since the last reset.
   */
  private int tactID = 0;
  
  private void reset(){
    tactID = 0;
    actScan = null;
  }
  
  private static Magnetic_ActScanResultProvider instance;
  
  public static Magnetic_ActScanResultProvider getInstance(){
    if(instance == null)
      instance = new Magnetic_ActScanResultProvider();
    return instance;
  }
  
  private int activeScanSource = SCAN_SOURCE_SENSOR;
  /**
   * The scanner is created in a field initializer, before the constructor body runs, and it gets
   * this provider as the target for its callbacks. Nothing registers a sensor until
   * startMagneticScan is called.
   */
  private final Magnetic_Scanner theMagneticScanner = new Magnetic_Scanner(this);
  private Magnetic_ActScanResultProvider(){
    reset();
    activeScanSource = SCAN_SOURCE_SENSOR;
  }
  public void startMagneticScan(){
    theMagneticScanner.startMagneticScan();
  }
  
  public void stopMagneticScan(){
    theMagneticScanner.stopMagneticScan();
  }
  public synchronized int getActiveScanSource() {
    return activeScanSource;
  }

  
  public synchronized void setRealScan(float absFieldStrengthInMicroTesla) {
    if(activeScanSource != SCAN_SOURCE_SENSOR)
      return;
    Date d = new Date();
    long timeStamp = d.getTime();
    tactID++;
    actScan = new Magnetic_ScanResult(absFieldStrengthInMicroTesla, timeStamp, tactID, Magnetic_ScanResult.SRC_REAL_SCAN);  
  }
  public synchronized void putServerScan(Magnetic_WalkItem walkItem) {
    if(activeScanSource != SCAN_SOURCE_SIMULATION)
      return;
    Date d = new Date();
    long timeStamp = d.getTime();
    tactID++;
    actScan = new Magnetic_ScanResult(walkItem.getMagneticValue(), timeStamp, tactID, Magnetic_ScanResult.SRC_SERVER_SCAN);  
  }
  

  /**
   * The reset clears any reading from the other source, so no reading from the old source is
   * returned after the switch.
   */
  public synchronized void switchToSensorScan(){
    reset();
    activeScanSource = SCAN_SOURCE_SENSOR;
    theMagneticScanner.startMagneticScan();
  }
  
  public synchronized void switchToServerScan(){
    reset();
    activeScanSource = SCAN_SOURCE_SIMULATION;
    theMagneticScanner.stopMagneticScan();
  }
  
  
  
  /**
   * Returns 0 when no reading has been accepted since the last reset.
   */
  public synchronized float getMagneticFieldStrength(){
    if (actScan != null){
      return actScan.getAbsFieldStrengthInMicroTesla();
    }
    else
    return 0;
  }
  
  
  
  
  
  /**
   * In simulation mode this always reports true. In sensor mode it reflects whether the scanner
   * currently holds a registered sensor.
   */
  public synchronized boolean isMagneticFieldAvailable(){
    if (activeScanSource == SCAN_SOURCE_SENSOR)
      return theMagneticScanner.isMagneticFieldAvailable();
    else
      return true;
  }
  
  /**
   * Returns an empty string when there is no current reading.
   */
  public synchronized String creatXml(){
    if (actScan != null){
      return actScan.createXML();
    }     
    else
    return "";
  }
}
