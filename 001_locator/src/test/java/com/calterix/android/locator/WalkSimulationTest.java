/*
 * Drives the locator service through its walk simulation: commands and walk items are inserted
 * into the WalkItemsProvider, and each test waits until the bound Locator client shows a fresh
 * position of the expected source kind. Location 7, served before every test body, carries five
 * reference scans along its corridor, with AP1 fading and AP2 growing from west to east. The walk
 * items and the matching device scans are built from the same percent table, so a replayed item
 * and a real scan at one index carry the same signals. The tests check the direction of movement,
 * the replay of a recorded walk, the delivery of each item kind inserted, and what happens once
 * simulation is switched off.
 */
package com.calterix.android.locator;

import static com.calterix.android.locator.LocatorTestRig.ap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.calterix.android.locator.beacon.Beacon_MyScanResult;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.gps.Gps_ActScanResultProvider;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.walksimu.Beacon_WalkItem;
import com.calterix.android.locator.walksimu.Gps_WalkItem;
import com.calterix.android.locator.walksimu.Magnetic_WalkItem;
import com.calterix.android.locator.walksimu.Orientation_WalkItem;
import com.calterix.android.locator.walksimu.Pressure_WalkItem;
import com.calterix.stubs.RefLocation;
import com.calterix.stubs.StubData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks replayed through the WalkItemsProvider into the running service. Location 7 is a 20 m
 * corridor from west to east, AP1 strong at its west end, AP2 at its east end.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkSimulationTest {

	/**
	 * Both MACs appear in the reference scans, in every generated item and in every device scan,
	 * with their percents moving in opposite directions along the corridor.
	 */
	private static final String AP1 = "00:11:22:33:44:01";
	private static final String AP2 = "00:11:22:33:44:02";

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	/**
	 * Each test that waits for a position binds this first, because nextPosition reads the tact ID
	 * and location from it.
	 */
	private Locator locator;

	@Before
	public void startServer() throws Exception {
		RefLocation loc = new RefLocation(7, "Hall", 48.137, 11.575);
		RefLocation.Route route = loc.wifi.route("Corridor", 0, 0, new Pos2D(5000, 5000), new Pos2D(5020, 5000));
		for (int i = 0; i <= 4; i++) {
			// Scan i holds AP1 at 90 - 15i and AP2 at 30 + 15i percent: i=0 gives 90/30, i=2 gives
			// 60/60 and i=4 gives 30/90, so the two signals swap ends across the corridor.
			route.scan(AP1, 90 - 15 * i, AP2, 30 + 15 * i);
		}
		rig.serve(new StubData().put(loc));
	}

	/** Switches to location 7 by message 4 and waits for its map. */
	private void enterLocation() throws Exception {
		rig.switchToLocation(7);
		rig.await("the map", () -> LocationServiceBundleDataProvider.getInstance().getWifiRefRouteMap() != null);
	}

	/** Inserts into the provider that the manifest names for the authority. */
	private void insert(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		// Each call inserts one key/value pair, either a command under CMD or one item under
		// WALK_ITEM.
		rig.app().getContentResolver().insert(Uri.parse("content://" + WalkItemsProvider.AUTHORITY + "/walkitems"), values);
	}

	/** The rssi whose signal percent is p. */
	private static int rssi(int p) {
		// Adding 98 before the integer division rounds 45p/99 up: p=90 gives 4148/99 = 41, so rssi
		// -59; p=30 gives 1448/99 = 14, so rssi -86; p=0 gives -100 and p=99 gives -55.
		return -100 + (p * 45 + 98) / 99;
	}

	/** A wifi walk item of the corridor's i-th scan (0 west .. 4 east), its elements adjacent as toXML writes them. */
	private static String wifiItem(int i) {
		// Uses the same percents as reference scan i, so item i carries that scan's signals, and
		// every item has timestamp 0.
		return "scan timestamp=\"0\"> <ap ssid=\"a\" mac=\"" + AP1 + "\" rssi=\"" + rssi(90 - 15 * i) + "\" />"
				+ "<ap ssid=\"b\" mac=\"" + AP2 + "\" rssi=\"" + rssi(30 + 15 * i) + "\" /></scan>";
	}

	/** The device's wifi scan at the corridor's i-th scan. */
	private void deviceScan(int i) {
		// Gives the device WifiManager the same signals as wifiItem(i), so a real scan and a
		// replayed item at one index match.
		rig.wifiScan(ap("a", AP1, rssi(90 - 15 * i)), ap("b", AP2, rssi(30 + 15 * i)));
	}

	/**
	 * Runs the step, again every 3 s, until the client has a new valid position of the source kind
	 * (the service's "no position yet" placeholder is of kind 1 too).
	 */
	private Location nextPosition(int sourceKind, Runnable step) throws Exception {
		// The tact ID is read before the first step, so only a position published after this call
		// satisfies the wait.
		int tact = locator.getTactID();
		// The step runs at once and then every 3000 ms until all three conditions hold together; a
		// new tact is not enough unless the location is also valid and of the requested kind.
		rig.await("a position of kind " + sourceKind, 3000, step, () -> locator.getTactID() != tact
				&& locator.getLocation().isValid() && locator.getLocation().getPosSourceKind() == sourceKind);
		return locator.getLocation();
	}

	@Test
	public void walkItemsGivePositionsAlongTheCorridor() throws Exception {
		locator = rig.boundLocator();
		insert("CMD", "SIMU_ON");
		List<Location> walk = new ArrayList<Location>();
		for (int i = 0; i <= 4; i++) {
			String item = wifiItem(i);
			// Copying the item into a local lets the lambda capture it, and the item is reinserted
			// every 3 s until its position arrives.
			walk.add(nextPosition(2, () -> insert("WALK_ITEM", item)));
		}
		float[] metres = new float[1];
		for (int i = 1; i < walk.size(); i++) {
			Location from = walk.get(i - 1);
			Location to = walk.get(i);
			// The corridor keeps y at 5000, so consecutive positions share a latitude within 1e-6
			// degrees while the longitude must grow at each step.
			assertEquals(from.getLatitude(), to.getLatitude(), 1e-6);
			assertTrue("eastwards", to.getLongitude() > from.getLongitude());
		}
		android.location.Location.distanceBetween(walk.get(0).getLatitude(), walk.get(0).getLongitude(),
				walk.get(4).getLatitude(), walk.get(4).getLongitude(), metres);
		// The first and last positions must lie more than 4 m apart and no farther apart than the
		// corridor's 20 m length.
		assertTrue(metres[0] + " m", metres[0] > 4 && metres[0] <= 20);

		// back to the device: its scan at the west end turns the position round
		insert("CMD", "SIMU_OFF");
		Location back = nextPosition(2, () -> deviceScan(0));
		assertTrue("westwards", back.getLongitude() < walk.get(4).getLongitude());
	}

	@Test
	public void recordedWalkReplaysIntoTheSamePositions() throws Exception {
		locator = rig.boundLocator();
		rig.gpsFix(48.2, 11.6, 5f); // early: untriggered, the GPS scan ends about 9 s after the start
		enterLocation();
		List<Location> walked = new ArrayList<Location>();
		walked.add(nextPosition(2, () -> deviceScan(0)));
		walked.add(nextPosition(2, () -> deviceScan(4)));
		// The walk recorded from the device scans and the GPS fix above comes back as one string
		// in the reply bundle.
		String walk = rig.request(LocatorService.MSG_CREATE_VIRTUAL_WALK_FROM_RECORDER, null, true).getString("PAR_CREATE_VIRTUAL_WALK_FROM_RECORDER");

		// replayed into a fresh service
		rig.reset();
		locator = rig.boundLocator();
		enterLocation();
		insert("CMD", "SIMU_ON");
		List<Location> replayed = new ArrayList<Location>();
		// Splits the recorded walk into scan and gps items using lazy matches, and group 1 drops
		// each item's leading '<', as insert expects.
		Matcher items = Pattern.compile("<(scan .*?</scan>|gps .*?/>)").matcher(walk);
		while (items.find()) {
			String item = items.group(1);
			// GPS items are inserted once without waiting, because only scan items are paired with
			// a wifi position in replayed.
			if (item.startsWith("gps")) {
				insert("WALK_ITEM", item);
			} else {
				replayed.add(nextPosition(2, () -> insert("WALK_ITEM", item)));
			}
		}
		// The replayed GPS item must have reached the GPS provider with the recorded latitude of
		// 48.2.
		assertEquals(48.2, Gps_ActScanResultProvider.getInstance().getLocation().getLatitude(), 1e-9);
		// Both runs must give the same number of wifi positions, and the walk text serves as the
		// failure message.
		assertEquals(walk, walked.size(), replayed.size());
		for (int i = 0; i < walked.size(); i++) {
			assertEquals(walked.get(i).getLatitude(), replayed.get(i).getLatitude(), 1e-9);
			assertEquals(walked.get(i).getLongitude(), replayed.get(i).getLongitude(), 1e-9);
		}
	}

	@Test
	public void eachKindOfWalkItemReachesItsProvider() throws Exception {
		rig.setMetaData("isDebug", true);
		locator = rig.boundLocator();
		insert("CMD", "SIMU_ON");
		// items as their toXML writes them, without the leading '<'
		insert("WALK_ITEM", "scan timestamp=\"0\"> <ap ssid=\"a\" mac=\"00:11:22:33:66:01\" rssi=\"-60\" />"
				+ "<ap ssid=\"b\" mac=\"00:11:22:33:66:02\" rssi=\"-70\" /></scan>");
		Beacon_MyScanResult b1 = new Beacon_MyScanResult();
		b1.BSSID = "aa:bb:cc:dd:ee:01";
		b1.rssi = -50;
		Beacon_MyScanResult b2 = new Beacon_MyScanResult();
		b2.BSSID = "aa:bb:cc:dd:ee:02";
		b2.rssi = -70;
		String bt = new Beacon_WalkItem(0, new ArrayList<Beacon_MyScanResult>(Arrays.asList(b1, b2))).toXML();
		assertTrue(bt, bt.endsWith("</bt_scan>"));
		// substring(1) removes the '<' that each toXML result starts with, matching the scan
		// string inserted above.
		insert("WALK_ITEM", bt.substring(1));
		insert("WALK_ITEM", new Pressure_WalkItem(1, 1013.25f).toXML().substring(1));
		insert("WALK_ITEM", new Magnetic_WalkItem(1, 47.5f).toXML().substring(1));
		insert("WALK_ITEM", new Orientation_WalkItem(1, 123f).toXML().substring(1));
		insert("WALK_ITEM", new Gps_WalkItem(LocatorTestRig.fix(48.2, 11.6, 5f)).toXML().substring(1));

		// The step does nothing because the gps item is already inserted, so this call only waits
		// for the kind 1 position at 48.2, 11.6.
		Location loc = nextPosition(1, () -> { });
		assertEquals(48.2, loc.getLatitude(), 1e-6);
		assertEquals(11.6, loc.getLongitude(), 1e-6);
		// RAW_DATA must carry the simulated wifi MACs and the pressure, magnetic and orientation
		// values, with 123f printed as 123.0.
		String raw = loc.getExtras().getString("RAW_DATA");
		assertTrue(raw, raw.contains("00:11:22:33:66:01") && raw.contains("00:11:22:33:66:02"));
		assertTrue(raw, raw.matches(".*<pressure [^>]*value=\"1013.25\".*"));
		assertTrue(raw, raw.matches(".*<magnetic [^>]*value=\"47.5\".*"));
		assertTrue(raw, raw.matches(".*<orientation [^>]*value=\"123.0\".*"));
		assertTrue(locator.serviceStartGetBeaconScans());
		rig.await("the beacon scan", () -> locator.getBeaconScanResult() != null);
		String beacons = Arrays.toString(locator.getBeaconScanResult());
		assertTrue(beacons, beacons.contains("aa:bb:cc:dd:ee:01") && beacons.contains("aa:bb:cc:dd:ee:02"));

		// after the switch back the position threads find no scan, and wait for one
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		List<Thread> threads = new ArrayList<Thread>();
		// The position threads are found by name among all live threads, and exactly one wifi, one
		// GPS and one beacon thread must exist.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().matches("(Wifi|Gps|Beacon)CalcPosition")) {
				threads.add(t);
			}
		}
		assertEquals(3, threads.size());
		long[] before = new long[3];
		for (int i = 0; i < 3; i++) {
			before[i] = mx.getThreadCpuTime(threads.get(i).getId());
		}
		insert("CMD", "SIMU_OFF");
		Thread.sleep(1500);
		for (int i = 0; i < 3; i++) {
			// CPU time is given in nanoseconds, so dividing by 1000000 gives ms; staying under 100
			// ms in the 1.5 s after SIMU_OFF means the thread waited instead of computing
			// repeatedly.
			long busyMs = (mx.getThreadCpuTime(threads.get(i).getId()) - before[i]) / 1000000;
			assertTrue(threads.get(i).getName() + " busy " + busyMs + " ms", busyMs < 100);
		}
	}

	@Test
	public void simulationOffReturnsToTheDevicesGpsAndKeepsWifiIgnored() throws Exception {
		// With ignoreWIFI set, starting and stopping a server walk must register no receiver for
		// wifi scan results, and the device's GPS fix must still reach the GPS provider.
		rig.setMetaData("ignoreWIFI", true);
		rig.start();
		rig.request(LocatorService.MSG_START_SERVERWALK, null, false);
		rig.request(LocatorService.MSG_STOP_SERVERWALK, null, false);
		assertFalse(rig.receiverFor(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		rig.gpsFix(48.3, 11.7, 5f);
		rig.await("the device's fix", () -> Gps_ActScanResultProvider.getInstance().getLocation() != null);
	}
}
