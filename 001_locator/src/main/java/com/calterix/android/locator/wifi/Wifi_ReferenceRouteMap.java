/*
 * Holds all calibration routes of one location as read from a serialized map, and builds a
 * MAC-address helper over them. deserialize reads an object hash, a version (1 and 2 are read the
 * same way), the map uid, a route count and that many routes, each read by Wifi_ReferenceRoute.
 * createMacAdrRouteHelper needs a successful deserialize first, because it hands the routes array
 * to the helper. The index accessors return 0, an empty string or null when there are no routes or
 * the index is out of range.
 */
package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;
import java.util.UUID;

public class Wifi_ReferenceRouteMap implements ISerialize
{
	
	public final int OBJ_HASH_ID=MathLocator.GetHash("WifiReferenceRouteMap");
	public final short THIS_SERIALIZE_VERSION = 2; 

	public final String mapDir;
	public final int locationID;

    public int getLocationID() {
        return locationID;
    }

    /**
     * Replaced by the uid read in deserialize.
     */
    private UUID uid = new UUID(0,0);
	
	private Wifi_MacAdrRouteHelper macAdrRouteHelper;
	
	public Wifi_MacAdrRouteHelper getMacAdrRouteHelper() {
		return macAdrRouteHelper;
	}
	
	public void createMacAdrRouteHelper() {
		macAdrRouteHelper.create(routes);
	}

    public UUID getUid() {
        return uid;
    }

    private Wifi_ReferenceRoute[] routes;

	
	public synchronized int getRouteCount() {
		if (routes == null)
			return 0;
		else
			return routes.length;
	}

	public synchronized String getRouteName(int index) {
		if (routes == null || index < 0)
			return "";

		if (index >= routes.length)
			return "";

		return routes[index].getRouteName();
	}
	
	public synchronized Wifi_ReferenceRoute getRoute(int index) {
		if (routes == null || index < 0)
			return null;

		if (index >= routes.length)
			return null;

		return routes[index];
	}

	/**
	 * Starts with no routes and an empty helper; the directory and location id are passed on to
	 * each route as it is read.
	 */
	public Wifi_ReferenceRouteMap(String routeMapDir, int locationID) {
		mapDir=routeMapDir;
		this.locationID=locationID;
		routes=null;
		macAdrRouteHelper = new Wifi_MacAdrRouteHelper();
	}

	@Override
	public short getSerializeVersion() {
		return THIS_SERIALIZE_VERSION;
	}

	@Override
	public synchronized boolean serialize(Serializer ser) {
		return true;
	}

	@Override
	public synchronized boolean deserialize(Deserializer des) {
		try {
			
            // Routes are cleared first so that a failed read leaves none of the routes from an
            // earlier read.
            routes = null;

            if (des.readAndTestObjectHashID(OBJ_HASH_ID) == false) {
                return false;
            }

            // The version is read as a short right after the hash; any other value than 1 or 2
            // fails the read.
            short version = des.readShort();
            switch (version) {
                case 1:
                case 2:
                    uid = des.readUUID();
                    int routeCount = des.readCount();
                    // If a read fails partway (an IOException or a route that fails to read), false
                    // is returned and routes keeps the slots not yet filled as null.
                    routes = new Wifi_ReferenceRoute[routeCount];
                    for (int i = 0; i < routeCount; i++) {
                        Wifi_ReferenceRoute r = new Wifi_ReferenceRoute(mapDir,
                                locationID);
                        if (r.deserialize(des) == false) {
                            return false;
                        }
                        routes[i] = r;
                    }
                    break;

                default:
                    return false;
            }

            return true;
        } catch (IOException err) {
            return false;
        }
    }

}
