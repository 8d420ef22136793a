/*
 * Reads one recorded calibration route from a serialized map and cuts it into reference points.
 * deserialize expects an object hash, a version, the route uid, a count of key/value properties
 * (level, kind, name, height, z-quality, building and floor ids, keyed by hashed names with text
 * values), a count of path points and then a Wifi_MeasureRef holding the scans. createRefPoints
 * spreads those scans along the path, pairing the i-th interpolated point with the i-th scan, so
 * each point carries the route's height, level, kind and building.
 */
package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.RouteKind;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.GeoMath;
import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.math.Pos2D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

class Wifi_ReferenceRoute implements ISerialize
{

    /**
     * Hashes of the property names; deserialize compares each read key against them, and a key
     * matching none is skipped with its value.
     */
    final private static int OBJ_HASH_ID = MathLocator.GetHash("WifiReferenceRoute");
    final private static int LEVEL_HASH = MathLocator.GetHash("LEVEL");
    final private static int ROUTE_KIND_HASH = MathLocator.GetHash("KIND");
    final private static int NAME_HASH = MathLocator.GetHash("NAME");
    final private static int HEIGHT_HASH = MathLocator.GetHash("HEIGHT");
    final private static int Z_QUALITY_HASH = MathLocator.GetHash("ZQUALITY");
    final private static int BUILDING_UID = MathLocator.GetHash("BUILDINGUID");
    final private static int FLOOR_UID = MathLocator.GetHash("FLOORUID");
    public final short THIS_SERIALIZE_VERSION = 1;
    public UUID uid;
    private RouteKind routeKind;
    private float z;
    private float displayLevel;
    private String routeName;
    private final String mapDir;
    private final int locationID;
    /**
     * Stays -1, meaning undefined, when the properties carry no z-quality key.
     */
    private float zQuality = -1;
    private UUID buildingID;
    private UUID floorID;

    public Pos2D[] getPath() {
        return path;
    }

    public RouteKind getRouteKind() {
        return routeKind;
    }

    public float getZ() {
        return z;
    }

    public float getDisplayLevel() {
        return displayLevel;
    }

    public String getRouteName() {
        return routeName;
    }

    private Wifi_MeasureRef measureRef;
    private Pos2D[] path;

    public Wifi_ReferenceRoute(String mapDir, int locationID) {
        this.mapDir = mapDir;
        this.locationID = locationID;
        measureRef = null;

    }

    public short getSerializeVersion() {
        return THIS_SERIALIZE_VERSION;
    }

    public synchronized boolean serialize(Serializer ser) {
        return false;
    }

    /**
     * @return true wenn zQuality mindestens 0 ist, false sonst
     */
    public synchronized boolean isZQualityDefined() {
        return zQuality >= 0;
    }

    /**
     * Ruft den Z-Qualitätswert der Kalibrierungsroute ab
     */
    public synchronized float getZQuality() {
        return zQuality;
    }

    public synchronized boolean deserialize(Deserializer des) {
        try {

            // Height and level are reset to 0 so that a route without these properties keeps no
            // values from an earlier read.
            displayLevel = 0;
            z = 0;

            if (des.readAndTestObjectHashID(OBJ_HASH_ID)==false)
            {
                return false;
            }

            // The version is read to move past it in the stream; its value is not checked.
            des.readVersion();
            uid = des.readUUID();

            int propertyCountPoints = des.readCount();

            for(int i = 0; i < propertyCountPoints; i++)
            {
                int key = des.readInt();
                String value = des.readUnicodeString();

                // Values arrive as text and are parsed here; a NumberFormatException or
                // IllegalArgumentException from parsing is not caught by this method and reaches
                // the caller.
                if(key == LEVEL_HASH)
                {
                    displayLevel = Float.parseFloat(value);
                }

                if(key == ROUTE_KIND_HASH)
                {
                    int code = Integer.parseInt(value);
                    routeKind = RouteKind.fromCode(code);
                }

                if(key == NAME_HASH)
                {
                    routeName = value;
                }

                if(key == HEIGHT_HASH)
                {
                    z = Float.parseFloat(value);
                }

                if(key == NAME_HASH)
                {
                    routeName = value;
                }

                if(key == Z_QUALITY_HASH)
                {
                    zQuality = Float.parseFloat(value);
                }

                if(key == BUILDING_UID)
                {
                    buildingID = UUID.fromString(value);
                }
                if(key == FLOOR_UID)
                {
                    floorID = UUID.fromString(value);
                }
            }

            int countPoints = des.readCount();
            // The path points are read in stored order and keep that order, which createRefPoints
            // follows when interpolating.
            path = new Pos2D[countPoints];
            for (int i = 0; i < countPoints; i++)
            {
                path[i] = des.readPoint();
            }

            Wifi_MeasureRef measure = new Wifi_MeasureRef(mapDir, locationID);
            if (measure.deserialize(des) == false)
            {
                return false;
            }
            // measureRef is set only after the scans read fully, so a failed read leaves it at its
            // earlier value, null for a new route.
            measureRef = measure;

            return true;
        } catch (IOException err) {
            // nothing to do
            return false;
        }
    }

    public synchronized ArrayList<Wifi_RefPoint> createRefPoints() {
        ArrayList<Wifi_RefPoint> resultRefPoints = new ArrayList<Wifi_RefPoint>();
        Wifi_RefPoint refPoint = null; // Re-Use-Instance

        // Null (not an empty list) comes back when no measurement was read, but an empty list when
        // there are fewer than two scans or the path is empty.
        if (measureRef == null) {
            return null;
        }

        Wifi_Scan[] scans = measureRef.getScans();
        if (scans == null || scans.length < 2) {
            return resultRefPoints;
        }

        int countScans = scans.length;
        int countPointsRoute = path.length;

        float lenghtRoute = GeoMath.getLength(path);

        if (countPointsRoute == 0) {
            return resultRefPoints;
        }

        if (countPointsRoute == 1) {
            for (Wifi_Scan scan : scans) {
                refPoint = createRefPoint(path[0], scan);
                resultRefPoints.add(refPoint);
            }
            return resultRefPoints;
        }

        // Example: a path of length 30 with 3 scans gives a step of 10 passed to GeoMath.detail;
        // the loop then pairs points and scans by index and stops when either runs out, so surplus
        // entries of the longer one get no reference point.
        float lengthRoutePart = lenghtRoute / countScans;
        ArrayList<Pos2D> interpolatedPoints = GeoMath.detail(path, lengthRoutePart);
        int numRefPoints = interpolatedPoints.size();
        for (int i = 0; i < numRefPoints && i < countScans; i++) {
            refPoint = createRefPoint(interpolatedPoints.get(i), scans[i]);
            resultRefPoints.add(refPoint);
        }
        return resultRefPoints;
    }

    /**
     * Each point gets a fresh random uid and links back to this route's uid; the float level is
     * truncated to int.
     */
    private Wifi_RefPoint createRefPoint(Pos2D point, Wifi_Scan scan) {
        Wifi_RefPoint result = new Wifi_RefPoint(point.getX(),
                point.getY(), z, (int) displayLevel, buildingID);
        result.setUid(UUID.randomUUID());
        result.setLinkedCalibRoute(uid);
        result.setRefScan(scan);
        result.setRefPointKind(routeKind);
        result.setZQuality(zQuality);

        return result;
    }


    public synchronized Wifi_MeasureRef getMeasure() {
        return measureRef;
    }

}
