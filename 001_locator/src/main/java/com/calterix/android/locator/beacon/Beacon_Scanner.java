/*
 * Drives beacon scanning from a Timer that calls tact every 200 ms after a 1 s delay, sending
 * what-0 and what-1 messages to the BeaconScanThread's handler. Cycling runs only while startScan
 * has enabled scanning and LocationServiceManager reports movement; otherwise every tick sends
 * what 0. Each cycle starts by passing the thread's finished scan to Beacon_ActScanResultProvider.
 */
package com.calterix.android.locator.beacon;

import android.os.Message;

import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.LocationServiceManager;

import java.util.Timer;
import java.util.TimerTask;

public class Beacon_Scanner {
	
	BeaconScanThread theBeaconScanThread;

	private static final int SCAN_DURATION_IN_MS = 2000;  
	private static final int TIMER_TAKT_IN_MS = 200;
	
	private boolean enableScan = false;
	private Timer scanTimer;
	private int scanSequ = 0;
	private int scanSequMod = SCAN_DURATION_IN_MS / TIMER_TAKT_IN_MS;
	private int scanDurationInMs = -1;
    private ScanCollector actScanCollector;
	
	private boolean scanOn = false;

	/**
	 * The interval is read from GlobalDataLocator until a non-negative value arrives, then divided
	 * into ticks: 3000 ms gives 15, and zero uses the 2000 ms default of 10.
	 */
	private void refreshScanSequMode() {
		if( scanDurationInMs < 0 )
			scanDurationInMs = GlobalDataLocator.getInstance().getScanIntervalInMsec();
		if( scanDurationInMs <= 0 )
			scanSequMod = SCAN_DURATION_IN_MS / TIMER_TAKT_IN_MS;
		else 
			scanSequMod = scanDurationInMs / TIMER_TAKT_IN_MS;
	}

	/**
	 * With 10 ticks, an off tick sends 0 and publishes the scan. The next tick sends 1 with
	 * scanSequ 1, ticks 2 to 9 send nothing, and the wrap to 0 sends 1 and switches off, so one
	 * cycle spans 11 ticks.
	 */
	private synchronized void tact() {
		refreshScanSequMode();
		Message msg = new Message();
		
		if( this.needScan() ) {
			if( scanOn ) {
				
				msg.what = 1;
				scanSequ++;
				scanSequ %= scanSequMod;
				if( scanSequ == 0 ) {
					scanOn = false; // langer AUS 
				} else {
					scanOn = true;
					if( scanSequ != 1 ) // der erste darf auch nach aus gehen
						return;
				}
			} else {
				msg.what = 0;
				Beacon_Scan scan = this.theBeaconScanThread.getScan();
				if( null != scan ) {
					scan.getNumBeacons();
					Beacon_ActScanResultProvider.getInstance().setRealScan( scan );
				}
				scanOn = true;

			}
			this.theBeaconScanThread.mHandler.sendMessage( msg );
		} else {

			msg.what = 0;
			this.theBeaconScanThread.mHandler.sendMessage( msg );
		}
		
	}
	
	Beacon_Scanner() {
		theBeaconScanThread = new BeaconScanThread();
		theBeaconScanThread.start();
	
	}
	
	private boolean needScan() {
		return this.enableScan && LocationServiceManager.getInstance().isMoving();
	}
	public synchronized boolean startScan() {
		
		scanTimer = new Timer( "Timer BeaconScan" );
		scanTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						Beacon_Scanner.this.tact();
					}
				},
				1000,
				TIMER_TAKT_IN_MS
				); 
		this.enableScan = true;
		return true;
	}
	public synchronized void stopScan() {
		this.enableScan = false;
		if( scanTimer != null ) {
			scanTimer.cancel();
			scanTimer = null;
		}
	}
 
}
