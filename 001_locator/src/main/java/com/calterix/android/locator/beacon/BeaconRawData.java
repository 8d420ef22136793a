/*
 * Pairs a beacon's fixed name and transmit power with an RSSI that callers may update.
 */
package com.calterix.android.locator.beacon;

public class BeaconRawData {
    public int rssi;

    public final String name;
    public final short txPower;

    public BeaconRawData(short txPower, String name) {
        this.txPower = txPower;
        this.name = name;
    }

}
