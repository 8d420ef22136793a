package com.calterix.android.locator.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calterix.android.locator.LocatorTestRig;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.wifi.ap_processor.Wifi_ApProcessor;
import com.calterix.android.locator.wifi.position_finder.Wifi_PositionFinder;
import com.calterix.android.locator.wifi.position_post_processor.Wifi_PositionPostProcessor;
import com.calterix.stubs.RefDataWriter;
import com.calterix.stubs.RefLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the WiFi position finder, post processor and AP processor rest on, with a location's
 * reference data loaded the way the service loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

	/** fresh process singletons for each test */
	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	private static final String AP1 = "00:11:22:33:55:01";
	private static final String AP2 = "00:11:22:33:55:02";
	private static final String AP3 = "00:11:22:33:55:03";

	/** Location 41: one corridor, an exclude table for SSID "Guest" and a quality table favouring AP2. */
	@Before
	public void loadLocation() throws Exception {
		RefLocation loc = new RefLocation(41, "Rules", 48.137, 11.575);
		loc.wifi.route("Corridor", 0, 0, new Pos2D(5000, 5000), new Pos2D(5020, 5000))
				.scan(AP1, 90, AP2, 20, AP3, 50).scan(AP1, 20, AP2, 90, AP3, 50);
		loc.excludedSsids.add("Guest");
		loc.wifi.quality.put(AP1, new short[] { 50, 1 });
		loc.wifi.quality.put(AP2, new short[] { 50, 9 });
		File root = rig.app().getFilesDir();
		FileDirs.getInstance().setRootDir(root);
		RefDataWriter.install(root, loc);
		LocationServiceBundleDataProvider data = LocationServiceBundleDataProvider.getInstance();
		data.switchToLocation(41);
		rig.await("the reference data", () -> data.getWifiRefRouteMap() != null && data.getApExcludeTable() != null
				&& data.getApQuality1Table() != null);
	}

	private static AccessPointInfo ap(String mac, int percent, String ssid) {
		AccessPointInfo ap = new AccessPointInfo();
		ap.setMacAddress(new MacAddress(mac));
		ap.setSignalStrength(percent);
		ap.setSsid(ssid);
		return ap;
	}

	private static Wifi_Scan scan(AccessPointInfo... aps) {
		Wifi_Scan scan = new Wifi_Scan();
		for (AccessPointInfo ap : aps) {
			scan.addAP(ap);
		}
		return scan;
	}

	private static Wifi_RefPoint refPoint(float x, Wifi_Scan scan) {
		Wifi_RefPoint refPoint = new Wifi_RefPoint(x, 5000, 0, 0, null);
		refPoint.setRefScan(scan);
		return refPoint;
	}

	private static Wifi_Position position(float x) {
		Wifi_Position position = new Wifi_Position();
		position.setRefPoint(refPoint(x, scan()));
		return position;
	}

	@Test
	public void normalDistributionRanksTheMatchingRefPointFirstAlsoAtTheTopOfTheRange() {
		Wifi_RefPoint near = refPoint(5000, scan(ap(AP1, 100, ""), ap(AP2, 20, "")));
		Wifi_RefPoint far = refPoint(5010, scan(ap(AP1, 20, ""), ap(AP2, 100, "")));
		ArrayList<Wifi_Position> result = new Wifi_PositionFinder().getPossiblePositions(
				new ArrayList<Wifi_RefPoint>(Arrays.asList(far, near)), scan(ap(AP1, 100, ""), ap(AP2, 20, "")));
		assertEquals(2, result.size());
		assertSame(near, result.get(0).getRefPoint());
		assertEquals(1.0, result.get(0).getResult(), 1e-6);
		assertTrue(result.get(1).getResult() < 0.1);
		assertEquals(5000, result.get(0).getX(), 0);
	}

	@Test
	public void timeInterpolationMovesPartOfTheWayTowardsANewCandidate() {
		Wifi_PositionPostProcessor postProcessor = new Wifi_PositionPostProcessor();
		Wifi_PositionProvider provider = Wifi_PositionProvider.getInstance();
		for (int i = 0; i < 2; i++) {
			Wifi_Position fix = postProcessor.doPostProcessing(new ArrayList<Wifi_Position>(Arrays.asList(position(5000))));
			assertEquals(5000, fix.getX(), 0);
			provider.setWifiPosition(fix);
		}
		// 20 m away within a moment: 0.15 of the way plus at most 0.1 for the walking speed
		Wifi_Position fix = postProcessor.doPostProcessing(new ArrayList<Wifi_Position>(Arrays.asList(position(5020))));
		assertTrue(fix.getX() > 5002.9 && fix.getX() < 5005.1);
		assertEquals(5000, fix.getY(), 0);
		// a candidate at (0,0) is no position
		Wifi_Position zero = new Wifi_Position();
		zero.setRefPoint(new Wifi_RefPoint(0, 0, 0, 0, null));
		assertNull(postProcessor.doPostProcessing(new ArrayList<Wifi_Position>(Arrays.asList(zero))));
	}

	@Test
	public void apProcessorLeavesOutTheExcludedSsid() {
		Wifi_Scan input = scan(ap(AP1, 80, "Corp"), ap(AP2, 70, "Guest"), ap(AP3, 60, "Guest2"));
		Wifi_Scan result = new Wifi_ApProcessor().doApProcessing(input);
		assertEquals(2, result.getNumAps());
		assertTrue(result.getAccessPointInfoByMacAdr().containsKey(new MacAddress(AP1)));
		assertTrue(result.getAccessPointInfoByMacAdr().containsKey(new MacAddress(AP3)));
		assertEquals(3, input.getNumAps());
	}

	@Test
	public void quality1OrderPutsTheTableQualityBeforeTheSignalStrength() {
		// AP2 has the higher table quality, AP3 none; among equal qualities the stronger comes first
		Wifi_Scan scan = scan(ap(AP3, 95, ""), ap(AP1, 90, ""), ap(AP2, 30, ""), ap("00:11:22:33:55:04", 96, ""));
		ArrayList<AccessPointInfo> sorted = scan.getSortedAccessPointInfosByQuality1MaxFirst();
		String[] macs = new String[sorted.size()];
		for (int i = 0; i < macs.length; i++) {
			macs[i] = sorted.get(i).getMacAddress().toString();
		}
		assertEquals(Arrays.asList(AP2, AP1, "00:11:22:33:55:04", AP3), Arrays.asList(macs));
	}
}
