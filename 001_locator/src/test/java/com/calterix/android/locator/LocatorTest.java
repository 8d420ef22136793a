/*
 * Binds a Locator to the real LocatorService under Robolectric and checks what reaches it: a GPS
 * position with its extras, the reply to each request message, the broadcast the refresh flag
 * triggers, and which scans the manifest meta-data switches on or off. The rig resets the
 * service's singletons around each test. Its await runs the main looper so that the service's
 * replies are delivered while a test waits.
 */
package com.calterix.android.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.calterix.android.locator.base.AppContextHolder;
import com.calterix.android.locator.base.LocationServiceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An app's Locator bound to the real LocatorService. */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	private boolean wifiScanning() {
		return rig.receiverFor(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	}

	@Test
	public void servicePositionReachesLocator() throws Exception {
		// The service starts before the property is set, so only the Locator's own receiver
		// registration runs under the export-flag check.
		rig.start();
		// as on a device with Android 14+, a receiver registered without export flag is refused
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		Locator locator;
		try {
			locator = new Locator(rig.app());
		} finally {
			// Cleared in finally, so the check does not carry over to the rest of this test or to
			// later tests in the JVM.
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
		locator.doBind();
		rig.await("the binding", locator::isBindDone);

		rig.gpsFix(48.137, 11.575, 8f);
		rig.await("a position", () -> locator.getLocation().isValid());

		Location loc = locator.getLocation();
		assertEquals(48.137, loc.getLatitude(), 1e-6);
		assertEquals(11.575, loc.getLongitude(), 1e-6);
		// Only a GPS fix was fed, so the position has level 0, the fix's 8 m accuracy and source
		// kind 1, and its time lies within TIMEOUT_MS of now.
		assertEquals(0, loc.getLevel());
		assertEquals(8f, loc.getAccuracyInMeters(), 0);
		assertEquals(1, loc.getPosSourceKind());
		assertTrue(Math.abs(System.currentTimeMillis() - loc.getTime()) < LocatorTestRig.TIMEOUT_MS);
		Bundle extras = loc.getExtras();
		assertEquals(0.5f, extras.getFloat("QUALITY"), 0);
		assertEquals(0f, extras.getFloat("LEVEL_QUALITY"), 0);
		assertEquals(-1, extras.getInt("LOCATION_ID"));
		// No WiFi scan or sensor reading was fed, and the raw data is an empty measure element.
		assertEquals("<measure></measure>", extras.getString("RAW_DATA"));
		assertSame(loc, locator.getLastKnownLocation());
	}

	@Test
	public void eachRequestGetsItsReply() throws Exception {
		// Set before boundLocator starts the service, as setMetaData requires; with it, the
		// screen-off state below does not cut short the scans that startLocate keeps alive.
		rig.setMetaData("ignoreScreenOff", true);
		Locator locator = rig.boundLocator();
		PowerManager pm = (PowerManager) rig.app().getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsInteractive(false);

		assertTrue(locator.serviceStartGetWifiScans());
		rig.await("reply 100", () -> locator.getWifiScanResult() != null);
		String[] scans = locator.getWifiScanResult();
		assertTrue(locator.serviceStartGetWifiScansAfterAp());
		// Compared by reference: the reply to message 101 replaces the array that reply 100 left,
		// so a new array marks its arrival.
		rig.await("reply 101", () -> locator.getWifiScanResult() != scans);
		assertTrue(locator.serviceStartGetBeaconScans());
		rig.await("reply 104", () -> locator.getBeaconScanResult() != null);
		assertTrue(locator.serviceStartGetRawData());
		rig.await("reply 15", () -> locator.getRawData().startsWith("<measure>"));

		// 3 keeps the scans alive for the given seconds, though the screen is off; 12 tells
		assertTrue(locator.startLocate(30));
		// Of the 30 seconds asked for, more than 25 remain, and the last scan timestamp is 0
		// because no WiFi scan was delivered.
		Bundle alive = rig.request(LocatorService.MSG_WIFI_GET_ALIVE_AND_LAST_SCAN_TIMESTAMP, null, true);
		assertTrue(alive.getLong("PAR_WIFI_LAST_WIFI_SCAN_ALIVE") > 25);
		assertEquals(0, alive.getLong("PAR_WIFI_LAST_WIFI_SCAN_TIMESTAMP"));

		String walk = rig.request(LocatorService.MSG_CREATE_VIRTUAL_WALK_FROM_RECORDER, null, true).getString("PAR_CREATE_VIRTUAL_WALK_FROM_RECORDER");
		assertTrue(walk, walk.startsWith("<measure>") && walk.endsWith("</measure>"));

		// No reply is awaited, but request runs the main looper once, so the manager already shows
		// the new location ID.
		rig.switchToLocation(7);
		assertEquals(7, LocationServiceManager.getInstance().getActiveLocationID());

		assertTrue(wifiScanning());
		// Turning work off unregisters the WiFi scan receiver and ends the BLE scan timer thread;
		// turning it on again registers the receiver anew.
		assertTrue(locator.serviceWorkOff());
		rig.await("the service's exit", () -> !wifiScanning() && !LocatorTestRig.threadAlive("Timer BeaconScan"));
		assertTrue(locator.serviceWorkOn());
		rig.await("the service's init", this::wifiScanning);
	}

	@Test
	public void refreshFlagBroadcastsThoughThePositionStays() throws Exception {
		Locator locator = rig.boundLocator();
		// the broadcaster's first poll has passed, and no position source changes the tact
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// Read before the request, so a raised tact can only come from the broadcast the refresh
		// flag triggers.
		int tact = locator.getTactID();
		rig.request(LocatorService.MSG_SET_BROADCASTER_REFRESH_FLAG, null, false);
		rig.await("the broadcast of message 13", () -> locator.getTactID() > tact);
		// the service's placeholder for "no position yet" has the unknown source, not GPS (1)
		assertEquals(0, locator.getLocation().getPosSourceKind());
	}

	@Test
	public void manifestSwitchesPartsOn() throws Exception {
		Locator locator = rig.boundLocator();
		android.location.LocationManager alm = (android.location.LocationManager) rig.app().getSystemService(Context.LOCATION_SERVICE);
		// With the default manifest meta-data the service registers a GPS listener, a WiFi scan
		// receiver and a BLE scan callback.
		assertFalse(shadowOf(alm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(wifiScanning());
		rig.await("the BLE scan", () -> !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// ignoreScreenOff is false: with the screen off a trigger leaves the scans to expire
		shadowOf((PowerManager) rig.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		assertTrue(locator.startLocate(30));
		// Unlike eachRequestGetsItsReply, which sets ignoreScreenOff, at most 5 of the 30 seconds
		// asked for remain.
		assertTrue(rig.request(LocatorService.MSG_WIFI_GET_ALIVE_AND_LAST_SCAN_TIMESTAMP, null, true).getLong("PAR_WIFI_LAST_WIFI_SCAN_ALIVE") <= 5);
	}

	@Test
	public void metaDataSwitchPartsOff() throws Exception {
		rig.setMetaData("ignoreGPS", true);
		rig.setMetaData("ignoreWIFI", true);
		rig.setMetaData("useBLE", false);
		rig.setMetaData("isDebug", true);
		rig.setMetaData("apiKey", "key-from-manifest");
		// getService is called without a key, so the key checked below comes from the manifest
		// meta-data.
		LocationManager.getService(rig.app());
		rig.start();

		android.location.LocationManager alm = (android.location.LocationManager) rig.app().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(alm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(wifiScanning());
		rig.await("no BLE scan timer", () -> !LocatorTestRig.threadAlive("Timer BeaconScan"));
		// isDebug names the threads
		assertTrue(LocatorTestRig.threadAlive("LocPositionCalc"));
		assertEquals("key-from-manifest", LocationServiceManager.getInstance().getApiKey());
	}

	@Test
	public void managerComesUpOnAThreadWithoutLooper() throws Exception {
		// The context holder is initialised first; the executor runs getInstance on a thread that
		// never prepared a Looper, and get rethrows any exception it raised.
		AppContextHolder.getInstance().init(rig.app());
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			assertNotNull(worker.submit(LocationServiceManager::getInstance).get());
		} finally {
			worker.shutdown();
		}
	}
}
