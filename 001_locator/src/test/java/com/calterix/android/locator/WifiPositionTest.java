package com.calterix.android.locator;

import static com.calterix.android.locator.LocatorTestRig.ap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import com.calterix.android.locator.base.DevelopInterface;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.Gps_Pos;
import com.calterix.android.locator.math.MapTileSystem;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.stubs.RefDataWriter;
import com.calterix.stubs.RefLocation;
import com.calterix.stubs.StubData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WiFi scans from the device's WifiManager become the position the Locator client receives. */
@RunWith(RobolectricTestRunner.class)
public class WifiPositionTest {

	private static final String AP1 = "00:11:22:33:66:01";
	private static final String AP2 = "00:11:22:33:66:02";
	private static final String AP3 = "00:11:22:33:66:03";
	private static final double LAT = 48.137;
	private static final double LON = 11.575;

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	/** The device finishes scans with these results until the Locator's WiFi position meets the condition. */
	private Location scan(Locator locator, Predicate<Location> condition, ScanResult... aps) throws Exception {
		// a scan every 200 ms, as often as the calculation takes one
		rig.await("the position", 200, () -> rig.wifiScan(aps), () -> {
			Location l = locator.getLocation();
			return l.getPosSourceKind() == 2 && condition.test(l);
		});
		return locator.getLocation();
	}

	private static double longitudeAt(float x) {
		return MapTileSystem.locationPosToLatLong(x, 5000, new Gps_Pos(LAT, LON)).longitude;
	}

	private static List<String> macsOf(String[] scanList) {
		List<String> macs = new ArrayList<String>();
		for (String line : scanList) {
			macs.add(line.split(" ")[0].substring(4));
		}
		return macs;
	}

	@Test
	public void scansNearTheRouteGiveItsPositionsAtItsLevel() throws Exception {
		rig.serve(new StubData());
		// a corridor 40 m eastwards from the GPS reference on level 2, measured at 0, 10, 20, 30 m
		RefLocation loc = new RefLocation(45, "Wing", LAT, LON);
		loc.wifi.route("Corridor", 2, 6, new Pos2D(5000, 5000), new Pos2D(5040, 5000))
				.scan(AP1, 99, AP2, 40, AP3, 10).scan(AP1, 70, AP2, 70, AP3, 25)
				.scan(AP1, 40, AP2, 99, AP3, 40).scan(AP1, 10, AP2, 70, AP3, 99);
		loc.excludedSsids.add("Guest");
		RefDataWriter.install(rig.app().getFilesDir(), loc);

		Locator locator = rig.boundLocator();
		rig.switchToLocation(45);
		LocationServiceBundleDataProvider data = LocationServiceBundleDataProvider.getInstance();
		rig.await("the reference data", () -> data.getWifiRefRouteMap() != null && data.getApExcludeTable() != null);

		// at the start of the corridor
		Location start = scan(locator, l -> true, ap("Corp", AP1, -40), ap("Corp", AP2, -82), ap("Corp", AP3, -95),
				ap("Guest", "00:11:22:33:66:09", -40));
		assertEquals(LAT, start.getLatitude(), 1e-7);
		assertEquals(LON, start.getLongitude(), 1e-7);
		assertEquals(2, start.getLevel());
		assertEquals(45, start.getExtras().getInt("LOCATION_ID"));
		// the settings the chain computed with, as DevelopInterface dumps them
		assertTrue(Arrays.asList(DevelopInterface.getInstance().getSettings()).contains("NormalDistribution_On  true"));

		// the guest network's access point is in the scan, but not in the scan after the AP step
		assertTrue(locator.serviceStartGetWifiScans());
		rig.await("reply 100", () -> locator.getWifiScanResult() != null);
		String[] raw = locator.getWifiScanResult();
		assertTrue(macsOf(raw).contains("00:11:22:33:66:09"));
		assertTrue(locator.serviceStartGetWifiScansAfterAp());
		rig.await("reply 101", () -> locator.getWifiScanResult() != raw);
		assertEquals(Arrays.asList(AP1, AP2, AP3), macsOf(locator.getWifiScanResult()));

		// walking east to the 30 m mark, then back towards 20 m: the position follows along the corridor
		Location east = scan(locator, l -> l.getLongitude() > longitudeAt(5025),
				ap("Corp", AP1, -95), ap("Corp", AP2, -68), ap("Corp", AP3, -55));
		assertEquals(LAT, east.getLatitude(), 1e-7);
		assertTrue(east.getLongitude() <= longitudeAt(5030) + 1e-7);
		Location back = scan(locator, l -> l.getLongitude() < east.getLongitude() - 1e-7,
				ap("Corp", AP1, -82), ap("Corp", AP2, -55), ap("Corp", AP3, -82));
		assertEquals(LAT, back.getLatitude(), 1e-7);
		assertTrue(back.getLongitude() >= longitudeAt(5020) - 1e-7);
		assertEquals(2, back.getLevel());
		assertEquals(1f, back.getExtras().getFloat("LEVEL_QUALITY"), 0);
	}
}
