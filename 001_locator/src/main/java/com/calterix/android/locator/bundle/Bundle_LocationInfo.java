/*
 * Writes one location as a short version, an int ID and a Unicode string name, and reads them back
 * in that order.
 */
package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;

/**
 * A location the update service knows: its id and name.
 */
class Bundle_LocationInfo implements ISerialize {

	private int locationID;
	private String locationName;

	public void setLocationID(int locationID) {
		this.locationID = locationID;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public short getSerializeVersion() {
		return 1;
	}

	public boolean serialize(Serializer ser) {
		boolean bOk = ser.writeVersion(getSerializeVersion());
		bOk &= ser.writeInt(locationID);
		// A name that was never set is written as the empty string.
		bOk &= ser.writeUnicodeString(locationName);
		return bOk;
	}

	public boolean deserialize(Deserializer des) {
		try {
			// Any exception while reading, such as the stream ending early, makes deserialize
			// return false.
			des.readAndTestVersion(getSerializeVersion());
			locationID = des.readInt();
			locationName = des.readUnicodeString();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
