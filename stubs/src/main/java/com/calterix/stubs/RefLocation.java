package com.calterix.stubs;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.math.Pos2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stands in for a location's reference data as the outside bundle server keeps it: the measured
 * routes of its WiFi and beacon maps and its GPS reference. {@link RefDataWriter} makes the
 * locator's files of it, {@link StubData} serves it.
 * <pre>
 * RefLocation loc = new RefLocation(7, "Hall", 48.137, 11.575);
 * loc.wifi.route("Corridor", 0, 0, new Pos2D(0, 0), new Pos2D(20, 0))
 *     .scan("00:11:22:33:44:01", 90, "00:11:22:33:44:02", 20)   // MAC, signal in percent (0..99)
 *     .scan("00:11:22:33:44:01", 20, "00:11:22:33:44:02", 90);
 * loc.beacon.route("Corridor", 0, 0, new Pos2D(0, 0), new Pos2D(20, 0))
 *     .scan("aa:bb:cc:dd:ee:01", -50).scan("aa:bb:cc:dd:ee:01", -80); // MAC, rssi in dBm
 * </pre>
 */
public class RefLocation {

	public final int id;
	public String name;
	/** the point the maps' local metres are measured from (GPSRef.dat, GPSRefBt.dat) */
	public double latitude;
	public double longitude;
	/** the WifiRefMap bundle */
	public final RefMap wifi = new RefMap();
	/** the BeaconRefMap bundle */
	public final RefMap beacon = new RefMap();
	/** ApExcludeTable.dat, written when one of the lists is not empty */
	public final List<String> excludedMacs = new ArrayList<String>();
	public final List<String> excludedSsids = new ArrayList<String>();

	public RefLocation(int id, String name, double latitude, double longitude) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** The MACs of all scans of both maps: the access points and beacons that belong to this location. */
	public Set<MacAddress> getMacs() {
		Set<MacAddress> macs = new TreeSet<MacAddress>();
		for (RefMap map : new RefMap[] { wifi, beacon }) {
			for (Route route : map.routes) {
				macs.addAll(route.getMacs());
			}
		}
		return macs;
	}

	/** One bundle's data. */
	public static class RefMap {
		public final List<Route> routes = new ArrayList<Route>();
		/**
		 * The quality table (ApQuality1Table.dat, BeaconQuality1Table.dat), written when not empty:
		 * MAC -> steps {nextLevel, weight, nextLevel, weight, ...}; a weight holds for the levels
		 * up to its nextLevel (at most 50), the last weight for the rest.
		 */
		public final Map<String, short[]> quality = new TreeMap<String, short[]>();
		/** more files of the bundle, by path ('/' between folders) */
		public final Map<String, byte[]> extraFiles = new TreeMap<String, byte[]>();
		public int revision = 1;
		/** the server packs the files into a Container.dat in the zip */
		public boolean container;

		public Route route(String name, float level, float height, Pos2D... path) {
			Route route = new Route(name, level, height, path);
			routes.add(route);
			return route;
		}
	}

	/** A measured route: its path in local metres and the scans taken along it, spread evenly from its start. */
	public static class Route {
		public final UUID uid = UUID.randomUUID();
		public final UUID measureUid = UUID.randomUUID();
		public String name;
		public float level;
		/** z in metres */
		public float height;
		public Pos2D[] path;
		/** per scan MAC -> value: signal percent (WiFi) or rssi (beacons) */
		public final List<Map<String, Integer>> scans = new ArrayList<Map<String, Integer>>();

		public Route(String name, float level, float height, Pos2D... path) {
			this.name = name;
			this.level = level;
			this.height = height;
			this.path = path;
		}

		/** Adds a scan given as MAC, value, MAC, value, ... */
		public Route scan(Object... macAndValue) {
			Map<String, Integer> scan = new TreeMap<String, Integer>();
			for (int i = 0; i + 1 < macAndValue.length; i += 2) {
				scan.put((String) macAndValue[i], (Integer) macAndValue[i + 1]);
			}
			scans.add(scan);
			return this;
		}

		public Set<MacAddress> getMacs() {
			Set<MacAddress> macs = new TreeSet<MacAddress>();
			for (Map<String, Integer> scan : scans) {
				for (String mac : scan.keySet()) {
					macs.add(new MacAddress(mac));
				}
			}
			return macs;
		}
	}
}
