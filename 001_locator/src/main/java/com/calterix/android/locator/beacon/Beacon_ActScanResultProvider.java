/*
 * Singleton that holds the latest beacon scan handed to the locator. It is fed either by real
 * scans through setRealScan or by simulated walk items through putSimulationScan. Only the source
 * chosen by switchToRealScan or switchToSimulation is accepted, and input from the other is
 * silently ignored. Each accepted scan is wrapped in a Beacon_ScanResult with the current time and
 * an incremented tact id, so a reader can compare getActTactID with an earlier value to detect a
 * new scan. Switching source clears the current result and restarts the count at 0.
 */
package com.calterix.android.locator.beacon;

import android.os.Build;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.walksimu.Beacon_WalkItem;

import java.util.Date;

public class Beacon_ActScanResultProvider {

	public static final int SCAN_SOURCE_REAL = 1;
	public static final int SCAN_SOURCE_SIMULATION = 2;
	
	private int activeScanSource = SCAN_SOURCE_REAL;
	
	private Beacon_Scanner beaconScanner;
	
	public int getActiveScanSource() {
		return activeScanSource;
	}

	private static Beacon_ActScanResultProvider instance;
	public static Beacon_ActScanResultProvider getInstance() {
		if (instance == null) {
			// Below API level 18 no instance is created and callers get null; each later call
			// checks again.
			if (Build.VERSION.SDK_INT < 18)
				return null;
			instance = new Beacon_ActScanResultProvider();
		}
		return instance;
	}

	public void startBeaconScan() {
		// beaconScanner is only assigned on API 18 or above, which getInstance already enforces.
		beaconScanner.startScan();
	}

	public void stopBeaconScan() {
		beaconScanner.stopScan();
	}

	private Beacon_ScanResult actScan;
	private int tactID = 0;

    private Beacon_ActScanResultProvider() {
        // Beacon Service wird nur ab SDK 18 unterstützt
        if (Build.VERSION.SDK_INT >= 18) {
            beaconScanner = new Beacon_Scanner();
        }
    }

	public synchronized Beacon_ScanResult getActScanResult() {
		return this.actScan;
	}
	
	public synchronized int getActTactID() {
		return this.tactID;
	}

	private synchronized void reset() {
		tactID = 0;
		actScan = null;
	}
	
	public synchronized void switchToRealScan() {
		// Dropping the old result keeps a scan from the previous source from being read after the
		// switch.
		reset();
		activeScanSource = SCAN_SOURCE_REAL;
	}

	public synchronized void switchToSimulation() {
		reset();
		activeScanSource = SCAN_SOURCE_SIMULATION;
	}
	
	public synchronized void putSimulationScan(Beacon_WalkItem beaconWalkItem) {
		if (activeScanSource != SCAN_SOURCE_SIMULATION)
			return;
		
		Beacon_MyScanResult[] scanResults = beaconWalkItem.getScanResults();
		int size = scanResults.length;
		BeaconInfo[] help = new BeaconInfo[size];
		Beacon_Scan beaconScan = new Beacon_Scan();
		for (int i = 0; i < size; i++) {
			Beacon_MyScanResult sr = scanResults[i];
			BeaconInfo bi = new BeaconInfo();
			bi.setSignalStrength(MathLocator.transformBeaconSignalStrengthToPercentage(sr.rssi));
			bi.setName(sr.NAME);
			int rssi = sr.rssi;
			bi.setRssi(rssi);
			bi.setSignalStrength(MathLocator.transformBeaconSignalStrengthToPercentage(rssi));
			MacAddress ma = new MacAddress(sr.BSSID);
			bi.setMacAddress(ma);
			help[i] = bi;
			try {
				// A BeaconInfo that addBeaconInfo rejects with an exception is left out of the
				// scan; the rest are still added.
				beaconScan.addBeaconInfo(bi);
			} catch (Exception e) {
				 e.getMessage();
			}
		}
		long timeStamp = new Date().getTime();
		
		// Starts at 1 after a reset, so 0 from getActTactID means no scan has been accepted since
		// the last switch.
		tactID++;
		// Simulated scans carry the SRC_SERVER_SCAN tag, distinct from the SRC_REAL_SCAN tag that
		// setRealScan uses.
		actScan = new Beacon_ScanResult(beaconScan, timeStamp, tactID, Beacon_ScanResult.SRC_SERVER_SCAN);
	}
	
	public synchronized void setRealScan(Beacon_Scan scan) {
		if (activeScanSource != SCAN_SOURCE_REAL)
			return;

		long timeStamp = new Date().getTime();

		tactID++;
		actScan = new Beacon_ScanResult(scan, timeStamp, tactID, Beacon_ScanResult.SRC_REAL_SCAN);
	}
}
