/*
 * Runs the beacon positioning loop on a background thread: run polls the current scan's tact ID
 * every 200 ms and hands each new scan to applyScanResult. That method feeds the scan through a
 * fixed chain: it loads routes from the reference route map, builds candidate reference points,
 * lets the position finder produce possible positions and lets the post-processor pick one. It
 * then publishes the pick to Beacon_PositionProvider. start and stop switch a volatile flag that
 * the loop checks once per round.
 */
package com.calterix.android.locator.beacon;

import android.util.Log;

import com.calterix.android.locator.base.DebugHolder;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.beacon.position_finder.BeaconPositionFinder;
import com.calterix.android.locator.beacon.position_post_processor.Beacon_PositionPostProcessor;
import com.calterix.android.locator.beacon.ref_point_pool_processor.Beacon_RefPointPoolProcessor;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;

import java.util.ArrayList;
import java.util.Date;

public class Beacon_PositionCalcThread implements Runnable {
	private static Beacon_PositionCalcThread instance = null;
	public static Beacon_PositionCalcThread getInstance() {
		if (instance==null) instance = new Beacon_PositionCalcThread();
		return instance;
	}
	
	private final BeaconPositionFinder positionFinder;
	private final Beacon_PositionPostProcessor beaconPositionPostProcessor;
	private final Beacon_RefPointPoolProcessor refPointPoolProcessor;
	private final Beacon_PositionProvider theBeaconPositionProvider;


	private Thread threadBeaconPos;
	
	protected Beacon_PositionCalcThread() {
		super();
		refPointPoolProcessor = new Beacon_RefPointPoolProcessor();
		positionFinder = new BeaconPositionFinder();
		beaconPositionPostProcessor = new Beacon_PositionPostProcessor();
		theBeaconPositionProvider = Beacon_PositionProvider.getInstance();
	}
	
	
	
	private int applyScanResultCount = 0;
	/**
	 * Returns false only for a null scan. It returns true even when the post-processor finds no
	 * position, and in that case the provider keeps its previous position.
	 */
	protected synchronized boolean applyScanResult(Beacon_ScanResult scan) {
		this.applyScanResultCount++;

		if (scan == null) {
			return false; // Scan seems to be non existent
		}
		int locationID = 0;
		final Beacon_Scan scannerScanOrg = scan.getScan();
		Beacon_Scan scannerScan = scannerScanOrg;

		DebugHolder.getInstance().getBeaconScan().setScan(scannerScanOrg);

		final Beacon_ReferenceRouteMap beaconRefRouteMap = LocationServiceBundleDataProvider.getInstance().getBeaconRefRouteMap();

		// Without a map the location ID stays 0, and the null map is still passed on to
		// createRefPoints.
		if(beaconRefRouteMap!=null) { // Use the scanresults only when a referencemap is present
   		beaconRefRouteMap.getMacAdrRouteHelper().loadNeededRoutesForScan(scannerScan);
   		locationID = beaconRefRouteMap.getLocationID();
		}

		final Beacon_Scan workingMeasure = scannerScan;

		long startMillis = new Date().getTime();
		long diff = new Date().getTime()-startMillis;

		// //////////////////////////////////////
		// Create list of the possible ReferencePoints
		startMillis = new Date().getTime();
		ArrayList<Beacon_RefPoint> refPoints = this.refPointPoolProcessor.createRefPoints(
				beaconRefRouteMap, workingMeasure
				);
		diff = new Date().getTime()-startMillis;

		// //////////////////////////////////////
		// Find the best fitting situations within the reference positions
		ArrayList<Beacon_Position> possiblePositions = null;

		startMillis = new Date().getTime();
		{
			possiblePositions = this.positionFinder.getPossiblePositions(refPoints,workingMeasure);
		}
		startMillis = new Date().getTime();
		// //////////////////////////////////////
		// Do the post Processing
		{
			Beacon_Position foundPosition =  this.beaconPositionPostProcessor.doPostProcessing(possiblePositions);
			
			// Only a non-null result is published, and the location ID is set first so it is
			// already in place when the provider hands the position out.
			if(foundPosition!=null) {

				foundPosition.setLocationID(locationID);

				this.theBeaconPositionProvider.setBeaconPosition(foundPosition);
			}
		}
		return true;
	}
	



	public synchronized void start() {
		// Each call makes a fresh Thread; the thread name is only set in debug mode.
		this.threadBeaconPos  = new Thread(this);
		if (GlobalDataLocator.getInstance().isDebug()) this.threadBeaconPos.setName("BeaconCalcPosition");
		this.doRun = true;
		this.threadBeaconPos.start();
	}
	
	public synchronized void stop() {
		// Only clears the flag; the loop ends after its current round, and the thread is not
		// waited for.
		this.doRun = false;
	}
	
	/**
	 * volatile because start and stop write it from the caller's thread while run reads it without
	 * the lock.
	 */
	private volatile boolean doRun = false;
	
	@Override
	public void run() {
		long lastScannerTactID = 0;
		Beacon_ActScanResultProvider theBeaconActScanResultProvider = Beacon_ActScanResultProvider.getInstance();
		try {
			while (this.doRun) {
				
				try {
					// wait for new ScannerResult
					int scannerTactID;
					
					scannerTactID = theBeaconActScanResultProvider.getActTactID();	
					// An unchanged tact ID means no new scan, e.g. ID 7 polled twice in a row, so
					// the loop just sleeps 200 ms and polls again.
					if (scannerTactID == lastScannerTactID)	{
						Thread.sleep(200);
						continue;
					} 
					
				    Beacon_ScanResult scan = theBeaconActScanResultProvider.getActScanResult();
				    this.applyScanResult(scan);
				    // The tact ID is remembered after applying, so the same scan is not applied
				    // twice. After a source switch there is no scan, and the polled ID is remembered.
				    lastScannerTactID = (scan != null) ? scan.tactId : scannerTactID;

						
					Thread.sleep(200);
					
				} catch (Exception err) {
					final String errD = err.getMessage();
					try {Log.d("FEHLER",errD);} catch (Exception eee) {};
				}
				
			}	//while
			
		} catch (Exception err) {
			Log.d("FEHLER", err.getMessage());
			
		}
			
	}
}
