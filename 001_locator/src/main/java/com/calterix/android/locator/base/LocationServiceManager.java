package com.calterix.android.locator.base;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.calterix.android.locator.beacon.Beacon_ActScanResultProvider;
import com.calterix.android.locator.beacon.Beacon_PositionCalcThread;
import com.calterix.android.locator.beacon.Beacon_PositionProvider;
import com.calterix.android.locator.bundle.Bundle_Updater;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.gps.Gps_ActScanResultProvider;
import com.calterix.android.locator.gps.Gps_PositionCalcThread;
import com.calterix.android.locator.interfaces.IGOinEventHandler;
import com.calterix.android.locator.magnetic.Magnetic_ActScanResultProvider;
import com.calterix.android.locator.orientation.Orientation_ActScanResultProvider;
import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;
import com.calterix.android.locator.walksimu.SimuWalk;
import com.calterix.android.locator.webservices.WebServiceRegionServices;
import com.calterix.android.locator.wifi.Wifi_ActScanResultProvider;
import com.calterix.android.locator.wifi.Wifi_PositionCalcThread;
import com.calterix.android.locator.wifi.Wifi_PositionProvider;
import com.calterix.android.locator.world.World_Position;
import com.calterix.android.locator.world.World_PositionCalcThread;
import com.calterix.android.locator.world.World_PositionProvider;

import java.io.File;

/**
 * Singleton that starts, stops and switches all scan providers and calculation threads. It reloads
 * bundle data when a bundle updater reports through notify.
 */
public class LocationServiceManager implements IGOinEventHandler {

  /**
   * Seconds. isMoving is true below this value: 19 s passive counts as moving, 20 s does not.
   */
  static final int MOVE_TIMEOUT=20;

  private int apiLevel = 0;

  private static LocationServiceManager instance = null;

  public static synchronized LocationServiceManager getInstance() {
    if (instance == null) {
      instance = new LocationServiceManager();
    }
    return instance;
  }
  
  /**
   * Constructor. 
   */
  private LocationServiceManager() {

    // Runs inside getInstance, before any setter can be called. The scan-interval request made at
    // the end therefore always uses the initial empty apiKey.
    globData = GlobalDataLocator.getInstance();

    apiLevel = Build.VERSION.SDK_INT;
    
    
    theWorldPositionProvider = World_PositionProvider.getInstance();
    theWifiActScanResultProvider = Wifi_ActScanResultProvider.getInstance();
    theLocationServiceBundleDataProvider = LocationServiceBundleDataProvider.getInstance();
    thePressureActScanResultProvider = Pressure_ActScanResultProvider.getInstance();
    
    theGpsActScanResultProvider = Gps_ActScanResultProvider.getInstance();
    
    theOrientationActScanResultProvider = Orientation_ActScanResultProvider.getInstance();
    
    // Below API 18 the beacon provider stays null, and every beacon call in this class checks for
    // that.
    if (apiLevel >= 18) {
      // create the beacon provider only if API version is high enough
      theBeaconActScanResultProvider = Beacon_ActScanResultProvider.getInstance();
    }
    
    
    theSensorWatchMove = new Sensor_WatchMove();

    Wifi_ActScanResultProvider.getInstance();
    
    startWebServiceGetBLEScanInterval();
  }
  
  
  
  
  private boolean ignoreScreenOff;  
  public boolean getIgnoreScreenOff() {
    return ignoreScreenOff;
  }
  
  public void setIgnoreScreenOff(boolean value) {
    this.ignoreScreenOff = value;
  }
  
  
  
  private boolean ignoreWIFI=false;

  public boolean getIgnoreWIFI() {
    return ignoreWIFI;
  }

  public void setIgnoreWIFI(boolean value) {
    this.ignoreWIFI=value;
  }

  
  
  private boolean useBLE=false;  

    public boolean getUseBLE() {
    return useBLE;
  }
  
  
  public void setUseBLE(boolean value) {
    this.useBLE = value;
  }
  
  
  
  private boolean ignoreGPS;  
  public boolean getIgnoreGPS() {
    return ignoreGPS;
  }

  public void setIgnoreGPS(boolean value) {
    this.ignoreGPS = value;
  }
  
  
  
