/*
 * Holds one Bluetooth LE beacon sighting: a MAC address, the raw RSSI, a percentage derived from
 * that RSSI, an optional name and a transmit power. The string constructor and deserialize both
 * compute the percentage from the RSSI through MathLocator, while the setters let callers fill
 * each field on its own. serialize and deserialize share one binary layout: hash id, version, MAC,
 * RSSI as a 16-bit value, name and, from version 2, the transmit power. The percentage is never
 * stored and is recomputed on read. toString, forDisplay and createXML render the same values as
 * text.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.base.XmlHelper;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;

public class BeaconInfo implements ISerialize {

    /**
     * Written first by serialize and checked first by deserialize, so a stream positioned at a
     * different object type is rejected.
     */
    public final int OBJ_HASH_ID = MathLocator.GetHash("BeaconInfo");
    /**
     * Version 2 adds txPower to the stream; deserialize reads it only when the stored version is
     * above 1.
     */
    public final short THIS_SERIALIZE_VERSION = 2;

    private int rssi;
    private String name;
    private MacAddress macAddress;
    private int txPower;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Percentage form of rssi; the constructor and deserialize keep it in step with rssi, but
     * setRssi does not update it.
     */
    private int signalStrength;

    public void setName(String val) {
        name = val;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {

        return macAddress.toString() + "=" + signalStrength;
    }


    public String forDisplay() {
        // Spaces become underscores so the name stays one space-free token in the key=value line.
        String nameFilled = "";
        if (name != null) {
            nameFilled = name.replace(" ", "_");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("mac=").append(macAddress.toString());
        builder.append(" rssi=").append(rssi);
        builder.append(" levelpercent=").append(signalStrength);
        builder.append(" name=").append(nameFilled);
        // A transmit power of 0 means none was read, so the key is left out.
        if (txPower != 0) {
            builder.append(" txpower=").append(txPower);
        }
        return builder.toString();
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int value) {
        this.signalStrength = value;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(MacAddress val) {
        macAddress = val;
    }


    /**
     * Empty Konstruktor
     */
    public BeaconInfo() {
        // Starts with the empty address rather than null, so toString, forDisplay and serialize
        // can run before setMacAddress.
        macAddress = MacAddress.getEmpty();
    }

    public BeaconInfo(String strMacAdr, int rssi, String name, short txPower) {
        // Colons are stripped and a hex prefix added so Long.decode parses the address as one
        // hexadecimal number; for example "00:00:00:00:01:0A" becomes "0x00000000010A", which is
        // 266.
        String s = strMacAdr.replace(":", "");
        s = "0x" + s;
        long macAdr = Long.decode(s);
        this.rssi = rssi;
        this.signalStrength = MathLocator.transformBeaconSignalStrengthToPercentage(rssi);
        this.name = name;
        this.txPower = txPower;
        macAddress = new MacAddress(macAdr);
    }

    public short getSerializeVersion() {
        return THIS_SERIALIZE_VERSION;
    }

    public boolean serialize(Serializer ser) {
        boolean bOk = true;

        bOk &= ser.writeObjectHashID(OBJ_HASH_ID);
        bOk &= ser.writeVersion(THIS_SERIALIZE_VERSION);

        bOk &= macAddress.serialize(ser);
        // Only the low 16 bits are written, which holds typical small negative RSSI values.
        bOk &= ser.writeShort((short) this.rssi);
        bOk &= ser.writeString(this.name);
        bOk &= ser.writeShort((short) txPower);

        return bOk;
    }

    public String createXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<ap ");
        builder.append(XmlHelper.createXMLProperty("name", name)).append(" ");
        builder.append(XmlHelper.createXMLProperty("mac", macAddress.toString())).append(" ");
        builder.append(XmlHelper.createXMLProperty("rssi",
                "" + rssi)).append(" ");
        builder.append(XmlHelper.createXMLProperty("levelPercent",
                "" + signalStrength)).append(" ");
        builder.append(XmlHelper.createXMLProperty("txPower", "" + txPower));
        builder.append("/>");
        return (builder.toString());
    }

    public boolean deserialize(Deserializer des) {
        try {
            if (!des.readAndTestObjectHashID(OBJ_HASH_ID)) {
                return false;
            }
            short version = des.readVersion();
            macAddress.deserialize(des);
            rssi = des.readShort();
            signalStrength = MathLocator.transformBeaconSignalStrengthToPercentage(rssi);
            this.name = des.readString();
            // Version 1 streams end after the name, so txPower falls back to 0, which forDisplay
            // treats as absent.
            if (version > 1) {
                this.txPower = des.readShort();
            } else {
                this.txPower = 0;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

}
