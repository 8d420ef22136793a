package com.calterix.android.locator.beacon;

import java.util.TreeMap;

/**
 * A snapshot of a scan: signal strength in percent by the MAC address' long value.
 */
public class Beacon_ScanCompact {

	private final TreeMap<Long, Integer> signalStrengthByMacAddresses;

	public Beacon_ScanCompact(TreeMap<Long, Integer> signalStrengthByMacAddresses) {
		this.signalStrengthByMacAddresses = signalStrengthByMacAddresses;
	}

	public TreeMap<Long, Integer> getSignalStrengthByMacAddresses() {
		return signalStrengthByMacAddresses;
	}
}
