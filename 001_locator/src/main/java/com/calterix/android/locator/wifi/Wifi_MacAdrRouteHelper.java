package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.DatabaseHelper;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.MacAddress;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Indexes routes by every access point their measure contains, and keeps the ref points built per
 * route uid. A route stays marked as used until the next create() resets all three maps.
 */
public class Wifi_MacAdrRouteHelper {
    /**
     * very important structure. Represents a list of routes containing at least one scan containing this mac adress
     */
    private TreeMap<MacAddress, ArrayList<Wifi_ReferenceRoute>> calibRoutesByMacAdr = null;

    /**
     * the routes, whose refPoints are already created
     */
    private TreeMap<UUID, Wifi_ReferenceRoute> usedRoutesInRefPoints;

    /**
     * a list of refPoints created from a route
     */
    private TreeMap<UUID, ArrayList<Wifi_RefPoint>> refPointsByRoute;

    /**
     * Only usedRoutesInRefPoints exists after construction. The MAC map and refPointsByRoute stay
     * null until create() runs reset(), so the scan methods need create() first.
     */
    public Wifi_MacAdrRouteHelper() {
        super();
        usedRoutesInRefPoints = new TreeMap<UUID, Wifi_ReferenceRoute>();
    }

    /**
     * Drops only the MAC index. Until create() runs again, getAllMacAdresses returns an empty set
     * and the scan methods cannot look up routes.
     */
    public void invalidate() {
        calibRoutesByMacAdr = null;
    }

    private void reset() {
        if (calibRoutesByMacAdr == null) {
            calibRoutesByMacAdr = new TreeMap<MacAddress, ArrayList<Wifi_ReferenceRoute>>();
        } else
            calibRoutesByMacAdr.clear();
        if (usedRoutesInRefPoints == null) {
            usedRoutesInRefPoints = new TreeMap<UUID, Wifi_ReferenceRoute>();
        } else
            usedRoutesInRefPoints.clear();
        if (refPointsByRoute == null) {
            refPointsByRoute = new TreeMap<UUID, ArrayList<Wifi_RefPoint>>();
        } else
            refPointsByRoute.clear();
    }

    /**
     * creates the map of routes by mac address and fills the location's mac addresses into the database.
     */
    public void create(Wifi_ReferenceRoute[] routes) {
        // Reset runs before the null check, so a null routes array leaves empty maps rather than
        // the previous ones.
        reset();
        int measCountNull = 0;
        if (routes == null) {
            return;
        }
        for (Wifi_ReferenceRoute route : routes) {
            Wifi_MeasureRef measure = route.getMeasure();
            // A route without a measure is counted but indexed under no MAC, so no scan will ever
            // select it.
            if (measure != null) {
                MacAddress[] macAdrList = measure.getContainingAPs();
                // A route is added to the list of each of its access points. One route can
                // therefore sit in many lists, and duplicates are removed by uid when ref points
                // are collected.
                for (MacAddress macAdr : macAdrList) {
                    ArrayList<Wifi_ReferenceRoute> list = calibRoutesByMacAdr
                            .get(macAdr);
                    if (list == null) {
                        list = new ArrayList<Wifi_ReferenceRoute>();
                        calibRoutesByMacAdr.put(macAdr, list);
                    }
                    list.add(route);
                }
            } else {
                measCountNull++;
            }
        }
        try {
            DatabaseHelper db = GlobalDataLocator.getInstance().getDB();
            int locationID = GlobalDataLocator.getInstance().getActiveLocationID();
            // Location IDs of zero or below skip the database fill. Any exception from the
            // database is swallowed, so the in-memory index is kept either way.
            if (locationID > 0)
                db.fillLocation(locationID, getAllMacAdresses());
        } catch (Exception err) {

        }
    }