  private String apiKey="";
  private GlobalDataLocator globData;
  private final World_PositionProvider    theWorldPositionProvider;
  private final Wifi_ActScanResultProvider theWifiActScanResultProvider;
  private final Pressure_ActScanResultProvider thePressureActScanResultProvider;
  private final LocationServiceBundleDataProvider theLocationServiceBundleDataProvider;
  private final Gps_ActScanResultProvider theGpsActScanResultProvider;
  private final Orientation_ActScanResultProvider theOrientationActScanResultProvider;
  private final Sensor_WatchMove theSensorWatchMove;
  private LocationBroadcaster theLocationBroadcaster;
  
  
  public String getApiKey() {
    return apiKey;
  }
  
  public void setApiKey(String value) {
    apiKey = value;
  }
  
  
  
  /**
   * Marks the interval as unknown (-1) first, so readers see -1 until the web service stores a
   * value.
   */
  private void startWebServiceGetBLEScanInterval() {
    // global data speicher initialisieren
    // request web service in background
    // means for init re-request the scan interval if no scan interval is present.
    GlobalDataLocator.getInstance().setScanIntervalInMsec(-1);
    
    WebServiceRegionServices webService = new WebServiceRegionServices();
    if (webService != null) {
      webService.getScanInterval(apiKey);
    }
  }
  
  
  
  private Beacon_ActScanResultProvider theBeaconActScanResultProvider = null;

  private boolean walkSimulationActive=false;


  private File rootDir;



  private GOinEvent resultEvent;


  private boolean initDone = false;


  /**
   * Set the root directory for the up- / download files. 
   * @param value location of the root directory. 
   */
  public void setRootDir(File value) {
    rootDir = value;
  }


  /**
   * Every event from a bundle updater, whatever its tag, reloads bundle data for the current
   * active location and restarts the WiFi and beacon positions, so that the location's first
   * position is not smoothed from the previous location's. Events from other senders are ignored.
   */
  @Override
  public void notify(Object sender, Object tag) {
    if (sender instanceof Bundle_Updater) {
      if (tag instanceof String) {
        String code = (String) tag;
        if (code.equalsIgnoreCase("done")) {
          theLocationServiceBundleDataProvider.switchToLocation(globData.getActiveLocationID());
        } else {
          theLocationServiceBundleDataProvider.switchToLocation(globData.getActiveLocationID());
        }
      } else {
        theLocationServiceBundleDataProvider.switchToLocation(globData.getActiveLocationID());
      }
      Wifi_PositionProvider.getInstance().restart();
      Beacon_PositionProvider.getInstance().restart();
    } 
      
  }



  /**
   * start the internal walk server.<br>
   * Deactivates all real sensors. The internal walk ist used for WIFI emulation. 
   * @return true if the walk server started successfully 
   */
  public synchronized boolean startWalkSimulation() {
    // Idempotent: a repeated call returns true without touching the providers.
    if (walkSimulationActive == true) return true;
    walkSimulationActive = true;
    
    // Data sources are switched to simulation or server input before the real WiFi and beacon
    // scans are stopped.
    theWifiActScanResultProvider.switchToSimulation();
    thePressureActScanResultProvider.switchToServerScan();
    theGpsActScanResultProvider.switchToServerScan();
    theOrientationActScanResultProvider.switchToServerScan();
    Magnetic_ActScanResultProvider.getInstance().switchToServerScan();
    
    
    AppContextHolder ach = AppContextHolder.getInstance();
    
    theWifiActScanResultProvider.stopWifiScan(ach.getAppContext());
    
    if (theBeaconActScanResultProvider != null) {
      theBeaconActScanResultProvider.switchToSimulation();
      theBeaconActScanResultProvider.stopBeaconScan();
    }

    
    return true;
  }


  
  /**
   * stop the internal walk server.<br>
   * activates all real sensors. The internal walk ist used for WIFI emulation. 
   * @return always true
   */
  public synchronized boolean stopServerWalk() {
    
    // Only undoes an active simulation. Otherwise nothing changes, and true is still returned.
    if (walkSimulationActive == true) {
      theWifiActScanResultProvider.switchToRealScan();

      thePressureActScanResultProvider.switchToSensorScan();
      theOrientationActScanResultProvider.switchToSensorScan();
      theGpsActScanResultProvider.switchToGpsSignalScan();
      Magnetic_ActScanResultProvider.getInstance().switchToSensorScan();

      walkSimulationActive = false;
      
      AppContextHolder ach = AppContextHolder.getInstance();
      if (ignoreWIFI == false) {
        theWifiActScanResultProvider.startWifiScan(ach.getAppContext());
      }
      
      if ((theBeaconActScanResultProvider != null) && (useBLE == true)) {
        theBeaconActScanResultProvider.switchToRealScan();
        theBeaconActScanResultProvider.startBeaconScan();
      }

    }
    return true;
  }
  
  
  
