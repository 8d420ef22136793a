/*
 * Indexes calibration reference routes by the beacon MAC addresses their measurements contain,
 * then loads reference points only for the routes a scan's beacons point to. create builds the
 * MAC-to-routes index and reports the known MACs to the database for the active location. It must
 * run before the scan methods, which read that index. loadNeededRoutesForScan builds and caches
 * ref points per route id, and getRefPointsOfNeededRoutesForScan returns only points already
 * cached, so the load call has to come first for a given scan.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.DatabaseHelper;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.MacAddress;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class Beacon_MacAdrRouteHelper {

	/**
	 * Null until create or getAllMacAdresses runs; invalidate sets it back to null.
	 */
	private TreeMap<MacAddress, ArrayList<Beacon_ReferenceRoute>> calibRoutesByMacAdr = null;
	/**
	 * Routes whose ref points have been created, keyed by route uid; loadNeededRoutesForScan uses
	 * it to skip routes already loaded.
	 */
	private TreeMap<UUID, Beacon_ReferenceRoute> usedRoutesInRefPoints = new TreeMap<UUID, Beacon_ReferenceRoute>();
	/**
	 * Cached ref points per route uid, filled by addRefPointsOfRoute and read by
	 * getRefPointsOfNeededRoutesForScan.
	 */
	private TreeMap<UUID, ArrayList<Beacon_RefPoint>> refPointsByRoute;
	
	public Beacon_MacAdrRouteHelper() {
	}

	public void invalidate() {
		this.calibRoutesByMacAdr = null;
	}
		
	private void reset() {
		// Existing maps are cleared and reused; a null map, as after invalidate, is recreated.
		if (calibRoutesByMacAdr == null)
			calibRoutesByMacAdr = new TreeMap<MacAddress, ArrayList<Beacon_ReferenceRoute>>();
		else
			calibRoutesByMacAdr.clear();

		if (usedRoutesInRefPoints == null)
			usedRoutesInRefPoints = new TreeMap<UUID, Beacon_ReferenceRoute>();
		else
			usedRoutesInRefPoints.clear();
		
		if (refPointsByRoute == null)
			refPointsByRoute = new TreeMap<UUID, ArrayList<Beacon_RefPoint>>();
		else
			refPointsByRoute.clear();
	}
		
	
	public void create(Beacon_ReferenceRoute[] routes) {
		// Reset runs before the null check, so a null array leaves all three maps empty rather
		// than stale.
		this.reset();
		int measCountNull = 0;
		
		if (routes == null)
			return;
			
		// MacAddressInfos initialisieren
		for (Beacon_ReferenceRoute route : routes) {
			Beacon_MeasureRef measure = route.getMeasure();
			if (measure != null) {
				MacAddress[] macAdrList = measure.getContainingBeacons();
				// A route whose measurement lists n MACs is added to n lists, so one route can
				// appear under many addresses.
				for (MacAddress macAdr : macAdrList) {
					ArrayList<Beacon_ReferenceRoute> list = calibRoutesByMacAdr.get(macAdr);
					if (list == null) {
						list = new ArrayList<Beacon_ReferenceRoute>();
						calibRoutesByMacAdr.put(macAdr, list);
					}
					list.add(route);
				}
			} else
				measCountNull++;
		}

		try {
			DatabaseHelper db = GlobalDataLocator.getInstance().getDB();
			int locationID = GlobalDataLocator.getInstance().getActiveLocationID();
			// The MAC set is reported only when the active location id is above 0. Any exception
			// here is ignored, so the index built above stays usable.
			if (locationID > 0) {
				db.fillLocation(locationID, this.getAllMacAdresses());
			}
		} catch (Exception e) {

		}
	}

	public boolean loadNeededRoutesForScan(Beacon_Scan scan) {
		int alreadyLoaded = 0;
		int needLoad = 0;
		
		int maxRouteLoad = 100;
		ArrayList<BeaconInfo> beaconInfosSortedByRSSI = scan.getSortedBeaconInfosByRSSIMaxFirst();
		if (beaconInfosSortedByRSSI == null)
			return false;
		
		MacAddress macAdr;
		// Beacons are visited strongest first, and the first one with any calibration route
		// decides the result.
		for (BeaconInfo bi : beaconInfosSortedByRSSI) {
			macAdr = bi.getMacAddress();
			if (calibRoutesByMacAdr.containsKey(macAdr)) {
				ArrayList<Beacon_ReferenceRoute> calibList = calibRoutesByMacAdr.get(macAdr);
				for (Beacon_ReferenceRoute route : calibList) {
					if (usedRoutesInRefPoints.containsKey(route.uid)) {
						alreadyLoaded++;
					} else {
						needLoad++;
						addRefPointsOfRoute(route);
						usedRoutesInRefPoints.put(route.uid, route);
						if (!(maxRouteLoad >= 1))
							return true;
					}
				}
				// Returns after the first matching beacon even if all its routes were already
				// loaded; weaker beacons are not examined.
				return true;
			}
		}
		
		return false;
	}
	
	public boolean loadAllRoutes() {
		// Only routes already recorded as used are rebuilt; routes never loaded by a scan stay
		// unloaded.
		for (Beacon_ReferenceRoute route : usedRoutesInRefPoints.values()) {
			addRefPointsOfRoute(route);
		}
		return true;
	}
	
	public void addRefPointsOfRoute(Beacon_ReferenceRoute route) {
		ArrayList<Beacon_RefPoint> refPointsOfRoute = route.createRefPoints();
		// Replaces any earlier point list for the same route uid.
		this.refPointsByRoute.put(route.uid, refPointsOfRoute);
	}

	public ArrayList<Beacon_RefPoint> getRefPointsOfNeededRoutesForScan(Beacon_Scan scan) {
		ArrayList<Beacon_RefPoint> result = new ArrayList<Beacon_RefPoint>();
		
		ArrayList<BeaconInfo> beaconInfosSortedByRSSI = scan.getSortedBeaconInfosByRSSIMaxFirst();
		if (beaconInfosSortedByRSSI == null)
			return result;
		
		// The set removes duplicates, so a route seen under three beacons contributes its points
		// once.
		Set<UUID> usedRoutes = new TreeSet<UUID>();
		MacAddress macAdr;
		for (BeaconInfo bi : beaconInfosSortedByRSSI) {
			macAdr = bi.getMacAddress();
			if (calibRoutesByMacAdr.containsKey(macAdr)) {
				ArrayList<Beacon_ReferenceRoute> calibList = calibRoutesByMacAdr.get(macAdr);
				for (Beacon_ReferenceRoute route : calibList) {
					UUID routeUid = route.uid;
					if (usedRoutes.contains(routeUid))
						continue;
	
					usedRoutes.add(routeUid);
				}
			}
		}
		
		for (UUID route : usedRoutes) {
			ArrayList<Beacon_RefPoint> list = refPointsByRoute.get(route);
			// Routes not yet loaded have no cached list and add nothing.
			if (list != null)
				result.addAll(list);
		}

		return result;
	}
	
	public Set<MacAddress> getAllMacAdresses() {
		if (this.calibRoutesByMacAdr == null)
			this.calibRoutesByMacAdr = new TreeMap<MacAddress, ArrayList<Beacon_ReferenceRoute>>();	
		return calibRoutesByMacAdr.keySet();
	}
	
}
