/*
 * Binds a Locator through the rig and feeds it WiFi scans against a stub server filled from
 * StubData.sample(). The tests wait until the service resolves a location, downloads its bundles
 * into the files dir and reports a WiFi fix. Here a fix is getPosSourceKind() == 2, carrying a
 * LOCATION_ID extra. The four-argument rig.await gets both a scan to send and a condition to wait
 * for. The last test reads private fields of the beacon scanner by reflection to check the scan
 * interval taken from the server.
 */
package com.calterix.android.locator.bundle;

import static com.calterix.android.locator.LocatorTestRig.ap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calterix.android.locator.Location;
import com.calterix.android.locator.Locator;
import com.calterix.android.locator.LocatorTestRig;
import com.calterix.android.locator.WalkItemsProvider;
import com.calterix.android.locator.base.LocationServiceManager;
import com.calterix.android.locator.beacon.Beacon_ActScanResultProvider;
import com.calterix.android.locator.math.Gps_Pos;
import com.calterix.android.locator.math.MapTileSystem;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.stubs.RefLocation;
import com.calterix.stubs.StubData;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The running LocatorService against the replacement server: WiFi scans to a location, its
 * bundles, positions from them; the provider registration and the beacon scan interval on start.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDetectionTest {

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	/** location 7: a corridor 20 m east from 48.137, 11.575 with the access points ...:01 and ...:02 */
	private final StubData data = StubData.sample();

	@Before
	public void startServer() throws Exception {
		rig.serve(data);
	}

	@Test
	public void scansOfAKnownLocationGetItsBundlesAndPositions() throws Exception {
		Locator locator = rig.boundLocator();
		// -73 dBm is 59 %, as both access points were measured in the corridor's middle
		rig.await("a WiFi position", 200,
				() -> rig.wifiScan(ap("ap0", "00:11:22:33:44:01", -73), ap("ap1", "00:11:22:33:44:02", -73)),
				() -> locator.getLocation().getPosSourceKind() == 2);
		// The location the service found from the two access points.
		assertEquals(7, LocationServiceManager.getInstance().getActiveLocationID());
		File location = new File(rig.app().getFilesDir(), "Location_7");
		assertTrue(new File(location, "WifiRefMap/WifiMap.dat").exists());
		// Revision 1, version 1 of the WiFi bundle is installed for location 7.
		assertTrue(new File(location, "WifiRefMap/.bundle_Rev_1_Ver_1").exists());
		assertTrue(new File(location, "BeaconRefMap/BeaconMap.dat").exists());

		Location position = locator.getLocation();
		// the five scans lie 4 m apart from the corridor's start, the middle one at 8 m
		Gps_Pos middle = MapTileSystem.locationPosToLatLong(8, 0, new Gps_Pos(48.137, 11.575));
		assertEquals(middle.latitude, position.getLatitude(), 1e-6);
		assertEquals(middle.longitude, position.getLongitude(), 1e-6);
		// The fix names the location whose map produced it.
		assertEquals(7, position.getExtras().getInt("LOCATION_ID"));
	}

	@Test
	public void theFirstPositionInTheNextLocationComesFromItsMapAlone() throws Exception {
		// location 8: the same corridor with access points of its own, 300 m east of location 7's
		RefLocation annex = new RefLocation(8, "Annex", 48.137, 11.575);
		RefLocation.Route corridor = annex.wifi.route("Corridor", 0, 0, new Pos2D(300, 0), new Pos2D(320, 0));
		// i = 2 gives 60 and 60, the only scan with equal strengths, which the two -73 dBm (59 %)
		// readings match. It lies at 308 m, as asserted below.
		for (int i = 0; i <= 4; i++) {
			corridor.scan("00:11:22:33:55:01", 90 - 15 * i, "00:11:22:33:55:02", 30 + 15 * i);
		}
		data.put(annex);
		Locator locator = rig.boundLocator();
		rig.await("a WiFi position in 7", 200,
				() -> rig.wifiScan(ap("ap0", "00:11:22:33:44:01", -73), ap("ap1", "00:11:22:33:44:02", -73)),
				() -> locator.getLocation().getPosSourceKind() == 2);
		// A kind-2 fix is still true from location 7, so the wait also needs LOCATION_ID 8.
		rig.await("a WiFi position in 8", 200,
				() -> rig.wifiScan(ap("ap0", "00:11:22:33:55:01", -73), ap("ap1", "00:11:22:33:55:02", -73)),
				() -> locator.getLocation().getPosSourceKind() == 2 && locator.getLocation().getExtras().getInt("LOCATION_ID") == 8);
		Gps_Pos middle = MapTileSystem.locationPosToLatLong(308, 0, new Gps_Pos(48.137, 11.575));
		assertEquals(middle.latitude, locator.getLocation().getLatitude(), 1e-6);
		assertEquals(middle.longitude, locator.getLocation().getLongitude(), 1e-6);
	}

	@Test
	public void scansOfAnUnknownLocationLeaveTheServiceWhereItWas() throws Exception {
		rig.boundLocator();
		rig.wifiScan(ap("ap0", "00:99:99:99:99:01", -60), ap("ap1", "00:99:99:99:99:02", -70));
		// the second lookup starts after the first one's answer was taken
		rig.await("two lookups", () -> data.locationRequests.get() >= 2);
		// No location was made active and no bundle folder was created.
		assertEquals(-1, LocationServiceManager.getInstance().getActiveLocationID());
		assertEquals(0, rig.app().getFilesDir().list((dir, name) -> name.startsWith("Location_")).length);
	}

	@Test
	public void serviceRegistersItsProviderAndTakesTheScanIntervalOfTheServer() throws Exception {
		data.scanIntervalInMsec = 1000;
		// Turns on useBLE in the app's meta-data before the service starts.
		rig.setMetaData("useBLE", true);
		rig.boundLocator();
		// The stub server records providers by authority owner; the service must register
		// WalkItemsProvider.AUTHORITY there.
		rig.await("the registration", () -> data.registeredProviders.containsKey("com.calterix.android.locator"));
		assertEquals(WalkItemsProvider.AUTHORITY, data.registeredProviders.get("com.calterix.android.locator"));
		Object scanner = field(Beacon_ActScanResultProvider.getInstance(), "beaconScanner");
		// 1000 ms are 5 ticks of 200 ms
		rig.await("the scan interval", () -> Integer.valueOf(5).equals(field(scanner, "scanSequMod")));
	}

	/**
	 * Reads a field declared on the object's own runtime class, not on its superclasses; any
	 * reflection failure becomes an AssertionError.
	 */
	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
