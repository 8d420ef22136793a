package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Wifi_MeasureRef class delivers the content with {@link #getScans()} and caches it once loaded. For any
 * other access it holds the important data, which are available even if the scans are not yet loaded.
 */
class Wifi_MeasureRef implements ISerialize {
    /**
     * These hash IDs head the index record read by deserialize() and the measure file read on
     * load; a mismatch makes the read fail.
     */
    public final int OBJ_HASH_ID = MathLocator.GetHash("WifiMeasureRef");

    public final int OBJ_HASH_ID_FILE = MathLocator.GetHash("WifiMeasureFile");

    public final short THIS_SERIALIZE_VERSION = 1;

    public final short THIS_FILE_SERIALIZE_VERSION = 1;

    /**
     * The state starts at NEED_LOAD and is switched to OK only after the measure file was read
     * completely; nothing switches it back.
     */
    private final int SYNC_STATE_OK = 0;

    private final int SYNC_STATE_NEED_LOAD = 1;

    /**
     * sets if the reference measures of the area map should be ignored.
     */
    public static boolean reduceAreaRefMeasure = false;

    // true once the ssids have been expanded from their hashes
    private boolean ssidAvailable = false;
    private UUID uid;

    private Wifi_Scan[] scanList;

    private TreeMap<Integer, String> hashToSsid;

    private final String mapDir;
    private final int locationID;

    private MacAddress[] containingAPs;


    private int fileSyncState;

    public boolean isSsidAvailable() {
        return ssidAvailable;
    }

    /**
     * is data loaded?
     *
     * @return true or false (can not be more values.)
     */
    public synchronized boolean isLoaded() {
        return (fileSyncState == SYNC_STATE_OK);
    }

    public TreeMap<Integer, String> getHashToSsid() {
        return hashToSsid;
    }

    /**
     * creates a new empty Measure, which the Deserializer can fill with information.
     */
    public Wifi_MeasureRef(String dir, int locationID) {
        super();

        // mapDir is the subfolder of the location directory that holds the measure file, and it
        // also selects the area-map reduction. All data stays null until deserialize() and
        // getScans().
        mapDir = dir;
        this.locationID = locationID;
        fileSyncState = SYNC_STATE_NEED_LOAD;
        containingAPs = null;
        scanList = null;
        hashToSsid = null;
    }

    /**
     * array of all Access POints in this MeasureRef
     */
    public synchronized MacAddress[] getContainingAPs() {
        // Null until deserialize() succeeds. After that it is an empty array when the count is
        // zero or below, or when the area map is reduced.
        return containingAPs;
    }

    /**
     * gets the uid of the Measure
     *
     * @return UUID of the Measure
     */
    public synchronized UUID getUID() {
        return uid;
    }

    /**
     * Return the Scans located in this Measure. This function CAN need some
     * time, if the data is not yet loaded!
     *
     * @return array of Wifi_Scan
     */
    public synchronized Wifi_Scan[] getScans() {
        // The first call reads the file synchronously while holding the lock. A failed read
        // returns null and is retried on the next call. A file with zero scans also yields null,
        // because scanList stays unset.
        switch (fileSyncState) {
            case SYNC_STATE_NEED_LOAD:
                if (load(locationID)) {
                    return scanList;
                } else
                    return null;
            default:
                return scanList;
        }
    }

    @Override
    public synchronized short getSerializeVersion() {
        return THIS_SERIALIZE_VERSION;
    }

    /**
     * Nothing is persisted here, just true is returned.
     */
    @Override
    public synchronized boolean serialize(Serializer ser) {
        return true;
    }

    /**
     * Reads the uid and the containing access points. The scans are read from the measure file by {@link #getScans()}.
     */
    @Override
    public synchronized boolean deserialize(Deserializer des) {
        try {
            if (des.readAndTestObjectHashID(OBJ_HASH_ID) == false)
                return false;
            des.readVersion();
            uid = des.readUUID();

            // containing AccessPoints
            int count = des.readCount();
            if (count > 0) {
                containingAPs = new MacAddress[count];
                for (int ii = 0; ii < count; ii++) {
                    MacAddress s = new MacAddress();
                    s.deserialize(des);
                    containingAPs[ii] = s;
                }
            } else
                containingAPs = new MacAddress[0];
            // The access points are still read before being dropped, so the stream stays
            // positioned correctly. With no access points, the route helper never selects this
            // measure.
            if (reduceAreaRefMeasure && mapDir.equalsIgnoreCase("WifiReferenceAreaMap"))
                containingAPs = new MacAddress[0];
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gets the name of the measure file.
     *
     * @return the file name
     */
    public String getFileName() {
        return getMeasureFileName(uid);
    }

    /**
     * builds the file name of a measure file.
     *
     * @param measureId the UUID of the Measure object => UUID of the RefRoute
     * @return file name of the MeasureFile
     */
    public static String getMeasureFileName(UUID measureId) {
        // For example, the uid 123e4567-e89b-12d3-a456-426614174000 gives
        // Measure_123e4567-e89b-12d3-a456-426614174000.dat.
        String fileName = "Measure_" + measureId.toString() + ".dat";
        return fileName;
    }

    /**
     * locates the file in the map folder of the location, then creates a deserializer of the file. If the file is
     * not found, null is returned.
     *
     * @return a deserializer of the file (and open stream), or null if file not found.
     */
    private static Deserializer getDeserializer(UUID measureId, String mapDir,
                                                int locationID) {
        // The path is <location dir>/<mapDir>/Measure_<uid>.dat.
        File fileLoc = FileDirs.getInstance().getLocationDir(locationID);
        File fileWifiMapDir = new File(fileLoc, mapDir);
        String fileName = getMeasureFileName(measureId);
        File fileMeas = new File(fileWifiMapDir, fileName);
        if (fileMeas.exists() == false)
            return null;

        try {
            FileInputStream din = new FileInputStream(fileMeas);
            // The returned Deserializer wraps the opened file stream.
            return new Deserializer(new DataInputStream(din));
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * Creates a Deserializer of the measure file and reads the file data.
     */
    private synchronized boolean load(int locationID) {
        // Relies on uid having been set by deserialize(); a null uid fails when the file name is
        // built.
        Deserializer des = getDeserializer(uid, mapDir, locationID);
        if (des == null)
            return false;
        try {
            if (deserializeFileData(des)) {
                fileSyncState = SYNC_STATE_OK;
                return true;
            } else
                return false;
        } finally {
            try {
                des.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * reads the ssid hashes and the scans of the measure from the stream.
     *
     * @return true if everything works, false else.
     */
    private synchronized boolean deserializeFileData(Deserializer des) {
        // Results go into temporaries and are assigned only after every scan was read, so a failed
        // read leaves the previous scans and ssid table in place.
        Wifi_Scan[] tmpScanList = null;
        TreeMap<Integer, String> tmpHashToSsid = new TreeMap<Integer, String>();

        try {
            if (des.readAndTestObjectHashID(OBJ_HASH_ID_FILE) == false)
                return false;
            des.readVersion();
            // HashToSsid
            int ssidCount = des.readCount();
            for (int i = 0; i < ssidCount; i++) {
                Integer hashCode = des.readInt();
                String ssid = des.readUnicodeString();
                tmpHashToSsid.put(hashCode, ssid);
            }

            // scanList
            int scanCount = des.readCount();
            // With a count of zero the array stays null, and the loop below does not run.
            if (scanCount > 0)
                tmpScanList = new Wifi_Scan[scanCount];

            for (int i = 0; i < scanCount; i++) {
                Wifi_Scan scan = new Wifi_Scan();
                if (scan.deserialize(des) == false)
                    return false;
                tmpScanList[i] = scan;
            }
            scanList = tmpScanList;
            hashToSsid = tmpHashToSsid;
            // The reduction is applied after the whole file was consumed, and it replaces the
            // scans with an empty array.
            if (reduceAreaRefMeasure && mapDir.equalsIgnoreCase("WifiReferenceAreaMap"))
                scanList = new Wifi_Scan[0];
            fileSyncState = SYNC_STATE_OK;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * sets the ssid of each AccessPointInfo from the hashToSsid list, using its ssidHash.
     */
    public synchronized void expandSSID() {
        // This does not trigger a load. Without loaded scans, ssidAvailable stays false.
        if (scanList == null)
            return;

        for (Wifi_Scan wScan : scanList) {
            AccessPointInfo[] apInfos = wScan.getAccessPointInfos();
            for (AccessPointInfo apInfo : apInfos) {
                int hCode = apInfo.getSsidHash();
                // A hash missing from the table leaves the ssid the access point already has.
                if (hashToSsid.containsKey(hCode) == true)
                    apInfo.setSsid(hashToSsid.get(hCode));
            }
        }
        this.ssidAvailable = true;
    }
}
