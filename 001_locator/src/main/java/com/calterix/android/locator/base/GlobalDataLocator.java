/*
 * Holds process-wide locator state in one lazily created instance: debug flag, device type and
 * name, root directory, debug position, database helper, active location ID and scan interval.
 * getInstance creates the instance on first use without any lock, and hasInstance reports whether
 * that has happened yet. The database helper stays null until createLocationDatabase runs, so
 * getDB returns null before then. Per-location files are resolved under the root directory using
 * the active location ID.
 */
package com.calterix.android.locator.base;

import android.content.Context;

import com.calterix.android.locator.math.Pos3D;

import java.io.File;

public class GlobalDataLocator {

  private static GlobalDataLocator instance; 
  
  
  private boolean isDebug = false;
  public boolean isDebug() {
    return isDebug;
  }

  public void setDebug(boolean debug) {
    isDebug = debug;
  }
  
  
  private String deviceType ="";
  public String getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(String value) {
    deviceType = value;
  }

  
  private String deviceName ="";
  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String value) {
    deviceName = value;
  }
  
  
  
  
  public static boolean hasInstance() {
    if (instance == null) {
      return false;
    } else {
      return true;
    }
  }
  
  
  
  public void resetInstance() {
    
  }
  
  
  
  
  private DatabaseHelper dataBaseHelper; 
  
  
  
  public  static GlobalDataLocator getInstance() {
    if (instance == null) {
      instance = new GlobalDataLocator();
    }
    return instance;  
  }
  
  
  private File rootDir;
  
  private GlobalDataLocator() {
    
  }
  
  public void setRootDir(File rootDir) {
    this.rootDir = rootDir;
  }
  
  
  public File getRootDir() {
    return rootDir;
  }
  
  
  private Pos3D debugPos = null;
  public Pos3D getDebugPos() {
    return debugPos;
  }
  
  
  public void setDebugPos(Pos3D value) {
    debugPos = value;
  }
  

  
  public  void createLocationDatabase(Context context) {
    dataBaseHelper = new DatabaseHelper(context);
  }
  
  
  public DatabaseHelper getDB() {
    return dataBaseHelper; 
  }

  
  private boolean updateTestDone = false;
  public boolean isUpdateTestDone() {
    return updateTestDone;
  }
  public void setUpdateTestDone(boolean updateTestDone) {
    this.updateTestDone = updateTestDone;
  }
  
  
  
  /**
   * -1 means no location is active; genLocationFileName still uses it and then names a Location_-1
   * folder.
   */
  private int activeLocationID = -1;
  public int getActiveLocationID() {
    return activeLocationID;
  }
  public void setActiveLocationID(int activeLocationID) {
    this.activeLocationID = activeLocationID;
  }
  
  

  public void load() {
    
  }
  
  
  /**
   * Example: with activeLocationID 7 and relPath "map.xml" this returns
   * rootDir/Location_7/map.xml. If rootDir was never set, the File is built from the relative path
   * alone.
   */
  public File genLocationFileName(String relPath) {
    String locationPath = "Location_" + Integer.valueOf(activeLocationID).toString() +"/" + relPath;
    return new File(rootDir, locationPath);
  }
  
  
  
  /**
   * -1 marks that no scan interval is present yet.
   */
  private int scanIntervalInMsec = -1;
  
  public int getScanIntervalInMsec() {
    return scanIntervalInMsec;
  }
  
  
  public void setScanIntervalInMsec(int val) {
    scanIntervalInMsec = val;
  }
  
  
  
  
}
