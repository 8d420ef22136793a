/*
 * Tests the beacon path at two depths. End to end, simulated BLE sightings must reach a bound
 * Locator as a source kind 3 position on a reference route. Unit by unit, the ref point pool, the
 * finder, the post processor, the quality table and scan serialization are called directly.
 * RefDataWriter writes the reference locations into the app's files directory, and switching the
 * shared data provider to a location's ID loads them, with the awaited data arriving later. The
 * post processor test publishes positions to the shared provider and restarts it afterwards.
 */
package com.calterix.android.locator.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.calterix.android.locator.Location;
import com.calterix.android.locator.Locator;
import com.calterix.android.locator.LocatorTestRig;

import com.calterix.android.locator.base.AppContextHolder;
import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.beacon.position_finder.BeaconPositionFinder;
import com.calterix.android.locator.beacon.position_post_processor.Beacon_PositionPostProcessor;
import com.calterix.android.locator.beacon.ref_point_pool_processor.Beacon_RefPointPoolProcessor;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.Gps_Pos;
import com.calterix.android.locator.math.MapTileSystem;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.stubs.RefDataWriter;
import com.calterix.stubs.RefLocation;
import com.calterix.stubs.StubData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Beacon sightings through the running LocatorService to a Locator; the beacon position rules: the finder's ranking of the reference points, the post processor's
 * damping, and the beacon data of the active location (quality table, GPS reference).
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconPositionTest {

	/**
	 * Lower case, as the service prints them; device() upper-cases them for the shadow, and reply
	 * 104 is matched against this form.
	 */
	private static final String B1 = "aa:bb:cc:dd:ee:01";
	private static final String B2 = "aa:bb:cc:dd:ee:02";

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	/**
	 * The shared provider; switchToLocation on it loads a location's beacon data, part of which
	 * the tests await.
	 */
	private LocationServiceBundleDataProvider data;

	@Before
	public void setRoot() {
		// Points the file roots at the same files directory RefDataWriter.install writes to.
		FileDirs.getInstance().setRootDir(RuntimeEnvironment.getApplication().getFilesDir());
		data = LocationServiceBundleDataProvider.getInstance();
	}

	/**
	 * Arguments alternate a MAC string and an Integer rssi, so an odd count throws
	 * ArrayIndexOutOfBoundsException and any other rssi type fails the cast.
	 */
	private static Beacon_Scan scan(Object... macAndRssi) {
		Beacon_Scan scan = new Beacon_Scan();
		for (int i = 0; i < macAndRssi.length; i += 2) {
			scan.addBeaconInfo(new BeaconInfo((String) macAndRssi[i], (Integer) macAndRssi[i + 1], "", (short) 0));
		}
		return scan;
	}

	private static Beacon_Position position(float x, float y) {
		Beacon_Position pos = new Beacon_Position();
		pos.setRefPoint(new Beacon_RefPoint(x, y, 0, 0, null));
		return pos;
	}

	/** A sighted beacon whose name, as from Android 12 on, needs the BLUETOOTH_CONNECT permission. */
	private static BluetoothDevice device(String mac) {
		// With security exceptions switched on, calls on the device that need a permission throw,
		// and the position must still arrive.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac.toUpperCase());
		shadowOf(device).setShouldThrowSecurityExceptions(true);
		return device;
	}

	@Test
	public void beaconsNearARouteGiveALocatorPositionOnIt() throws Exception {
		RefLocation loc = new RefLocation(7, "Hall", 48.137, 11.575);
		// Scans are 10 m apart at x 10, 20 and 30: B1 weakens from -50 to -90 while B2 strengthens
		// from -90 to -50.
		loc.beacon.route("Corridor", 0, 0, new Pos2D(10, 10), new Pos2D(40, 10))
				.scan(B1, -50, B2, -90).scan(B1, -70, B2, -70).scan(B1, -90, B2, -50);
		RefDataWriter.install(rig.app().getFilesDir(), loc);
		// the update service has no newer bundles
		rig.serve(new StubData());
		rig.setMetaData("useBLE", true);
		// the user grants what the manifest asks for
		shadowOf(rig.app()).grantPermissions(rig.app().getPackageManager()
				.getPackageInfo(rig.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Locator locator = rig.boundLocator();
		rig.switchToLocation(7);

		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// The service registers its LE scan callback in the background, and the first registered
		// callback receives the fake sightings.
		rig.await("the BLE scan", () -> !adapter.getLeScanCallbacks().isEmpty());
		BluetoothAdapter.LeScanCallback callback = adapter.getLeScanCallbacks().iterator().next();
		// seen where the route's third scan was taken, 20 m along it
		Runnable sightings = () -> {
			callback.onLeScan(device(B1), -90, new byte[0]);
			callback.onLeScan(device(B2), -50, new byte[0]);
		};
		// Each poll sends both sightings again, matching the third scan, until the client reports
		// source kind 3.
		rig.await("a beacon position", () -> {
			sightings.run();
			return locator.getLocation().getPosSourceKind() == 3;
		});
		Location position = locator.getLocation();
		// The expected point is x 30, y 10 in the location's metric grid, converted with its GPS
		// reference and checked to 1e-6 degrees.
		Gps_Pos onRoute = MapTileSystem.locationPosToLatLong(30, 10, new Gps_Pos(loc.latitude, loc.longitude));
		assertEquals(onRoute.latitude, position.getLatitude(), 1e-6);
		assertEquals(onRoute.longitude, position.getLongitude(), 1e-6);
		assertEquals(7, position.getExtras().getInt("LOCATION_ID"));

		// 104 lists the last scan
		rig.await("both beacons in reply 104", () -> {
			sightings.run();
			String[] scans = locator.getBeaconScanResult();
			// Each poll checks the list from the previous request before asking again, so the
			// first poll sees null; the reply lists the stronger beacon first, B2 at -50 and then
			// B1 at -90.
			locator.serviceStartGetBeaconScans();
			return scans != null && scans.length == 2 && scans[0].startsWith("mac=" + B2 + " rssi=-50")
					&& scans[1].startsWith("mac=" + B1 + " rssi=-90");
		});
	}

	@Test
	public void withoutUseBLEAWalkLeavesTheBeaconScanOff() throws Exception {
		rig.setMetaData("useBLE", false);
		rig.start();
		rig.request(10, null, false);
		rig.request(11, null, false);
		// With useBLE false, the two requests leave no thread named Timer BeaconScan alive.
		assertFalse(LocatorTestRig.threadAlive("Timer BeaconScan"));
	}

	@Test
	public void finderRanksTheMatchingRefPointFirstAndIgnoresUnknownBeacons() throws Exception {
		RefLocation loc = new RefLocation(31, "Hall", 48.137, 11.575);
		loc.beacon.route("Corridor", 0, 0, new Pos2D(10, 10), new Pos2D(40, 10))
				.scan(B1, -50, B2, -90).scan(B1, -70, B2, -70).scan(B1, -90, B2, -50);
		RefDataWriter.install(RuntimeEnvironment.getApplication().getFilesDir(), loc);
		data.switchToLocation(31);
		// The map loads in the background, and switching to 31 again must return the very same
		// object.
		rig.await("the beacon map", () -> data.getBeaconRefRouteMap() != null);
		Beacon_ReferenceRouteMap map = data.getBeaconRefRouteMap();
		assertEquals(31, map.getLocationID());
		// asking again for the loaded location keeps its map
		data.switchToLocation(31);
		assertSame(map, data.getBeaconRefRouteMap());

		// seen where the second scan was taken, plus a strong beacon the map does not know
		Beacon_Scan scan = scan(B1, -70, B2, -70, "aa:bb:cc:dd:ee:99", -40);
		map.getMacAdrRouteHelper().loadNeededRoutesForScan(scan);
		ArrayList<Beacon_RefPoint> refPoints = new Beacon_RefPointPoolProcessor().createRefPoints(map, scan);
		// There is one ref point per reference scan, and the unknown beacon adds none.
		assertEquals(3, refPoints.size());
		ArrayList<Beacon_Position> ranked = new BeaconPositionFinder().getPossiblePositions(refPoints, scan);

		// The second scan lies 10 m along the route at x 20, y 10 and matches the sighting, giving
		// 1.0; results never rise down the list, and the third is below 0.5.
		assertEquals(20, ranked.get(0).getX(), 0.01);
		assertEquals(10, ranked.get(0).getY(), 0.01);
		assertEquals(1.0, ranked.get(0).getResult(), 1e-6);
		for (int i = 1; i < ranked.size(); i++) {
			assertTrue(ranked.get(i - 1).getResult() >= ranked.get(i).getResult());
		}
		assertTrue(ranked.get(2).getResult() < 0.5);
	}

	@Test
	public void postProcessorTakesTheBestCandidateThenDampsJumps() {
		Beacon_PositionPostProcessor postProcessor = new Beacon_PositionPostProcessor();
		// An empty candidate list gives null.
		assertNull(postProcessor.doPostProcessing(new ArrayList<Beacon_Position>()));
		// positions were published before
		Beacon_PositionProvider.getInstance().setBeaconPosition(position(5, 5));
		// Two published positions at 5,5 give the processor a history, and the finally block
		// restarts the provider so that no later test inherits them.
		Beacon_PositionProvider.getInstance().setBeaconPosition(position(5, 5));
		try {
			ArrayList<Beacon_Position> candidates = new ArrayList<Beacon_Position>();
			candidates.add(position(10, 10));
			candidates.add(position(30, 30));
			Beacon_Position first = postProcessor.doPostProcessing(candidates);
			// The first candidate is taken as it is, not averaged with 30,30.
			assertEquals(10, first.getX(), 1e-4);
			assertEquals(10, first.getY(), 1e-4);

			// a jump 20 m away within a moment moves the position only a part of the way
			candidates = new ArrayList<Beacon_Position>();
			candidates.add(position(30, 10));
			Beacon_Position next = postProcessor.doPostProcessing(candidates);
			// The 20 m jump from x 10 to 30 moves x by at least 3 m (0.15 × 20) and by less than 5
			// m (0.25 × 20), so x lands between 13 and 15 while y stays at 10.
			assertTrue(next.getX() >= 10 + 20 * 0.15f - 1e-3 && next.getX() < 10 + 20 * 0.25f);
			assertEquals(10, next.getY(), 1e-4);

			// with space interpolation alone, results that are all 1 give the mean of the candidates
			Beacon_PositionPostProcessor space = new Beacon_PositionPostProcessor();
			space.notifySettingsChanged("SpaceInterpolation_On", "true");
			space.notifySettingsChanged("TimeInterpolation_On", "false");
			candidates = new ArrayList<Beacon_Position>(Arrays.asList(position(10, 10), position(30, 30)));
			candidates.get(0).setResult(1);
			candidates.get(1).setResult(1);
			// With equal results, the mean of (10,10) and (30,30) gives x 20.
			assertEquals(20, space.doPostProcessing(candidates).getX(), 1e-4);
		} finally {
			Beacon_PositionProvider.getInstance().restart();
		}
	}

	@Test
	public void beaconDataFollowsTheLocationAndTheQualityTableOrdersTheBeacons() throws Exception {
		RefLocation first = new RefLocation(32, "First", 48.0, 11.0);
		RefLocation second = new RefLocation(33, "Second", 50.0, 8.0);
		// quality by MAC: {up to level 50, weight}; in the second location B2 is weak but reliable
		first.beacon.quality.put(B1, new short[] { 50, 9 });
		// In the first location B1's weight of 9 beats B2's 1, so B1 sorts first even though its
		// -80 is weaker than B2's -50; the second location swaps both the weights and the order.
		first.beacon.quality.put(B2, new short[] { 50, 1 });
		second.beacon.quality.put(B1, new short[] { 50, 1 });
		second.beacon.quality.put(B2, new short[] { 50, 9 });
		RefDataWriter.install(RuntimeEnvironment.getApplication().getFilesDir(), first);
		RefDataWriter.install(RuntimeEnvironment.getApplication().getFilesDir(), second);

		data.switchToLocation(32);
		// The GPS reference is read straight after the switch, while the quality table is awaited.
		assertEquals(48.0, data.getBeaconGpsRef().getLatitude(), 1e-9);
		rig.await("the quality table", () -> data.getBeaconQuality1Table() != null);
		assertEquals(B1, scan(B1, -80, B2, -50).getSortedBeaconInfosByQuality1MaxFirst().get(0).getMacAddress().toString());

		data.switchToLocation(33);
		assertEquals(50.0, data.getBeaconGpsRef().getLatitude(), 1e-9);
		rig.await("the quality table", () -> data.getBeaconQuality1Table() != null);
		ArrayList<BeaconInfo> sorted = scan(B1, -50, B2, -80).getSortedBeaconInfosByQuality1MaxFirst();
		assertEquals(B2, sorted.get(0).getMacAddress().toString());
		assertEquals(B1, sorted.get(1).getMacAddress().toString());
		Beacon_Quality1Table table = data.getBeaconQuality1Table();
		// Switching again to the active location keeps the same table object.
		data.switchToLocation(33);
		assertSame(table, data.getBeaconQuality1Table());
	}

	@Test
	public void aQualityStepAboveLevel50LoadsAndATruncatedMapDoesNot() throws Exception {
		RefLocation loc = new RefLocation(34, "Hall", 48.137, 11.575);
		loc.beacon.route("Corridor", 0, 0, new Pos2D(10, 10), new Pos2D(40, 10)).scan(B1, -50).scan(B1, -90);
		// The table has two steps, weight 3 up to level 10 and weight 9 up to level 60; level 49
		// falls in the second step, so GetQuality returns 9.
		loc.beacon.quality.put(B1, new short[] { 10, 3, 60, 9 });
		// the last byte of the route's measure reference is missing
		byte[] mapFile = RefDataWriter.bundleFiles(loc, "BeaconRefMap").get("BeaconMap.dat");
		// Removing one byte makes deserialize return false; installed in place of the map, the
		// truncated file leaves no beacon map once the loader thread ends, while the quality table
		// still loads.
		byte[] truncated = Arrays.copyOf(mapFile, mapFile.length - 1);
		assertFalse(new Beacon_ReferenceRouteMap("BeaconRefMap", 34).deserialize(new Deserializer(new ByteArrayInputStream(truncated))));
		loc.beacon.extraFiles.put("BeaconMap.dat", truncated);
		RefDataWriter.install(RuntimeEnvironment.getApplication().getFilesDir(), loc);
		data.switchToLocation(34);
		rig.await("the quality table", () -> data.getBeaconQuality1Table() != null);
		assertEquals(9, data.getBeaconQuality1Table().GetQuality(new MacAddress(B1), (short) 49));
		rig.await("the map load", () -> !LocatorTestRig.threadAlive("RefMapRouteLoaderThread"));
		assertNull(data.getBeaconRefRouteMap());
	}

	@Test
	public void aScanKeepsTheLastReadingPerBeaconAndSerializesAndReadsWholeBeacons() {
		// B1 appears twice and only its later reading of -70 stays, so the RSSI-sorted list holds
		// two entries, -60 then -70.
		ArrayList<BeaconInfo> sorted = scan(B1, -50, B2, -60, B1, -70).getSortedBeaconInfosByRSSIMaxFirst();
		assertEquals(2, sorted.size());
		assertEquals(-60, sorted.get(0).getRssi());
		assertEquals(-70, sorted.get(1).getRssi());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The empty scan serializes successfully, then a one-beacon scan is appended to the same
		// buffer and its last byte is cut off.
		assertTrue(new Beacon_Scan().serialize(new Serializer(out)));
		// a scan whose beacon is cut short reads as failed
		scan(B1, -50).serialize(new Serializer(out));
		byte[] truncated = Arrays.copyOf(out.toByteArray(), out.size() - 1);
		Deserializer des = new Deserializer(new ByteArrayInputStream(truncated));
		// The empty scan reads back, and the cut one fails.
		assertTrue(new Beacon_Scan().deserialize(des));
		assertFalse(new Beacon_Scan().deserialize(des));
	}

	@Test
	public void scanThreadKeepsRunningWithoutBluetooth() throws Exception {
		AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		// Bluetooth is reported as unsupported before the thread starts, so its handler receives
		// messages 1 and 0 without an adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BeaconScanThread thread = new BeaconScanThread();
		thread.start();
		rig.await("the scan thread's handler", () -> thread.mHandler != null);
		thread.mHandler.sendEmptyMessage(1);
		thread.mHandler.sendEmptyMessage(0);
		CountDownLatch handled = new CountDownLatch(1);
		// The posted runnable counts down only if the looper still runs after those messages,
		// which the 5 s wait checks; quit then stops the looper.
		thread.mHandler.post(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
		thread.mHandler.getLooper().quit();
	}
}
