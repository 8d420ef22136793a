/*
 * Keeps Wi-Fi scanning going as a BroadcastReceiver. startWifiScan registers for the scan-results
 * broadcast and starts a scan. Each onReceive turns the platform results into AccessPointInfo
 * entries of a new Wifi_Scan, hands it to the provider, records the raw list and starts the next
 * scan while the device is moving and aliveCount is positive. A timer lowers aliveCount once a
 * second, and triggerScanWatchdog restarts scanning when it or timeOut runs out and can raise
 * aliveCount again. stopWifiScan unregisters, cancels the timer and clears the manager.
 */
package com.calterix.android.locator.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.LocationServiceManager;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.walksimu.SimuWalk;
import com.calterix.android.locator.walksimu.Wifi_WalkItem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * ensure all wifi scans are active with given timeout<br>
 */
class Wifi_Scanner extends BroadcastReceiver 
{
	/**
	 * Number of consecutive empty scans that are dropped before an empty scan is delivered.
	 */
	private final int MAX_SKIP_EMPTY_SCAN = 10;
	/**
	 * initial value of the aliveCount
	 */
	private static final int MAX_ALIVE = 5;
	/**
	 * Value timeOut is reset to; it is lowered once per restartScanIfNeeded call, not per second.
	 */
	private static final int TIMEOUT = 5;
	/**
	 * Upper bound on recorded scans; the oldest is removed beyond it.
	 */
	public static final int MAX_RECORDER_COUNT = 100;

	/**
	 * the recorded walk of all wifi-scan's<br>
	 * Treemap with key=time in millisec, and a list of the wifi-ScanResults
	 */
	private TreeMap<Long, List<ScanResult>> recorder;
	
	boolean doRecord;
	boolean receiverRegistered = false;
	private boolean isWifiEnabled = false;
	private WifiManager wifiManager;
	
	/**
	 * @param parent
	 */
	public Wifi_Scanner(Wifi_ActScanResultProvider parent)
	{
		super();
		// The timer starts here, so aliveCount falls from 5 to 0 about five seconds after
		// construction unless triggerScanWatchdog raises it.
		if( GlobalDataLocator.getInstance().isDebug() )
			this.watchDogTimer = new Timer("Timer DecWifiScanAlive");
		else
			this.watchDogTimer = new Timer();
		watchDogTimer.schedule(new TimerTask(){
			@Override
			public void run() 
			{
				decrementAlive();
			}
		}, 1000, 1000);

		theWifiActScanResultProvider = parent;
	}
	
	private boolean running = false;
	
	private int aliveCount = MAX_ALIVE;
	/**
	 * counter for timeout of wifi's
	 */
	private int  timeOut = TIMEOUT;
	/**
	 * to prevent uneccesary jitter in an MoledeLocator on bad wifi-environment<br>
	 * an compelety empty scan with no apInfos is ignored, 
	 * if not more at least skipEmptyScan empty scan have occured
	 * 
	 */
	private int skipEmptyScan = MAX_SKIP_EMPTY_SCAN;
	private Wifi_ActScanResultProvider theWifiActScanResultProvider;
	
	/**
	 * scheduling the aliveCount counter<br>
	 */
	private Timer watchDogTimer;
	

	/**
	 * @return the isWifiEnabled
	 */
	public synchronized boolean isWifiEnabled() 
	{
		return this.isWifiEnabled;
	}


	/**
	 * decrement the aliveCount down to 0
	 */
	private synchronized int decrementAlive()
	{
		if( aliveCount > 0)
			aliveCount--;
		return aliveCount;
	}
	
	/**
	 * decrement the timeOut down to 0
	 */
	private synchronized int decrementTimeout()
	{
		if( timeOut > 0)
			timeOut--;
		return timeOut;
	}

	/**
	 * @return the aliveCount
	 */
	synchronized int getAliveCount() 
	{
		return aliveCount;
	}
	
	/**
	 * @param context
	 */
	public synchronized void startWifiScan(Context context) 
	{
		// Reset even when already running, so a repeated start postpones the timeout restart.
		timeOut = TIMEOUT;
		if( wifiManager == null )
		{
			wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}
		if( !running && wifiManager != null)
		{
			this.isWifiEnabled = wifiManager.isWifiEnabled();
			running = true;
			// Registered before startScan so the broadcast for this first scan is received.
			context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			receiverRegistered = true;
			boolean ok = wifiManager.startScan();
			// When the platform refuses the scan, the enabled flag is taken from the manager
			// instead of assumed true.
			if( !ok )
				this.isWifiEnabled = wifiManager.isWifiEnabled();
			else
				this.isWifiEnabled = true;
			// Recreates the timer after stopWifiScan cancelled and cleared it.
			if( this.watchDogTimer == null)
			{
				this.watchDogTimer = new Timer("Timer DecWifiScanAlive");
				watchDogTimer.schedule(new TimerTask(){
					@Override
					public void run() 
					{
						decrementAlive();
					}
				}, 1000, 1000);
			}
		}
	}

	public synchronized void triggerScanWatchdog(int aliveCount)
	{
		restartScanIfNeeded(aliveCount);
	}
	

	/**
	 * @param context
	 */
	public synchronized void stopWifiScan(Context context) 
	{
		if( receiverRegistered )
		{
			try 
			{
				context.unregisterReceiver(this);
			}
			catch( Exception e )
			{
				String s = e.getMessage();
			}
			receiverRegistered = false;
		}

		if( this.watchDogTimer != null)
		{
			this.watchDogTimer.cancel();
			this.watchDogTimer = null;
		}
		wifiManager = null;
		running = false;
	}
	
