/*
 * Stores the latitude and longitude of a map's reference point. It writes them as an int hash ID,
 * a short version and two doubles, 22 bytes in all, and reads them back in that order.
 */
package com.calterix.android.locator.math;

import java.io.IOException;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;

/**
 * The reference point of a location's map (GPSRef.dat, GPSRefBt.dat): the map's local metres are
 * measured from it.
 */
public class GpsRef {

	public static final int OBJ_HASH_ID = MathLocator.GetHash("GpsRef");
	private static final short THIS_SERIALIZE_VERSION = 1;

	private double latitude;
	private double longitude;

	public GpsRef() {
	}

	public GpsRef(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean serialize(Serializer ser) {
		boolean bOk = ser.writeObjectHashID(OBJ_HASH_ID);
		bOk &= ser.writeVersion(THIS_SERIALIZE_VERSION);
		bOk &= ser.writeDouble(latitude);
		bOk &= ser.writeDouble(longitude);
		return bOk;
	}

	public boolean deserialize(Deserializer des) throws IOException {
		// A wrong hash ID stops the read before anything else is read, but its four bytes are
		// already consumed.
		if (!des.readAndTestObjectHashID(OBJ_HASH_ID)) {
			return false;
		}
		// The version is read to advance the stream, and its value is not checked.
		des.readVersion();
		latitude = des.readDouble();
		longitude = des.readDouble();
		return true;
	}
}
