/*
 * Represents one beacon calibration measurement. deserialize reads a short header with the
 * measurement uid and the MAC addresses it contains, while the full list of scans is read lazily
 * from a separate file on the first getScans call. That file lies under the location directory,
 * then mapDir, is named from the uid, and must start with its own hash id and version followed by
 * a counted list of Beacon_Scan records. fileSyncState stays at need-load until a file read
 * succeeds, so a failed read is retried on the next getScans call. The synchronized methods share
 * the instance lock, so a lazy load and reads of its results do not interleave.
 */
package com.calterix.android.locator.beacon;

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
import java.util.UUID;

class Beacon_MeasureRef implements ISerialize {
	/**
	 * Header objects and measurement files carry different hash ids, so a header stream cannot be
	 * read as a file or the reverse.
	 */
	public final int OBJ_HASH_ID = MathLocator.GetHash("BeaconMeasureRef");
	public final int OBJ_HASH_ID_FILE = MathLocator.GetHash("BeaconMeasureFile");
	public final short THIS_SERIALIZE_VERSION = 1;
	public final short THIS_FILE_SERIALIZE_VERSION = 1;

	private final int SYNC_STATE_OK = 0;
	private final int SYNC_STATE_NEED_LOAD = 1;

	private UUID uid;
	private Beacon_Scan[] scanList;
	private MacAddress[] containingBeacons;

	private int fileSyncState;
	private boolean nameAvailable = false;
	private final String mapDir;
	private final int locationID;

	public boolean isNameAvailable() {
		return nameAvailable;
	}

	public synchronized boolean isLoaded() {
		return fileSyncState == SYNC_STATE_OK;
	}

	public Beacon_MeasureRef(String mapDir, int locationID) {
		this.mapDir = mapDir;
		this.locationID = locationID;

		fileSyncState = SYNC_STATE_NEED_LOAD;
		containingBeacons = null;
		scanList = null;
	}

	public synchronized MacAddress[] getContainingBeacons() {
		return containingBeacons;
	}

	public synchronized UUID getUID() {
		return uid;
	}
	public synchronized Beacon_Scan[] getScans() {
		switch (this.fileSyncState) {
			case SYNC_STATE_NEED_LOAD:
				// Uses the locationID given at construction; on failure null is returned and the
				// state still asks for a load.
				if (this.load(this.locationID))
					return scanList;
				else
					return null;
			default:
				return scanList;
		}
	}
	

	public synchronized short getSerializeVersion() {
		return THIS_SERIALIZE_VERSION;
	}

	public synchronized boolean serialize(Serializer ser) {
		return true;
	}

	public synchronized boolean deserialize(Deserializer des) {
		try {
			if (!des.readAndTestObjectHashID(OBJ_HASH_ID)) {
				return false;
			}

			des.readVersion();

			// uid must be set by this read before getScans, since the file name is built from it.
			uid = des.readUUID();

			int count = des.readCount();
			// A zero or negative count leaves an empty array, never null, so callers can iterate
			// without a null check.
			if (count > 0) {
				containingBeacons = new MacAddress[count];
				for (int i = 0; i < count; i++) {
					MacAddress macAdr = new MacAddress();
					macAdr.deserialize(des);
					containingBeacons[i] = macAdr;
				}
			} else
				containingBeacons = new MacAddress[0];
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public String getFileName() {
		return Beacon_MeasureRef.getMeasureFileName(this.uid);
	}

	public static String getMeasureFileName(UUID measureId) {
		return "Measure_bt_" + measureId.toString()
				+ ".dat";
	}

	private static Deserializer getDeserializer(UUID measureId,
			String mapDir, int locationID) {
		File fileLoc = FileDirs.getInstance().getLocationDir(locationID);
		File fileBeaconMapDir = new File(fileLoc, mapDir);
		String fileName = getMeasureFileName(measureId);

		File fileMeas = new File(fileBeaconMapDir, fileName);

		// A missing file yields null, which load turns into false.
		if (!fileMeas.exists()) {
			return null;
		}

		try {
			FileInputStream din = new FileInputStream(fileMeas);
			return new Deserializer(new DataInputStream(din));
		} catch (FileNotFoundException ex) {
			return null;
		}
	}

	
	/** Lädt die Scans der Messdatei */
	private synchronized boolean load(int locationID) {
		Deserializer des = Beacon_MeasureRef.getDeserializer(this.uid, mapDir, locationID);
		if (des == null)
			return false;

		try {
			if (deserializeFileData(des)) {
				fileSyncState = SYNC_STATE_OK;
				return true;
			} else
				return false;
		} finally {
			// The stream is closed whether parsing succeeded or failed; a close error is ignored.
			try {
				des.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	private synchronized boolean deserializeFileData(Deserializer des) {
		// Scans are collected here and assigned to scanList only after all have parsed, so a
		// failure partway leaves the previous list untouched.
		Beacon_Scan[] tmpScanList = null;
		try {
			if (!des.readAndTestObjectHashID(OBJ_HASH_ID_FILE)) {
				return false;
			}

			des.readVersion();
			int scanCount = des.readCount();
			// With a count of 0 the array stays null, so a successful read of an empty file leaves
			// scanList null.
			if (scanCount > 0)
				tmpScanList = new Beacon_Scan[scanCount];
			for (int i = 0; i < scanCount; i++) {
				Beacon_Scan scan = new Beacon_Scan();
				if (!scan.deserialize(des)) {
					return false;
				}
				tmpScanList[i] = scan;
			}
			
			scanList = tmpScanList;
			fileSyncState = SYNC_STATE_OK;
		} catch (IOException e) {
			return false;
		}

		return true;
	}

}