	/**
	 * trigger a new scan if aliveCount or timeOut ran out while moving
	 */
	private void restartScanIfNeeded(int aliveCount)
	{
		// Holds the current count before the argument may raise it below.
		int help = this.aliveCount;
		if( running )
		{
			boolean ok = true;
			// Two independent triggers: an expired aliveCount while moving starts a scan and
			// resets timeOut; otherwise after TIMEOUT calls without a broadcast, timeOut reaches 0
			// and a scan starts if moving.
			if( wifiManager != null &&  help < 1 
					&& LocationServiceManager.getInstance().isMoving())
			{
				ok = wifiManager.startScan();
				this.timeOut = TIMEOUT;
			}
			int actTimeout = decrementTimeout();
			if( actTimeout < 1 && LocationServiceManager.getInstance().isMoving())
			{
				ok = wifiManager.startScan();
			}
			// Only raises the count: stored 2 and passed 5 gives 5; passed 1 keeps 2.
			if( aliveCount > help )
			{
				this.aliveCount = aliveCount;
			}
			isWifiEnabled = wifiManager.isWifiEnabled();
		}
	}
	
	/**
	 * recorde a realtime wifi scan
	 * @param scanList
	 */
	private void record(List<ScanResult> scanList)
	{
		if( this.recorder == null )
			recorder = new TreeMap<Long, List<ScanResult>>();
		
		// Keyed by milliseconds; two scans in the same millisecond share one key, so the later
		// replaces the earlier.
		long timestamp = (new Date().getTime());
		recorder.put(timestamp, scanList);
		if( recorder.size() > MAX_RECORDER_COUNT )
			recorder.remove(recorder.firstKey());
	}
	
	/**
	 * create a virtual walk from recorded raw wifi-scans
	 * @return
	 */
	public synchronized SimuWalk createVirtualWalkFromRecorder()
	{
		SimuWalk walk = new SimuWalk();
		if( recorder != null )
		{
			// TreeMap keys iterate in ascending time, so the walk items are in recording order.
			Set<Long> keys = recorder.keySet();
			Iterator<Long> keysInter = keys.iterator();
			while( keysInter.hasNext() )
			{
				Long key = keysInter.next();
				List<ScanResult> scanList = recorder.get(key);
				Wifi_WalkItem walkItem = new Wifi_WalkItem(key, scanList);
				walk.add(walkItem);
			}
		}
		return walk;
	}

	public synchronized void onReceive(Context c, Intent intent) 
	{

		// Every broadcast resets the timeout, so restartScanIfNeeded only forces a scan after
		// TIMEOUT calls without one.
		timeOut = TIMEOUT;// Watchdog
		// Snapshot taken before processing; the restart decision below uses it.
		int helpAliveCount = aliveCount;				//Watchdog

		if( !intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) )
		{
			String s = "Unbekannter intent";
			return;
		}
		if( wifiManager == null )
		{
			wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		}
		List<ScanResult> aps = wifiManager.getScanResults();
		if( aps == null )
			return;
		int size = aps.size();
		
		// Empty scans count skipEmptyScan down from 10 and are dropped; once it is 0 the next
		// empty scan is delivered as an empty Wifi_Scan. Any delivered scan resets it to 10, so 10
		// empties are dropped and the 11th is delivered.
		if( size <= 0 && skipEmptyScan >= 1 )
		{
			if(skipEmptyScan > 0)
				skipEmptyScan--;
			else
				skipEmptyScan = 0;
		}
		else
		{
			Wifi_Scan scan = new Wifi_Scan();   
			AccessPointInfo[] help = new AccessPointInfo[size];
			// An exception here ends conversion, but the scan with the APs added so far is still
			// delivered below.
			try
			{
				for( int i = 0; i < size; i++ )
				{
					ScanResult sr = aps.get(i);

					AccessPointInfo wsr = new AccessPointInfo();	
					wsr.setChannel(MathLocator.frequToChannel(sr.frequency));
					wsr.setApMode(AccessPointInfo.ApMode.INFRASTRUCTURE.getCode());
					wsr.setHidden(false);
					wsr.setSignalStrength(MathLocator.transformWifiSignalStrengthToPercentage(sr.level));
					wsr.setSsid(sr.SSID);
					wsr.setWeb(true);
					// The raw level is kept as rssi and its percentage conversion as signal
					// strength.
					int rssi = sr.level;
					wsr.setRssi(rssi);
					wsr.setSignalStrength(MathLocator.transformWifiSignalStrengthToPercentage(rssi));
					MacAddress ma = new MacAddress(sr.BSSID);
					wsr.setMacAddress(ma);
					help[i] = wsr;
					try
					{
						scan.addAP(wsr);
					}
					catch(Exception e) {
						e.getMessage();
					}
				}
			}
			catch(Exception ex ) {}
			skipEmptyScan = MAX_SKIP_EMPTY_SCAN;
			theWifiActScanResultProvider.setRealScan(scan);
			// The raw platform list is recorded, not the converted scan.
			record(aps);
		}
		
		//restart scan if running, moving and still alive

		if(running ) 
		{
			try
			{
				// The next scan is started only while moving and alive at broadcast time;
				// otherwise restarting depends on triggerScanWatchdog.
				if( helpAliveCount > 0 && LocationServiceManager.getInstance().isMoving()) //Watchdog
				{
					boolean ok = wifiManager.startScan();
					if(!ok)
						this.isWifiEnabled = wifiManager.isWifiEnabled();
					else 
						this.isWifiEnabled = true;
				}
			}
			catch(Exception ex )
			{
				String us = ex.getMessage();
			}
		}

	}
	
	
}
