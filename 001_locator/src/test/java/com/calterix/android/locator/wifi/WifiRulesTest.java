package com.calterix.android.locator.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calterix.android.locator.LocatorTestRig;
import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.RouteKind;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.wifi.ap_processor.Wifi_ApProcessor;
import com.calterix.android.locator.wifi.position_finder.Wifi_PositionFinder;
import com.calterix.android.locator.wifi.position_post_processor.Wifi_PositionPostProcessor;
import com.calterix.android.locator.wifi.position_post_processor.Wifi_PositionPostProcessorFunction;
import com.calterix.stubs.RefDataWriter;
import com.calterix.stubs.RefLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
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

	/** candidates at xs with the same result and ref point kind */
	private static ArrayList<Wifi_Position> results(double result, RouteKind kind, float... xs) {
		ArrayList<Wifi_Position> list = new ArrayList<Wifi_Position>();
		for (float x : xs) {
			Wifi_Position position = position(x);
			position.setResult(result);
			position.getRefPoint().setRefPointKind(kind);
			list.add(position);
		}
		return list;
	}

	/** a post processor step of the package-private kind name */
	private static Wifi_PositionPostProcessorFunction postFunction(String name) throws Exception {
		Constructor<?> constructor = Class.forName(Wifi_PositionPostProcessorFunction.class.getPackage().getName() + "." + name)
				.getDeclaredConstructor();
		constructor.setAccessible(true);
		return (Wifi_PositionPostProcessorFunction) constructor.newInstance();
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

	@Test
	public void loadersTakeAPendingLocationAfterAFailedLoadKeepALoadedOneAndPublishNoTruncatedMap() throws Exception {
		// quality steps up to level 100 of the percent scale
		RefLocation loc = new RefLocation(42, "Wide", 48.137, 11.575);
		loc.wifi.quality.put(AP1, new short[] { 30, 2, 60, 3, 100, 4 });
		loc.wifi.quality.put(AP2, new short[] { 50, 9 });
		RefDataWriter.install(rig.app().getFilesDir(), loc);
		Wifi_ApQuality1TableLoader quality = new Wifi_ApQuality1TableLoader(RefDataWriter.WIFI);
		Wifi_ApExludeTableLoader exclude = new Wifi_ApExludeTableLoader(RefDataWriter.WIFI);
		Wifi_RefRouteMapLoader routes = new Wifi_RefRouteMapLoader(RefDataWriter.WIFI);
		// location 99 has no files; the wanted location is asked for while that load waits
		synchronized (quality) {
			quality.loadMap(99);
			quality.loadMap(42);
		}
		synchronized (exclude) {
			exclude.loadMap(99);
			exclude.loadMap(41);
		}
		synchronized (routes) {
			routes.loadMap(99);
			routes.loadMap(41);
		}
		rig.await("the tables", () -> quality.getApQuality1Table() != null && exclude.getApExcludeTable() != null
				&& routes.getMap() != null);
		Wifi_ReferenceRouteMap map = routes.getMap();
		ApQuality1Table table = quality.getApQuality1Table();
		assertEquals(3, table.GetQuality(new MacAddress(AP1), (short) 40));
		assertEquals(9, table.GetQuality(new MacAddress(AP2), (short) 10));
		// the same location again keeps the loaded tables
		quality.loadMap(42);
		exclude.loadMap(41);
		routes.loadMap(41);
		assertSame(table, quality.getApQuality1Table());
		assertNotNull(exclude.getApExcludeTable());
		assertSame(map, routes.getMap());

		// a route map missing its last byte (of the route's measure reference) fails to read
		RefLocation cut = new RefLocation(43, "Cut", 48.137, 11.575);
		cut.wifi.route("Corridor", 0, 0, new Pos2D(5000, 5000), new Pos2D(5020, 5000)).scan(AP1, 90).scan(AP1, 20);
		byte[] mapFile = RefDataWriter.bundleFiles(cut, RefDataWriter.WIFI).get("WifiMap.dat");
		byte[] truncated = Arrays.copyOf(mapFile, mapFile.length - 1);
		assertFalse(new Wifi_ReferenceRouteMap(RefDataWriter.WIFI, 43).deserialize(new Deserializer(new ByteArrayInputStream(truncated))));
		// one cut within its header is not published
		cut.wifi.extraFiles.put("WifiMap.dat", Arrays.copyOf(mapFile, 10));
		RefDataWriter.install(rig.app().getFilesDir(), cut);
		routes.loadMap(43);
		rig.await("the map load", () -> !LocatorTestRig.threadAlive("RefMapRouteLoaderThread"));
		assertNull(routes.getMap());
	}

	@Test
	public void accessPointsWithoutSsidOrUnwritableAndRoutesWithoutZQuality() {
		assertTrue(new AccessPointInfo().forDisplay().contains(" ssid= "));
		assertFalse(new Wifi_ReferenceRoute(RefDataWriter.WIFI, 41).isZQualityDefined());
		// an access point that cannot be written, a stream that is full after the scan's header
		AccessPointInfo broken = ap(AP1, 50, "");
		Wifi_Scan withBroken = scan(broken, ap(AP2, 60, ""));
		broken.setMacAddress(null);
		assertFalse(withBroken.serialize(new Serializer(new ByteArrayOutputStream())));
		OutputStream full = new OutputStream() {
			private int count = 0;

			@Override
			public void write(int b) throws IOException {
				if (++count > 34) {
					throw new IOException("full");
				}
			}
		};
		assertFalse(scan(ap(AP1, 50, "")).serialize(new Serializer(full)));
		// a scan whose last access point is cut off does not read
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertTrue(scan(ap(AP1, 50, ""), ap(AP2, 60, "")).serialize(new Serializer(bytes)));
		byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 1);
		assertFalse(new Wifi_Scan().deserialize(new Deserializer(new ByteArrayInputStream(cut))));
	}

	@Test
	public void postProcessorsCopeWithPerfectResultsAndARestart() throws Exception {
		// results that are all 1 interpolate to the mean of their positions
		Wifi_Position best = postFunction("Wifi_FunctionPositionSpacePostProcessor").apply(results(1, null, 5000, 5010, 5020)).get(0);
		assertEquals(5010, best.getX(), 1e-3);
		// excluded ref points: after results of 1, two rounds of unusable ref points drop the result
		Wifi_PositionProvider provider = Wifi_PositionProvider.getInstance();
		provider.setWifiPosition(position(5000));
		provider.setWifiPosition(position(5000));
		Wifi_PositionPostProcessorFunction excluded = postFunction("Wifi_FunctionExcludedRefPointsPostProcessor");
		assertEquals(3, excluded.apply(results(1, null, 5000, 5010, 5020)).size());
		excluded.apply(results(0.5, RouteKind.USE_NO_POS, 5000));
		assertEquals(0, excluded.apply(results(0.5, RouteKind.USE_NO_POS, 5000)).size());
		// after a restart a usable result counts alone
		excluded.restart();
		assertEquals(1, excluded.apply(results(0.5, null, 5000)).size());
	}
}
