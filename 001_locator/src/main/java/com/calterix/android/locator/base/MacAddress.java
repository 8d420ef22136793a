package com.calterix.android.locator.base;

import java.io.IOException;

/**
 * A MAC address held as one long, first octet most significant:
 * "AA:BB:CC:DD:EE:FF" is 0xAABBCCDDEEFF. Ordered by that value, so it can key TreeMaps and TreeSets.
 */
public class MacAddress implements Comparable<MacAddress> {

	private long longVal = 0;

	public MacAddress() {
	}

	public MacAddress(long longVal) {
		this.longVal = longVal;
	}

	/**
	 * Upper or lower case, with or without colons; malformed or empty input gives the empty address 0.
	 */
	public MacAddress(String mac) {
		try {
			longVal = Long.parseLong(mac.replace(":", ""), 16);
		} catch (Exception e) {
			longVal = 0;
		}
	}

	/**
	 * A new object on every call: callers deserialize into it.
	 */
	public static MacAddress getEmpty() {
		return new MacAddress();
	}

	public long getLongVal() {
		return longVal;
	}

	public boolean serialize(Serializer ser) {
		return ser.writeLong(longVal);
	}

	public boolean deserialize(Deserializer des) throws IOException {
		longVal = des.readLong();
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int shift = 40; shift >= 0; shift -= 8) {
			builder.append(String.format("%02x", (longVal >> shift) & 0xFF));
			if (shift > 0) builder.append(':');
		}
		return builder.toString();
	}

	@Override
	public int compareTo(MacAddress other) {
		return Long.compare(longVal, other.longVal);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof MacAddress) && ((MacAddress) o).longVal == longVal;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(longVal);
	}
}