    /**
     * loads the not yet loaded routes of the first known access point of this scan for RefPoint creation
     *
     * @return true if at least one access point of the scan is contained in a route
     */
    public boolean loadNeededRoutesForScan(Wifi_Scan scan) {
        int alreadyLoaded = 0;
        int needLoad = 0;
        int maxRouteLoad = 100;
        ArrayList<AccessPointInfo> accessPointInfosSortedByRSSI = scan
                .getSortedAccessPointInfosByQuality1MaxFirst();
        if (accessPointInfosSortedByRSSI == null)
            return false;
        // Only the strongest access point that has routes is handled. The method returns after its
        // list, so routes reached only through weaker access points are not loaded here.
        for (AccessPointInfo api : accessPointInfosSortedByRSSI) {
            MacAddress macAdr = api.getMacAddress();
            if (calibRoutesByMacAdr.containsKey(macAdr) == false)
                continue;
            ArrayList<Wifi_ReferenceRoute> calibList = calibRoutesByMacAdr
                    .get(macAdr);
            for (Wifi_ReferenceRoute route : calibList) {
                // A route's ref points are built once and reused for later scans until reset()
                // clears the used set.
                if (usedRoutesInRefPoints.containsKey(route.uid))
                    alreadyLoaded++;
                else {
                    needLoad++;
                    addRefPointsOfRoute(route);
                    usedRoutesInRefPoints.put(route.uid, route);
                    if (maxRouteLoad < 1)
                        return true;
                }
            }
            // if we are here, we found AccessPoints in this routes (so we can start comparing).
            return true;
        }
        return false;
    }

    /**
     * recreates the refPoints of all already used routes
     *
     * @return always true
     */
    public boolean loadAllRoutes() {
        // Rebuilds the points of every used route. put() replaces each stored list, so nothing is
        // doubled.
        for (Wifi_ReferenceRoute route : usedRoutesInRefPoints.values()) {
            addRefPointsOfRoute(route);
        }

        return true;
    }

    /**
     * Creates Referencpoints from the route and adds them to the internal
     * refPoint-List, replacing the points already stored for this route.
     */
    public void addRefPointsOfRoute(Wifi_ReferenceRoute route) {
        ArrayList<Wifi_RefPoint> refPointsOfRoute = route.createRefPoints();
        refPointsByRoute.put(route.uid, refPointsOfRoute);
    }

    /**
     * return all RefPoints of the routes containing an access point of the scan
     */
    public ArrayList<Wifi_RefPoint> getRefPointsOfNeededRoutesForScan(
            Wifi_Scan scan) {
        ArrayList<Wifi_RefPoint> result = new ArrayList<Wifi_RefPoint>();
        ArrayList<AccessPointInfo> accessPointInfosSortedByRSSI = scan
                .getSortedAccessPointInfosByQuality1MaxFirst();
        if (accessPointInfosSortedByRSSI == null)
            return result;
        // A TreeSet keeps each route once even when several of the scan's access points lead to
        // it. All access points count here, but only routes whose points were already built
        // contribute.
        Set<UUID> usedRoutes = new TreeSet<UUID>();
        for (AccessPointInfo api : accessPointInfosSortedByRSSI) {
            MacAddress macAdr = api.getMacAddress();
            if (calibRoutesByMacAdr.containsKey(macAdr) == false)
                continue;
            ArrayList<Wifi_ReferenceRoute> calibList = calibRoutesByMacAdr
                    .get(macAdr);
            for (Wifi_ReferenceRoute route : calibList) {
                UUID routeUid = route.uid;
                if (usedRoutes.contains(routeUid))
                    continue;
                usedRoutes.add(routeUid);
            }
        }
        for (UUID route : usedRoutes) {
            ArrayList<Wifi_RefPoint> list = refPointsByRoute.get(route);
            if (list != null)
                result.addAll(list);
        }
        int numRefPoints = result.size();
        return result;
    }

    public Set<MacAddress> getAllMacAdresses() {
        // Lazily creates the map so callers get an empty set instead of null. The key set is a
        // live view that the next reset() clears.
        if (calibRoutesByMacAdr == null)
            calibRoutesByMacAdr = new TreeMap<MacAddress, ArrayList<Wifi_ReferenceRoute>>();
        return calibRoutesByMacAdr.keySet();
    }

}