  /**
   * return the ID of the current location.<br>
   * A location is plenty of accessible 3D position. Normally a location is a building. 
   * @return the active location id.<br>
   * <ul>
   * <li><b>-1</b> - not active</li>
   * <li><b>> 0</b> - active locatioin ID. </li>
   * </ul> 
   */
  public synchronized int getActiveLocationID() {
    return globData.getActiveLocationID();
  }
  
  
  /** 
   * return last calculated user sposition. Thhis method is an easy way to get the position. <br>
   * !!! as this is an easy method only a pointer to real values may be returned. The 
   * values may change in near the future. 
   * !!!
   * @return the user position object this object ist be created once an reused !!!
   **/
  public World_Position getPosition() {
    return theWorldPositionProvider.getPosition();
  }
  
  
  
  
  
  /**
   * Create a walker xml dump for later replay mode. 
   **/
  public String createVirtualWalkFromRecorder() {
    SimuWalk wifiWalk     =   theWifiActScanResultProvider.createVirtualWifiWalkFromRecorder();
    SimuWalk pressureWalk =   thePressureActScanResultProvider.createVirtualPressureWalkFromRecorder();
    
    SimuWalk gpsWalk     = theGpsActScanResultProvider.createVirtualGpsWalkFromRecorder();
    
    // Merged pairwise, WiFi with pressure first and then with GPS. Orientation and beacon
    // recordings are not part of the dump.
    SimuWalk help       = SimuWalk.merge(wifiWalk, pressureWalk);
    SimuWalk result     = SimuWalk.merge(help, gpsWalk);
    
    
    return result.toXML();
  }
  
  
  
  /**
   * switch the location 
   * @param activeLocationID
   */
  public synchronized void switchToLocation(int activeLocationID) {
    
    // Same ID is a no-op, so bundles load only on a real change. The new ID is stored before the
    // asynchronous download starts, so readers see it while bundles are still loading.
    if (globData.getActiveLocationID() == activeLocationID) return;
    globData.setActiveLocationID(activeLocationID);
   
    loadBundles(activeLocationID);
 }
  
  
  
  
  
  /**
   * triggers the wifi and gps scan watchdogs if the screen is on or screen off is ignored.
   **/
  
