/*
 * Keeps the latest Wi-Fi scan in a process-wide singleton, fed either by the real scanner or by
 * simulated walk items, depending on the active source. setRealScan and putSimulationScan each
 * accept input only for their own source, stamp it with the current time and the next tact ID, and
 * replace actScan. Readers poll getActScanResult and getActTactID to notice a new scan. Switching
 * source clears the scan and restarts the tact count at 0. Liveness, Wi-Fi state and watchdog
 * calls reach the scanner only for the real source; for simulation they report fixed healthy
 * values.
 */
package com.calterix.android.locator.wifi;

import android.content.Context;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.walksimu.SimuWalk;
import com.calterix.android.locator.walksimu.Wifi_WalkItem;

import java.util.Date;

public class Wifi_ActScanResultProvider
{
	/**
	 * Created lazily by getInstance.
	 */
	static private Wifi_ActScanResultProvider instance=null;
	
	public static final int SCAN_SOURCE_REAL = 1;
	public static final int SCAN_SOURCE_SIMULATION = 2;
	
	private final Wifi_Scanner theWifiScanner;
	
	/**
	 * Counts scans since the last reset, with 0 meaning no scan yet; each stored scan takes the
	 * incremented value, so the first one gets 1.
	 */
	private int tactID=0;
	private int activeScanSource=SCAN_SOURCE_REAL;
	/**
	 * Null after a reset until the first scan for the active source arrives.
	 */
	private Wifi_ScanResult actScan;
	
	public int getActiveScanSource()
	{
		return activeScanSource;
	}
	
	/**
	 * test if scan watchdog is enabled (if required for current scan source)
	 */
	public boolean isAlive()
	{
		if (this.activeScanSource==SCAN_SOURCE_REAL)
		{
			// Alive means the scanner's alive count is above 0.
			return theWifiScanner.getAliveCount()>0;
		}
		else
		{
			return true;
		}		
	}
	/**
	 * test if wifi is enabled (if required for current scan source)
	 */
	public boolean isWifiEnabled()
	{
		if (this.activeScanSource==SCAN_SOURCE_REAL)
		{
			return theWifiScanner.isWifiEnabled();
		}
		else
		{
			return true;
		}		
	}
	
	
	
	public SimuWalk createVirtualWifiWalkFromRecorder()
	{
		return theWifiScanner.createVirtualWalkFromRecorder();
	}
	
	public long getAliveCount()
	{
		if (this.activeScanSource==SCAN_SOURCE_REAL)
		{
			return theWifiScanner.getAliveCount();
		}
		else
		{
			// A fixed positive value, in line with isAlive returning true for simulation.
			return 100;
		}
	}
	
	public synchronized long getTimeStampLastScan()
	{
		if (actScan!=null)
		{
			return actScan.timeStamp;
		}
		else
		{
			return 0;
		}
	}
	
	public static Wifi_ActScanResultProvider getInstance()
	{
		if (instance==null)
		{
			instance=new Wifi_ActScanResultProvider();
		}
		return instance;
	}
	
	private Wifi_ActScanResultProvider()
	{
		// The scanner is given this provider as a back reference.
		theWifiScanner=new Wifi_Scanner(this);	
				
		reset();
		this.activeScanSource=SCAN_SOURCE_REAL;
	}

	
	
	public void startWifiScan(Context context)
	{
		theWifiScanner.startWifiScan(context);
	}
	
	public void stopWifiScan(Context context)
	{
		theWifiScanner.stopWifiScan(context);
	}
	
	public synchronized void switchToRealScan()
	{
		reset();
		this.activeScanSource=SCAN_SOURCE_REAL;
	}
	
	public synchronized void switchToSimulation()
	{
		reset();		
		this.activeScanSource=SCAN_SOURCE_SIMULATION;
	}
	
	private synchronized void reset()
	{
		tactID=0;
		actScan=null;		
	}
	

	public synchronized void setRealScan(Wifi_Scan scan)
	{
		// Scans that arrive while simulation is active are dropped, not buffered.
		if (this.activeScanSource!=SCAN_SOURCE_REAL)
		{
			return;
		}
		
		Date d=new Date();
		long timeStamp=d.getTime();
		
		// Incremented under the same lock in which actScan is replaced.
		tactID++;
		

		this.actScan=new Wifi_ScanResult(scan, timeStamp, tactID, Wifi_ScanResult.SRC_REAL_SCAN);
	}
	
	public synchronized void putSimulationScan(Wifi_WalkItem wifiWalkItem)
	{
		// Walk items that arrive while the real source is active are ignored.
		if (this.activeScanSource!=SCAN_SOURCE_SIMULATION)
		{
			return;
		}		
		
		
		Wifi_MyScanResult[] scanResults=wifiWalkItem.getScanResults();
		
		int size = scanResults.length;
	
		AccessPointInfo[] help = new AccessPointInfo[size];
		
		com.calterix.android.locator.wifi.Wifi_Scan wifiScan=new com.calterix.android.locator.wifi.Wifi_Scan();
		
		for (int i = 0; i < size; i++)
		{
			Wifi_MyScanResult sr = scanResults[i];

			AccessPointInfo wsr = new AccessPointInfo();
			wsr.setChannel(MathLocator.frequToChannel(sr.frequency));
			wsr.setApMode(AccessPointInfo.ApMode.INFRASTRUCTURE.getCode());
			wsr.setHidden(false);
			wsr.setSignalStrength(MathLocator.transformWifiSignalStrengthToPercentage(sr.rssi));
			wsr.setSsid(sr.SSID);
			wsr.setWeb(true);

			int rssi = sr.rssi;
			wsr.setRssi(rssi);
			wsr.setSignalStrength(MathLocator.transformWifiSignalStrengthToPercentage(rssi));
			MacAddress ma = new MacAddress(sr.BSSID);

			wsr.setMacAddress(ma);

			help[i] = wsr;
			
			

			// A failed addAP skips only this AP; the rest of the walk item still goes into the
			// scan.
			try
			{
				wifiScan.addAP(wsr);
			}
			catch (Exception e1)
			{
				e1.getMessage();
			}
	    } 
		
		Date d=new Date();
		long timeStamp=d.getTime();
		
		tactID++;
		
		// Tagged as a server-sourced scan, unlike real scans, which carry SRC_REAL_SCAN.
		this.actScan=new Wifi_ScanResult(wifiScan, timeStamp, tactID, Wifi_ScanResult.SRC_SERVER_SCAN);
		
	}
	
	public synchronized Wifi_ScanResult getActScanResult()
	{
		return actScan;		
	}

	public synchronized int getActTactID()
	{
		return tactID;
	}


	public void triggerScanWatchdog(int eventCounterDiff)
	{
		// Watchdog triggers reach the scanner only for the real source.
		if (this.activeScanSource==SCAN_SOURCE_REAL)
		{
			theWifiScanner.triggerScanWatchdog(eventCounterDiff);
		}
		else
		{
			// simulated scans need no watchdog
		}
	}
	
}
