/*
 * Runs Wi-Fi positioning on a background thread: it polls the current scan provider every 200 ms
 * and, whenever the tact ID changes, sends the scan through a fixed pipeline. The pipeline is
 * access point processing, loading the route ref points the scan needs, building the ref point
 * pool, finding candidate positions and post processing them into one position, which is then
 * tagged and handed to the position provider. The four pipeline stages are created once per
 * instance and reused for every scan; a shared instance comes from getInstance, and start and stop
 * switch the loop on and off through a volatile flag.
 */
package com.calterix.android.locator.wifi;

import android.util.Log;

import com.calterix.android.locator.base.DebugHolder;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.level.LevelQualityWatcher;
import com.calterix.android.locator.wifi.ap_processor.Wifi_ApProcessor;
import com.calterix.android.locator.wifi.position_finder.Wifi_PositionFinder;
import com.calterix.android.locator.wifi.position_post_processor.Wifi_PositionPostProcessor;
import com.calterix.android.locator.wifi.ref_point_pool_processor.Wifi_RefPointPoolProcessor;

import java.util.ArrayList;
import java.util.Date;

/**
 * this class processes the current scan result
 * and calculates the position
 */

public class Wifi_PositionCalcThread implements Runnable {

    private static Wifi_PositionCalcThread instance = null;

    /**
     * Creates the shared instance on the first call and returns the same object afterwards.
     */
    public static Wifi_PositionCalcThread getInstance() {
        if (instance == null)
            instance = new Wifi_PositionCalcThread();
        return instance;
    }

    private final Wifi_ApProcessor apProcessor;
    private final Wifi_RefPointPoolProcessor refPointPoolProcessor;
    private final Wifi_PositionFinder positionFinder;
    private final Wifi_PositionPostProcessor wifiPositionPostProcessor;
    private final Wifi_PositionProvider theWifiPositionProvider;

    private Thread threadWifiPos;

    private int applyScanResultCount = 0;

    private volatile boolean doRun = false;

    protected Wifi_PositionCalcThread() {
        super();
        apProcessor = new Wifi_ApProcessor();
        refPointPoolProcessor = new Wifi_RefPointPoolProcessor();
        positionFinder = new Wifi_PositionFinder();
        wifiPositionPostProcessor = new Wifi_PositionPostProcessor();
        theWifiPositionProvider = Wifi_PositionProvider.getInstance();
    }

    /**
     * Concatenates the settings text of the position finder, the ref point pool processor and the
     * post processor in that order; the result length is the sum of the three array lengths.
     */
    public synchronized String[] dumpSettings() {
        String[] s1 = positionFinder.dumpSettings();
        String[] s2 = refPointPoolProcessor.dumpSettings();
        String[] s3 = wifiPositionPostProcessor.dumpSettings();
        String[] result = new String[s1.length + s2.length + s3.length];
        int ind = 0;
        for (int i = 0; i < s1.length; i++) {
            result[ind] = s1[i];
            ind++;
        }
        for (int i = 0; i < s2.length; i++) {
            result[ind] = s2[i];
            ind++;
        }
        for (int i = 0; i < s3.length; i++) {
            result[ind] = s3[i];
            ind++;
        }
        return result;
    }

    /**
     * apply scan to find position
     *
     * @param scan ScanResult to apply
     * @return success?
     */
    protected synchronized boolean applyScanResult(Wifi_ScanResult scan) {
        // Counted before the null check, so calls without a scan are included.
        applyScanResultCount++;
        if (scan == null)
            return false;
        // Stays 0 when no reference route map is available; the pipeline still runs with a null
        // map.
        int locationID = 0;
        Wifi_Scan scannerScanOrg = scan.getScan();
        // do ap processing
        Wifi_Scan scannerScan = apProcessor.doApProcessing(scannerScanOrg);
        Wifi_ReferenceRouteMap wifiRefRouteMap = LocationServiceBundleDataProvider.getInstance().getWifiRefRouteMap();
        if (wifiRefRouteMap != null) {
            // Ref points of routes holding this scan's access points are created in the map's
            // helper before the ref point pool is built from the same map.
            wifiRefRouteMap.getMacAdrRouteHelper().loadNeededRoutesForScan(
                    scannerScan);
            locationID = wifiRefRouteMap.getLocationID();
        }

        Wifi_Scan workingMeasure;
        workingMeasure = scannerScan;
        long timestamp = new Date().getTime();
        DebugHolder.getInstance().getWifiScan()
                .setScans(scannerScanOrg, workingMeasure);
        long diff = new Date().getTime() - timestamp;

        // reference point processing
        timestamp = new Date().getTime();
        ArrayList<Wifi_RefPoint> refPoints = refPointPoolProcessor
                .createRefPoints(wifiRefRouteMap, workingMeasure);
        diff = new Date().getTime() - timestamp;

        timestamp = new Date().getTime();
        ArrayList<Wifi_Position> possiblePositions = positionFinder
                .getPossiblePositions(refPoints, workingMeasure);
        timestamp = new Date().getTime();
        Wifi_Position foundPosition = wifiPositionPostProcessor
                .doPostProcessing(possiblePositions);
        // A null result means no position this round; the method still returns true, so true only
        // says a scan was given.
        if (foundPosition != null) {
            // The location ID and level quality are set before the position is handed to the provider.
            foundPosition.setLocationID(locationID);
            double levelQuality = LevelQualityWatcher.getInstance()
                    .setActLevel(foundPosition.getDisplayLevel(), 0);
            foundPosition.setLevelQuality((float) levelQuality);
            theWifiPositionProvider.setWifiPosition(foundPosition);
        }
        return true;
    }

    public synchronized void start() {
        // Each call creates a new thread; the flag is set before it starts so the loop does not
        // exit at once.
        threadWifiPos = new Thread(this);
        if (GlobalDataLocator.getInstance().isDebug())
            threadWifiPos.setName("WifiCalcPosition");
        doRun = true;
        threadWifiPos.start();
    }

    public synchronized void stop() {
        // The loop sees the cleared flag only at its next check, so the thread ends after the
        // current scan and sleep, up to about 200 ms later.
        doRun = false;
    }

    @Override
    public void run() {
        long lastScannerTactID = 0;
        Wifi_ActScanResultProvider theWifiActScanResultProvider = Wifi_ActScanResultProvider
                .getInstance();
        try {
            while (doRun) {
                try {
                    int scannerTactID = theWifiActScanResultProvider
                            .getActTactID();

                    // An unchanged tact ID means no new scan; the thread waits 200 ms and polls
                    // again.
                    if (scannerTactID == lastScannerTactID) {
                        Thread.sleep(200);
                        continue;
                    }

                    Wifi_ScanResult scan = theWifiActScanResultProvider
                            .getActScanResult();
                    applyScanResult(scan);
                    // The processed scan's own tact ID is remembered, not the one just polled; after
                    // a source switch there is no scan, and the polled ID is remembered.
                    lastScannerTactID = (scan != null) ? scan.tactId : scannerTactID;
                    Thread.sleep(200);

                } catch (Exception err) {
                    String errText = err.getMessage();
                    // getMessage can be null, and the log call is wrapped so that a failure there
                    // cannot end the loop.
                    try {
                        Log.d("FEHLER", err.getMessage());
                    } catch (Exception eee) {
                    }
                    // rest as after a processed scan, so a failing scan is not retried at once
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException eee) {
                    }
                }
            }
        } catch (Exception err) {
            Log.d("FEHLER", err.getMessage());
        }
    }
}
