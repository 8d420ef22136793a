/*
 * Holds the latest GPS scan taken from one of two sources: real fixes that Gps_Scanner pushes
 * through setRealScan, or simulated walk items passed to putServerScan. Each accepted scan raises
 * tactID by one and is stored with that id, its source and the time it was received, so a poller
 * can compare getActTactID with the last id it saw and then fetch getActScanResult. Switching
 * source resets the id to 0 and drops the current scan, and scans from the inactive source are
 * ignored.
 */
package com.calterix.android.locator.gps;

import android.location.Location;

import com.calterix.android.locator.math.Gps_Pos;
import com.calterix.android.locator.walksimu.Gps_WalkItem;
import com.calterix.android.locator.walksimu.SimuWalk;

import java.util.Date;

public class Gps_ActScanResultProvider {

	public static final int SCAN_SOURCE_GPS_SIGNAL=1;
	public static final int SCAN_SOURCE_SIMULATION=2;
	
	private static Gps_ActScanResultProvider instance;

	private final Gps_Scanner theGpsScanner;
	private int tactID=0;
	private int activeScanSource=SCAN_SOURCE_GPS_SIGNAL;
	private Gps_ScanResult actScan;
	

	private Gps_Pos fixPoint;
	
	
	public static Gps_ActScanResultProvider getInstance(){
		if (instance == null){
			instance= new Gps_ActScanResultProvider();
		}
		return instance;
	}
	
 	public Gps_Pos getFixPoint() {
		return fixPoint;
	}

	private Gps_ActScanResultProvider(){
		// The scanner gets this provider as parent so its listeners can push fixes back; its
		// constructor also starts the watchdog timer.
		this.theGpsScanner = new Gps_Scanner(this);
		reset();
		activeScanSource=SCAN_SOURCE_GPS_SIGNAL;
	}
	
	/**
	 * Hands back a copy made by the Location copy constructor, so callers cannot alter the stored
	 * fix.
	 */
	public synchronized Location getLocation(){
		if (actScan == null)
			return null;
		if (actScan.scan == null)
		 return null;
		else
			return new Location(actScan.scan);
	}
	
	
	public synchronized void triggerScanWatchDog(int duration){
		theGpsScanner.triggerScanWatchdog(duration);
	}
	
	
	public synchronized void setRealScan(Location scan){
		// Real fixes are dropped while the simulation source is active or after the scanner has
		// stopped.
		if (activeScanSource != SCAN_SOURCE_GPS_SIGNAL) return;
		if (! theGpsScanner.isRunning()) return;
		tactID++;
		long timestamp=(new Date()).getTime();
		this.actScan=new Gps_ScanResult(scan,tactID,Gps_ScanResult.SRC_REAL_SCAN,timestamp);
	}
	
	
	
	/**
	 * Starts the GPS scanner.
	 */
	public synchronized void startGpsScan(){
		theGpsScanner.startGpsScan();
	}
	
	/**
	 * Stops the GPS scanner and releases its location listeners.
	 */
	public void stopGpsScan(){
		theGpsScanner.stopGpsScan();
	}
	
	public synchronized void switchToServerScan(){
		reset();
		activeScanSource=SCAN_SOURCE_SIMULATION;
	}
	
	public synchronized void switchToGpsSignalScan(){
		reset();
		activeScanSource=SCAN_SOURCE_GPS_SIGNAL;
	}
	
	private synchronized void reset(){
		this.tactID=0;
		actScan=null;
	}
	
	public synchronized void putServerScan(Gps_WalkItem walkItem){
		if (activeScanSource != SCAN_SOURCE_SIMULATION) return;
		tactID++;
		Location scan = walkItem.getLocation();
		
		long timestamp=(new Date()).getTime();
		this.actScan=new Gps_ScanResult(scan,tactID,Gps_ScanResult.SRC_SERVER_SCAN,timestamp);
	}
	

	
	
	
	public synchronized Gps_ScanResult getActScanResult(){
		return actScan;
	}
	
	public synchronized int getActTactID(){
		return tactID;
	}
	
	public SimuWalk createVirtualGpsWalkFromRecorder(){
		return theGpsScanner.createVirtualWalkFromRecorder();
	}
	
}
