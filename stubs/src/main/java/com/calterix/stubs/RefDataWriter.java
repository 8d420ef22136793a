package com.calterix.stubs;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.beacon.BeaconInfo;
import com.calterix.android.locator.beacon.Beacon_Scan;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.GpsRef;
import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.wifi.AccessPointInfo;
import com.calterix.android.locator.wifi.Wifi_Scan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the outside tool that makes a location's reference data files: writes them, with
 * the locator's own Serializer and serialize() methods, in the layout its loaders read
 * (WifiMap.dat, Measure_&lt;uuid&gt;.dat, GPSRef.dat, ApExcludeTable.dat, ApQuality1Table.dat,
 * BeaconMap.dat, Measure_bt_&lt;uuid&gt;.dat, GPSRefBt.dat, BeaconQuality1Table.dat, Container.dat).
 * <p>
 * Use: build a {@link RefLocation} and either put its files where the locator looks for them,
 * {@code RefDataWriter.install(context.getFilesDir(), loc)} (gives Location_&lt;id&gt;/WifiRefMap/...
 * and Location_&lt;id&gt;/BeaconRefMap/...), or take one bundle's files by name,
 * {@code bundleFiles(loc, "WifiRefMap")}, to zip them or to pack them with {@link #container(Map)}.
 */
public class RefDataWriter {

	public static final String WIFI = LocationServiceBundleDataProvider.WIFI_REF_ROUTE_MAP_DIR_NAME;
	public static final String BEACON = LocationServiceBundleDataProvider.BEACON_REF_ROUTE_MAP_DIR_NAME;

	private interface Content {
		void write(Serializer ser);
	}

	private static byte[] bytes(Content content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		content.write(new Serializer(out));
		return out.toByteArray();
	}

	/** Writes both bundles' files into filesDir/Location_&lt;id&gt;/WifiRefMap and .../BeaconRefMap. */
	public static void install(File filesDir, RefLocation loc) throws IOException {
		File locationDir = new File(filesDir, "Location_" + loc.id);
		write(new File(locationDir, WIFI), bundleFiles(loc, WIFI));
		write(new File(locationDir, BEACON), bundleFiles(loc, BEACON));
	}

	/** Writes the files (path -> content) below dir, making the folders. */
	public static void write(File dir, Map<String, byte[]> files) throws IOException {
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			File f = new File(dir, file.getKey());
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				out.write(file.getValue());
			}
		}
	}

	/**
	 * The files of the bundle "WifiRefMap" or "BeaconRefMap" of loc (file name -> content), with its
	 * extra files; null for another name.
	 */
	public static Map<String, byte[]> bundleFiles(RefLocation loc, String bundleName) {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		boolean wifi = WIFI.equals(bundleName);
		if (!wifi && !BEACON.equals(bundleName)) {
			return null;
		}
		RefLocation.RefMap map = wifi ? loc.wifi : loc.beacon;
		String kind = wifi ? "Wifi" : "Beacon";
		files.put(wifi ? "WifiMap.dat" : "BeaconMap.dat", bytes(ser -> {
			ser.writeObjectHashID(MathLocator.GetHash(kind + "ReferenceRouteMap"));
			ser.writeVersion((short) 2);
			ser.writeUUID(new UUID(0, loc.id));
			ser.writeCount(map.routes.size());
			for (RefLocation.Route route : map.routes) {
				writeRoute(ser, kind, route);
			}
		}));
		for (RefLocation.Route route : map.routes) {
			String name = (wifi ? "Measure_" : "Measure_bt_") + route.measureUid + ".dat";
			files.put(name, bytes(ser -> {
				ser.writeObjectHashID(MathLocator.GetHash(kind + "MeasureFile"));
				ser.writeVersion((short) 1);
				if (wifi) {
					ser.writeCount(0); // no SSID table
				}
				ser.writeCount(route.scans.size());
				for (Map<String, Integer> values : route.scans) {
					if (wifi) {
						wifiScan(values).serialize(ser);
					} else {
						beaconScan(values).serialize(ser);
					}
				}
			}));
		}
		files.put(wifi ? "GPSRef.dat" : "GPSRefBt.dat", bytes(ser -> new GpsRef(loc.latitude, loc.longitude).serialize(ser)));
		if (wifi && (loc.excludedMacs.size() > 0 || loc.excludedSsids.size() > 0)) {
			files.put("ApExcludeTable.dat", bytes(ser -> {
				ser.writeObjectHashID(MathLocator.GetHash("ApExcludeListForClient"));
				ser.writeVersion((short) 1);
				ser.writeObjectHashID(MathLocator.GetHash("ApExcludeMacAdrTable"));
				ser.writeCount(loc.excludedMacs.size());
				for (String mac : loc.excludedMacs) {
					new MacAddress(mac).serialize(ser);
				}
				ser.writeObjectHashID(MathLocator.GetHash("ApExcludeSsidTable"));
				ser.writeCount(loc.excludedSsids.size());
				for (String ssid : loc.excludedSsids) {
					ser.writeUnicodeString(ssid);
				}
				ser.writeObjectHashID(MathLocator.GetHash("ApExcludeVendorTable"));
				ser.writeCount(0);
			}));
		}
		if (map.quality.size() > 0) {
			String table = wifi ? "ApQuality1Table" : "BeaconQuality1Table";
			files.put(table + ".dat", bytes(ser -> {
				ser.writeObjectHashID(MathLocator.GetHash(table));
				ser.writeVersion((short) 1);
				ser.writeCount(map.quality.size());
				for (Map.Entry<String, short[]> entry : map.quality.entrySet()) {
					ser.writeObjectHashID(MathLocator.GetHash(table + "Entry"));
					new MacAddress(entry.getKey()).serialize(ser);
					ser.writeCount(entry.getValue().length / 2);
					for (short value : entry.getValue()) {
						ser.writeShort(value);
					}
				}
			}));
		}
		files.putAll(map.extraFiles);
		return files;
	}

	private static void writeRoute(Serializer ser, String kind, RefLocation.Route route) {
		ser.writeObjectHashID(MathLocator.GetHash(kind + "ReferenceRoute"));
		ser.writeVersion((short) 1);
		ser.writeUUID(route.uid);
		String[][] properties = { { "LEVEL", Float.toString(route.level) }, { "KIND", "0" },
				{ "NAME", route.name }, { "HEIGHT", Float.toString(route.height) } };
		ser.writeCount(properties.length);
		for (String[] property : properties) {
			ser.writeInt(MathLocator.GetHash(property[0]));
			ser.writeUnicodeString(property[1]);
		}
		ser.writeCount(route.path.length);
		for (Pos2D point : route.path) {
			ser.writePoint(point);
		}
		ser.writeObjectHashID(MathLocator.GetHash(kind + "MeasureRef"));
		ser.writeVersion((short) 1);
		ser.writeUUID(route.measureUid);
		ser.writeCount(route.getMacs().size());
		for (MacAddress mac : route.getMacs()) {
			mac.serialize(ser);
		}
	}

	private static Wifi_Scan wifiScan(Map<String, Integer> percentByMac) {
		Wifi_Scan scan = new Wifi_Scan();
		for (Map.Entry<String, Integer> entry : percentByMac.entrySet()) {
			AccessPointInfo ap = new AccessPointInfo();
			ap.setMacAddress(new MacAddress(entry.getKey()));
			ap.setSignalStrength(entry.getValue());
			scan.addAP(ap);
		}
		return scan;
	}

	private static Beacon_Scan beaconScan(Map<String, Integer> rssiByMac) {
		Beacon_Scan scan = new Beacon_Scan();
		scan.getBeaconInfoByMacAdr(); // an empty scan serializes too
		for (Map.Entry<String, Integer> entry : rssiByMac.entrySet()) {
			scan.addBeaconInfo(new BeaconInfo(entry.getKey(), entry.getValue(), "", (short) 0));
		}
		return scan;
	}

	/** Container.dat: the files (path -> content) packed in one file, as Bundle_Downloader unpacks it. */
	public static byte[] container(Map<String, byte[]> files) {
		return bytes(ser -> {
			ser.writeInt(1);
			ser.writeInt(files.size());
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				ser.writeInt(1);
				ser.writeString(file.getKey());
				ser.writeInt(file.getValue().length);
				ser.writeBytes(file.getValue());
			}
		});
	}
}
