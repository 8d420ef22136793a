/*
 * Holds the latest barometric pressure reading in one shared instance and passes each reading on
 * to a level watcher. Sensor readings arrive through Pressure_Scanner calling setRealScan, and
 * simulated ones through putServerScan. Each of these setters drops input unless its own source is
 * the active one. switchToSensorScan and switchToServerScan clear the tact counter and last scan
 * before changing source, then start or stop the sensor listener. The getters expose the last
 * pressure, its XML form and whether a reading source is present.
 */
package com.calterix.android.locator.pressure;

import com.calterix.android.locator.level.LevelQualityWatcher;
import com.calterix.android.locator.walksimu.Pressure_WalkItem;
import com.calterix.android.locator.walksimu.SimuWalk;

import java.util.Date;

public class Pressure_ActScanResultProvider {
	
	/**
	 * Counts accepted readings since the last reset; each accepted scan increments it before
	 * building its Pressure_ScanResult, so the first scan after a switch gets 1.
	 */
	private int tactID = 0;
	
	private Pressure_ScanResult actScan;
	
	private final Pressure_Scanner thePressureScanner = new Pressure_Scanner(this);
	
	private Pressure_LevelWatcher thePressureLevelWatcher;
	private LevelQualityWatcher theLevelQualityWatcher;
	
	public static final int SCAN_SOURCE_SENSOR = 1;
	public static final int SCAN_SOURCE_SIMULATION = 2;
	
	/**
	 * Selects which of setRealScan or putServerScan is honoured; the other returns without
	 * touching any state.
	 */
	private int activeScanSource = SCAN_SOURCE_SENSOR;
		
	private void reset() {
		tactID  = 0;
		actScan = null;
	}
	
	private static Pressure_ActScanResultProvider instance = null;
	
	/**
	 * Lazily creates the single instance on first call; the constructor is private, so every
	 * caller shares one provider, watcher and scanner.
	 */
	public static Pressure_ActScanResultProvider getInstance() {
		if (instance == null) {
			instance = new Pressure_ActScanResultProvider();
		}
		
		return instance;
	}
	
	private Pressure_ActScanResultProvider() {
		thePressureLevelWatcher = new Pressure_LevelWatcher();
		theLevelQualityWatcher  = LevelQualityWatcher.getInstance();
		reset();
		activeScanSource = SCAN_SOURCE_SENSOR;
	}
	
	public void startPressureScan() {
		thePressureScanner.startPressureScan();
	}
	
	public Pressure_LevelWatcher getPressureLevelWatcher() {
		return thePressureLevelWatcher;
	}
	
	public void stopPressureScan() {
		thePressureScanner.stopPressureScan();
	}
	
	synchronized public int getActiveScanSource() {
		return activeScanSource;
	}
	
	/**
	 * Called from the scanner's sensor callback with already filtered pressure; ignored while
	 * simulation is active.
	 */
	synchronized public void setRealScan(float pressure) {
		if (activeScanSource != SCAN_SOURCE_SENSOR) {
			return;
		}
		
		Date d = new Date();
		long timeStamp = d.getTime();
			
		++tactID;
		actScan = new Pressure_ScanResult(pressure, timeStamp, tactID, Pressure_ScanResult.SRC_REAL_SCAN);
		thePressureLevelWatcher.setPressureValue(pressure);
		
		//add current measured height
		theLevelQualityWatcher.SetActHeight(thePressureLevelWatcher.getActMeasuredRelHeightInMeter());
	}
	
	public SimuWalk createVirtualPressureWalkFromRecorder() {
		return thePressureScanner.createVirtualWalkFromRecorder();
	}
	
	/**
	 * Unlike setRealScan, this path does not forward a height to the LevelQualityWatcher.
	 */
	synchronized public void putServerScan(Pressure_WalkItem walkItem) {
		if (activeScanSource != SCAN_SOURCE_SIMULATION) {
			return;
		}
		
		Date d = new Date();
		long timeStamp = d.getTime();
						
		++tactID;
		actScan = new Pressure_ScanResult(walkItem.getPressureValue(), timeStamp, tactID, Pressure_ScanResult.SRC_SERVER_SCAN);
		thePressureLevelWatcher.setPressureValue(walkItem.getPressureValue());
	}
	
	/**
	 * Resets before switching so a scan from the previous source is not reported as current.
	 */
	synchronized public void switchToSensorScan() {
		reset();
		activeScanSource = SCAN_SOURCE_SENSOR;
		thePressureScanner.startPressureScan();
	}
	
	synchronized public void switchToServerScan() {
		reset();
		activeScanSource = SCAN_SOURCE_SIMULATION;
		thePressureScanner.stopPressureScan();
	}
		
	synchronized public float getPressure() {
		if (actScan != null) {
			return actScan.pressureInHPascal;
		}
		
		return 0.0f;
	}
	
	synchronized public boolean isPressureAvailable() 
	{
		// In simulation mode availability is always reported true; in sensor mode it depends on
		// whether the scanner registered a pressure sensor.
		if (activeScanSource == SCAN_SOURCE_SENSOR) {
			return this.thePressureScanner.isPressureAvailable();
		}
		
		return true;
	}
	
	synchronized public String creatXml() {
		if (actScan != null) {
			return actScan.createXML();
		}
		
		// Empty string until the first scan after a reset or source switch.
		return "";
	}
}
