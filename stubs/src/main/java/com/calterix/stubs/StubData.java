package com.calterix.stubs;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.math.Pos2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for what the outside locator servers know: the locations with their reference data
 * (whose scans tell which access points and beacons belong to which location), the beacon scan
 * interval of the region service, and the content providers registered with it.
 * A test puts in its own locations with {@link #put(RefLocation)}.
 */
public class StubData {

	private final Map<Integer, RefLocation> locations = new TreeMap<Integer, RefLocation>();
	/** GetScanInterval's answer in ms (at least 200, Beacon_Scanner divides it by 200) */
	public volatile int scanIntervalInMsec = 2000;
	/** RegisterContentProvider.aspx calls: package -> provider authority */
	public final Map<String, String> registeredProviders = Collections.synchronizedMap(new TreeMap<String, String>());
	/** GetLocation calls answered */
	public final AtomicInteger locationRequests = new AtomicInteger();

	public synchronized StubData put(RefLocation loc) {
		locations.put(loc.id, loc);
		return this;
	}

	public synchronized RefLocation get(int id) {
		return locations.get(id);
	}

	public synchronized List<RefLocation> getAll() {
		return new ArrayList<RefLocation>(locations.values());
	}

	/** The location most of the MACs belong to, -1 if none. */
	public synchronized int findLocation(Collection<MacAddress> macs) {
		int best = -1;
		int bestCount = 0;
		for (RefLocation loc : locations.values()) {
			int count = 0;
			for (MacAddress mac : macs) {
				if (loc.getMacs().contains(mac)) {
					count++;
				}
			}
			if (count > bestCount) {
				best = loc.id;
				bestCount = count;
			}
		}
		return best;
	}

	/**
	 * Location 7, "Sample building" at 48.137, 11.575: a 20 m corridor on level 0 measured with the
	 * access points 00:11:22:33:44:01 and :02 (strong at the west and east end in turn) and the
	 * beacons aa:bb:cc:dd:ee:01 and :02 the same way.
	 */
	public static StubData sample() {
		RefLocation loc = new RefLocation(7, "Sample building", 48.137, 11.575);
		RefLocation.Route wifi = loc.wifi.route("Corridor", 0, 0, new Pos2D(0, 0), new Pos2D(20, 0));
		RefLocation.Route beacon = loc.beacon.route("Corridor", 0, 0, new Pos2D(0, 0), new Pos2D(20, 0));
		for (int i = 0; i <= 4; i++) {
			wifi.scan("00:11:22:33:44:01", 90 - 15 * i, "00:11:22:33:44:02", 30 + 15 * i);
			beacon.scan("aa:bb:cc:dd:ee:01", -45 - 10 * i, "aa:bb:cc:dd:ee:02", -85 + 10 * i);
		}
		return new StubData().put(loc);
	}
}