  public synchronized void triggerWifi(int duration) {
    // Does nothing until init has stored the application context in AppContextHolder.
    Context c = AppContextHolder.getInstance().getAppContext();
    
    if (c != null) {
    
      PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        // With ignoreScreenOff set, the watchdogs are triggered even while the screen is off.
        boolean isScreenOn = pm.isScreenOn() ||  ignoreScreenOff ;
        if (isScreenOn == true) {  
          theWifiActScanResultProvider.triggerScanWatchdog(duration);
          theGpsActScanResultProvider.triggerScanWatchDog(duration);
        }
      }
    }
  }
  
  
  
  
  
  /**
   * Start the location service. The following process are started depending on the selected options.
   * <ul>
   * <li>THe WIFI scan watchdog</li>
   * <li>The BLE scan watchdog</li>
   * <li>The calculation watchdog</li>
   * </ul>
   **/
  
  public synchronized void init(Context context) {
    
    // Repeated calls do nothing until exit has reset initDone.
    if (initDone == true) return;

    
    // exit drops the broadcaster, so each init after an exit builds a fresh thread. A Thread
    // object can be started only once.
    if (theLocationBroadcaster == null) {
      theLocationBroadcaster = new LocationBroadcaster(context);
    }
    
    
    AppContextHolder ach = AppContextHolder.getInstance();
    // Stored before any provider starts; triggerWifi and the walk simulation read this context
    // later.
    ach.init(context.getApplicationContext());
    
    if (ignoreWIFI == false) {
      theWifiActScanResultProvider.startWifiScan(context);
      theWifiActScanResultProvider.switchToRealScan();
    }
    
    
    // start the BLE scan if BLE scan is active and the beacon provider exists (API >= 18)
    if ((theBeaconActScanResultProvider != null) && (useBLE == true)) {
      theBeaconActScanResultProvider.startBeaconScan();
    }
    
    
    
    thePressureActScanResultProvider.startPressureScan();
    thePressureActScanResultProvider.switchToSensorScan();
    
    if (ignoreGPS == false) {
      theGpsActScanResultProvider.startGpsScan();
      theGpsActScanResultProvider.switchToGpsSignalScan();
    }
    
    theOrientationActScanResultProvider.startOrientationScan();
    theOrientationActScanResultProvider.switchToSensorScan();

    Magnetic_ActScanResultProvider.getInstance().startMagneticScan();

    // Start the position calculation. The position calculation should start first
    World_PositionCalcThread.getInstance().start();
    // Start the wifi calculation
    
    if (ignoreWIFI == false) {
      Wifi_PositionCalcThread.getInstance().start();
    }
    
    if (ignoreGPS == false) {
      Gps_PositionCalcThread.getInstance().start();
    }
    
    
    // Start the Beacon calculation
    if ((useBLE == true) && 
        (apiLevel >= 18)) {
      Beacon_PositionCalcThread.getInstance().start();
    }
    
    //The locationIDFinder should start last.
    LocationIDFinder.getInstance().start();
    
    theSensorWatchMove.start();
    
    theLocationBroadcaster.start();
    
    initDone = true;
  }



  /**
   * Stop the location service.
   * @param context the application context.
   **/
  public synchronized void exit(Context context) {
    if (initDone == false) return;

    
    if (theWifiActScanResultProvider != null) {
      theWifiActScanResultProvider.stopWifiScan(context);
    }

    // The locationIDFinder should Stop first.
    LocationIDFinder.getInstance().stop();
    // Stop the position calculation. The position calculation should stop last
    World_PositionCalcThread.getInstance().stop();
    // Stop the wifi calculation
    
    if (ignoreWIFI == false) {
      Wifi_PositionCalcThread.getInstance().stop();
    }

    if (ignoreGPS == false) {
      Gps_PositionCalcThread.getInstance().stop();
    }
    
    if (useBLE == true) {
      Beacon_PositionCalcThread.getInstance().stop();
    }

    // init starts a new BLE scan timer, so this one ends here
    if (theBeaconActScanResultProvider != null) {
      theBeaconActScanResultProvider.stopBeaconScan();
    }

    // The watchdog restarts the GPS scan while its count lasts, so the count ends here too.
    theGpsActScanResultProvider.triggerScanWatchDog(0);
    theGpsActScanResultProvider.stopGpsScan();
    
    thePressureActScanResultProvider.stopPressureScan();
    
    theOrientationActScanResultProvider.stopOrientationScan();
    
    Magnetic_ActScanResultProvider.getInstance().stopMagneticScan();
    
    
    theSensorWatchMove.stop();
    
    
    // stopRun only sets a flag. The old thread ends after its current sleep, while a new init
    // already creates a new one.
    if (theLocationBroadcaster != null) {
      theLocationBroadcaster.stopRun();
      theLocationBroadcaster = null;
    }
    
    initDone = false;
  }

  
  
  
  



  /**
   * Requests the WifiRefMap and BeaconRefMap bundles for the location into rootDir asynchronously;
   * completion arrives through notify. rootDir must be set with setRootDir before the first
   * switch.
   */
  private void loadBundles(int locationID) {
    if (resultEvent == null) {
      resultEvent = new GOinEvent();
    }
    resultEvent.register(this);
    
    Bundle_Updater bundleUpdater = 
        new Bundle_Updater(resultEvent, rootDir);
    bundleUpdater.add("WifiRefMap",   1, locationID);
    bundleUpdater.add("BeaconRefMap", 1, locationID);
    bundleUpdater.startAsync();
  }



  public synchronized void setBroadcasterRefreshFlag() {
    if (theLocationBroadcaster != null) {
      theLocationBroadcaster.setRefreshFlag();
    }
  }

  
  public long getPassiveTimeInSeconds() {
    return theSensorWatchMove.passiveTimeInSeconds();
  }
  
  
  public boolean isMoving() {
    return theSensorWatchMove.passiveTimeInSeconds() < MOVE_TIMEOUT; 
  }


}
