/*
 * Drives the bundle code against a stub server that serves the StubData each test fills. Tests add
 * RefLocations to data and then run one of several paths: Bundle_Updater through update(),
 * Bundle_Downloader through download(), or the web service and WiFi lookup classes directly. They
 * then check the unpacked files under the app's files dir or the parsed answers. startServer must
 * run first, because it points FileDirs at that files dir and initialises AppContextHolder. The
 * updater, the loaders and the region service rely on both.
 */
package com.calterix.android.locator.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calterix.android.locator.LocatorTestRig;
import com.calterix.android.locator.base.AppContextHolder;
import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.GOinError;
import com.calterix.android.locator.base.GOinEvent;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.beacon.BeaconInfo;
import com.calterix.android.locator.beacon.Beacon_ReferenceRouteMap;
import com.calterix.android.locator.beacon.Beacon_Scan;
import com.calterix.android.locator.interfaces.IGOinEventHandler;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.webservices.WebServiceRegionServices;
import com.calterix.android.locator.wifi.AccessPointInfo;
import com.calterix.android.locator.wifi.Wifi_ReferenceRouteMap;
import com.calterix.android.locator.wifi.Wifi_Scan;
import com.calterix.stubs.RefDataWriter;
import com.calterix.stubs.RefLocation;
import com.calterix.stubs.StubData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update, location and region services against the replacement server of stubs/, reached
 * through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleUpdateTest {

	/**
	 * The access point and beacon addresses used both in the reference routes built by location()
	 * and in the live scans the tests build. A scan finds its routes only while the two stay
	 * equal.
	 */
	private static final String AP = "00:11:22:33:44:01";
	private static final String BEACON = "aa:bb:cc:dd:ee:01";

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	/**
	 * The same object rig.serve is given, so a location put or changed after startServer is what
	 * the next request gets. bundleAtTheInstalledRevisionIsNotFetchedAgain depends on this when it
	 * raises the revision of a location already put.
	 */
	private final StubData data = new StubData();
	private File root;

	@Before
	public void startServer() throws Exception {
		rig.serve(data);
		root = RuntimeEnvironment.getApplication().getFilesDir();
		// Bundles are installed under this root as Location_<id>/<bundle name>, the paths the
		// tests check.
		FileDirs.getInstance().setRootDir(root);
		// as the app's LocationManager does; GetLocation reads the API key from the LocationServiceManager
		AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
	}

	/** A corridor with two scans of one access point and one beacon. */
	private static RefLocation location(int id, String name) {
		RefLocation loc = new RefLocation(id, name, 48.137, 11.575);
		// Each scan becomes one ref point, so each map has the two ref points that
		// updaterInstallsBundlesThatTheLoadersRead counts.
		loc.wifi.route("Corridor", 0, 0, new Pos2D(0, 0), new Pos2D(20, 0)).scan(AP, 90).scan(AP, 30);
		loc.beacon.route("Corridor", 0, 0, new Pos2D(0, 0), new Pos2D(20, 0)).scan(BEACON, -50).scan(BEACON, -80);
		return loc;
	}

	/** Runs a Bundle_Updater for both bundles of the location and gives the tag of its result event. */
	private Object update(int locationID) throws Exception {
		// Receives the tag of every notification after the first handler, so update() can hand
		// back what the updater reported.
		BlockingQueue<Object> tags = new LinkedBlockingQueue<Object>();
		GOinEvent event = new GOinEvent();
		// a handler that leaves in its own notification; the one after it is still told
		event.register(new IGOinEventHandler() {
			public void notify(Object sender, Object tag) { event.unregister(this); }
		});
		event.register((sender, tag) -> tags.add(tag));
		// The updater writes the bundles under root, which startServer also gave to FileDirs.
		Bundle_Updater updater = new Bundle_Updater(event, root);
		// Version 1 of each bundle, matching the _Ver_1 in the marker files the tests expect.
		updater.add("WifiRefMap", 1, locationID);
		updater.add("BeaconRefMap", 1, locationID);
		updater.startAsync();
		// poll gives null after 20 seconds, so a stuck updater fails assertEquals("done", ...)
		// instead of hanging the test.
		return tags.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void updaterInstallsBundlesThatTheLoadersRead() throws Exception {
		RefLocation loc = location(7, "Hall");
		// Serves the WiFi bundle as a Container.dat inside the zip, so its files must be unpacked
		// from that container.
		loc.wifi.container = true;
		loc.wifi.extraFiles.put("Images/floor0.png", new byte[] { 1, 2, 3 });
		loc.beacon.extraFiles.put("Images/beacons.txt", new byte[] { 4 });
		data.put(loc);

		assertEquals("done", update(7));

		File wifiDir = new File(root, "Location_7/WifiRefMap");
		File beaconDir = new File(root, "Location_7/BeaconRefMap");
		assertEquals(3, new File(wifiDir, "Images/floor0.png").length());
		// The container is unpacked into its files and not kept in the bundle folder.
		assertFalse(new File(wifiDir, "Container.dat").exists());
		// The empty marker names the installed revision and version; a later update compares
		// against it.
		assertTrue(new File(wifiDir, ".bundle_Rev_1_Ver_1").exists());
		assertEquals(1, new File(beaconDir, "Images/beacons.txt").length());
		assertTrue(new File(beaconDir, ".bundle_Rev_1_Ver_1").exists());

		LocationServiceBundleDataProvider provider = LocationServiceBundleDataProvider.getInstance();
		provider.switchToLocation(7);
		// switchToLocation loads the maps on its own thread, so the test waits until both getters
		// return a map.
		rig.await("the maps", () -> provider.getWifiRefRouteMap() != null && provider.getBeaconRefRouteMap() != null);
		Wifi_ReferenceRouteMap wifiMap = provider.getWifiRefRouteMap();
		Wifi_Scan wifiScan = new Wifi_Scan();
		AccessPointInfo ap = new AccessPointInfo();
		ap.setMacAddress(new MacAddress(AP));
		// A scan that names the route's access point is needed for the helper to load the
		// corridor.
		ap.setSignalStrength(80);
		wifiScan.addAP(ap);
		assertTrue(wifiMap.getMacAdrRouteHelper().loadNeededRoutesForScan(wifiScan));
		// Both scans of the corridor come back as ref points.
		assertEquals(2, wifiMap.getMacAdrRouteHelper().getRefPointsOfNeededRoutesForScan(wifiScan).size());

		Beacon_ReferenceRouteMap beaconMap = provider.getBeaconRefRouteMap();
		Beacon_Scan beaconScan = new Beacon_Scan();
		beaconScan.addBeaconInfo(new BeaconInfo(BEACON, -60, "b", (short) 0));
		assertTrue(beaconMap.getMacAdrRouteHelper().loadNeededRoutesForScan(beaconScan));
		assertEquals(2, beaconMap.getMacAdrRouteHelper().getRefPointsOfNeededRoutesForScan(beaconScan).size());

		// The GPS references come from the 48.137, 11.575 given to the RefLocation.
		assertEquals(48.137, provider.getWifiGpsRef().getLatitude(), 1e-9);
		assertEquals(11.575, provider.getBeaconGpsRef().getLongitude(), 1e-9);
	}

	/** A zip file of one entry. */
	private static File zip(File file, String name, byte[] content) throws Exception {
		// Closing the stream writes the zip's central directory; without it the file would not
		// read as a zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
		}
		return file;
	}

	/** Bundle_Downloader.downLoad of url into a bundle folder, on a thread of its own so that a hang fails. */
	private boolean download(String url) throws Exception {
		File dir = new File(root, "Location_5/WifiRefMap");
		dir.mkdirs();
		// supplyAsync runs downLoad off the test thread; get throws a TimeoutException after 10
		// seconds, so a hang fails the test.
		return CompletableFuture.supplyAsync(() -> new Bundle_Downloader(dir, url).downLoad()).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void failedDownloadsAndExtractionsAreReported() throws Exception {
		File src = Files.createTempDirectory("bundles").toFile();
		// a damaged zip: its entry's compressed data (after 30 header bytes and the name) starts with an invalid block
		File damaged = zip(new File(src, "damaged.zip"), "a.txt", new byte[100]);
		// With the 5-byte name a.txt, index 35 = 30 + 5 is the first compressed byte. The value 7
		// sets the final-block bit and block type 3, which deflate reserves, so inflating fails.
		byte[] bytes = Files.readAllBytes(damaged.toPath());
		bytes[35] = 7;
		Files.write(damaged.toPath(), bytes);
		// reading the entry fails on every read
		assertFalse(download("jar:" + damaged.toURI() + "!/a.txt"));
		// the zip downloads, its entry does not extract
		assertFalse(download(damaged.toURI().toString()));
		// a Container.dat too short for its header
		assertFalse(download(zip(new File(src, "short.zip"), "Container.dat", new byte[2]).toURI().toString()));
		// a Container.dat that counts two files and holds one
		byte[] container = RefDataWriter.container(Collections.singletonMap("a.txt", new byte[] { 1 }));
		container[7] = 2;
		assertFalse(download(zip(new File(src, "truncated.zip"), "Container.dat", container).toURI().toString()));
	}

	@Test
	public void bundleAtTheInstalledRevisionIsNotFetchedAgain() throws Exception {
		RefLocation loc = location(8, "Annex");
		data.put(loc);
		assertEquals("done", update(8));
		// Overwritten so that a later fetch can be told apart from no fetch by the file's content.
		File map = new File(root, "Location_8/WifiRefMap/WifiMap.dat");
		Files.write(map.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

		// The marker still says revision 1 and the server offers revision 1, so nothing is
		// downloaded and the change stays.
		assertEquals("done", update(8));
		assertEquals("changed", new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));

		// Raised on the location already held by data, so the next bundle info offers revision 2.
		loc.wifi.revision = 2;
		assertEquals("done", update(8));
		// The refetched map is longer than the 7 bytes of "changed", and the marker of revision 1
		// is replaced by the one of revision 2.
		assertTrue(map.length() > "changed".length());
		assertTrue(new File(map.getParentFile(), ".bundle_Rev_2_Ver_1").exists());
		assertFalse(new File(map.getParentFile(), ".bundle_Rev_1_Ver_1").exists());
	}

	@Test
	public void unknownLocationGivesNothing() throws Exception {
		data.put(location(7, "Hall"));

		// The updater still reports "done" for a location the server does not know, but creates no
		// folder for it.
		assertEquals("done", update(99));
		assertFalse(new File(root, "Location_99").exists());
		MacAddress[] unknown = { new MacAddress("00:00:00:00:00:01") };
		// -1 is the answer for addresses that belong to no location.
		assertEquals(-1, new Bundle_WifiServices().getLocationID(unknown, GOinError.genOK()));
	}

	@Test
	public void parsersReadWhatTheServerAnswers() throws Exception {
		// also the answer to the request a LocationServiceManager makes when GetLocation creates it
		data.scanIntervalInMsec = 1500;
		RefLocation hall = location(7, "Hall");
		hall.wifi.revision = 3;
		data.put(hall);
		// The ampersand must survive the server's answer and its parsing, as read back below.
		RefLocation annex = new RefLocation(12, "Annex & Co", 0, 0);
		annex.wifi.route("Room", 1, 3, new Pos2D(0, 0)).scan("00:11:22:33:55:01", 50, "00:11:22:33:55:02", 60);
		data.put(annex);

		// One query for a known and one for an unknown location; both come back, the second as an
		// invalid info.
		Bundle_Query[] queries = { new Bundle_Query("WifiRefMap", 1, 7), new Bundle_Query("WifiRefMap", 1, 99) };
		Bundle_Infos infos = new Bundle_WebService().getBundleInfos(queries, GOinError.genOK());
		assertEquals(2, infos.getCount());
		Bundle_Info info = infos.get(0);
		assertTrue(info.isValid());
		assertEquals(7, info.getLocationID());
		assertEquals("WifiRefMap", info.getBundleName());
		assertEquals(1, info.getBundleVersion());
		assertEquals(3, info.getBundleRevision());
		assertTrue(info.getBundleSize() > 0);
		assertEquals("http://update-host.example/Bundles/7/WifiRefMap.zip", info.getDownloadURL());
		assertFalse(infos.get(1).isValid());

		// the list of locations, read back through its serialized form
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writes the location list and reads it back field by field. The layout is a version, the
		// count, then for each entry a version, the ID and the name, in the order the locations
		// were put.
		new Bundle_WebService().getLocationInfos().serialize(new Serializer(bytes));
		Deserializer des = new Deserializer(new ByteArrayInputStream(bytes.toByteArray()));
		des.readVersion();
		assertEquals(2, des.readCount());
		des.readVersion();
		assertEquals(7, des.readInt());
		assertEquals("Hall", des.readUnicodeString());
		des.readVersion();
		assertEquals(12, des.readInt());
		assertEquals("Annex & Co", des.readUnicodeString());

		MacAddress[] scanned = { new MacAddress(AP), new MacAddress("00:11:22:33:55:01"), new MacAddress("00:11:22:33:55:02") };
		// One address belongs to location 7 and two to location 12; the service must answer 12.
		assertEquals(12, new Bundle_WifiServices().getLocationID(scanned, GOinError.genOK()));

		// the region service is https, reached through a tunnel of the proxy
		GlobalDataLocator.getInstance().setScanIntervalInMsec(-1);
		new WebServiceRegionServices().getScanInterval("key");
		rig.await("the scan interval", () -> GlobalDataLocator.getInstance().getScanIntervalInMsec() == 1500);
	}
}
