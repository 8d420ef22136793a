/*
 * Stores one beacon seen in a scan as a name, a MAC string, an RSSI and a percentage level, with
 * three encodings. appendToBuffer and createFromBuffer share one binary layout: the name length as
 * an int, the name as 2-byte chars, the MAC as a long, then rssi and levelPercent as ints. toXML
 * writes a quoted bt element, while parse reads an unquoted, space-separated key=value line.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.math.MathLocator;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Eigenes Scanresult, in dem sichtbare Beacon-Infos gespeichert sind
 *
 */
public class Beacon_MyScanResult {
    public String NAME;
    public String BSSID;
    public int rssi;
    public int levelPercent;

    public Beacon_MyScanResult() {
        this.NAME = "";
        this.BSSID = "";
        this.rssi = 0;
        // -1 marks a level that was never computed or parsed.
        this.levelPercent = -1;
    }

    public Beacon_MyScanResult(String name, String mac, int rssi) {
        this.NAME = name;
        this.BSSID = mac;
        this.rssi = rssi;
        this.levelPercent = MathLocator
                .transformBeaconSignalStrengthToPercentage(rssi);
    }

    public String toString() {
        return toXML();
    }

    public void appendToBuffer(ByteBuffer buffer) {
        // A name of "ab" takes 4 + 2*2 bytes, and the whole record 4 + 4 + 8 + 4 + 4 = 24 bytes;
        // the buffer needs that much room left.
        int len = this.NAME.length();
        buffer.putInt(len);
        for (int i = 0; i < len; i++)
            buffer.putChar(this.NAME.charAt(i));

        MacAddress macAdr = new MacAddress(this.BSSID);
        // The string form is converted so the address fits in 8 bytes instead of its text.
        buffer.putLong(macAdr.getLongVal());

        buffer.putInt(rssi);
        buffer.putInt(levelPercent);
    }

    public boolean createFromBuffer(ByteBuffer buffer) {
        // Any read failure, such as too few bytes left, returns false; the buffer position may
        // already have moved.
        try {
            int len = buffer.getInt();
            CharBuffer buf = CharBuffer.allocate(len);
            for (int i = 0; i < len; i++)
                buf.append(buffer.getChar());

            buf.position(0);
            char[] sBuf = new char[len];
            buf.get(sBuf);
            this.NAME = new String(sBuf);

            long m = buffer.getLong();
            MacAddress macAdr = new MacAddress(m);
            this.BSSID = macAdr.toString();

            rssi = buffer.getInt();
            levelPercent = buffer.getInt();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<bt");
        sb.append(" name=\"");
        sb.append(NAME);
        sb.append("\" mac=\"");
        sb.append(BSSID);
        sb.append("\" rssi=\"");
        sb.append(rssi);
        sb.append("\" levelPercent=\"");
        sb.append(this.levelPercent);
        sb.append("\" />");
        return sb.toString();
    }

    private static String parseValue(String key, String src) {
        int startIndex = src.indexOf(key, 0);

        if (startIndex < 0)
            return "";

        // Takes the text after the key up to the next space. For example, key "rssi=" on "mac=AA
        // rssi=-70 levelpercent=40 name=x" gives "-70", while a value at the very end with no
        // space after it gives "".
        String s2 = src.substring(startIndex + key.length());
        int ind2 = s2.indexOf(" ");
        if (ind2 < 0)
            return "";

        return s2.substring(0, ind2);
    }

    public static Beacon_MyScanResult parse(String s) {
        Beacon_MyScanResult result = new Beacon_MyScanResult();
        result.BSSID = parseValue("mac=", s);
        result.NAME = parseValue("name=", s);
        String valStr = parseValue("rssi=", s);
        // Missing keys leave the defaults from the no-argument constructor, such as levelPercent
        // -1.
        if (valStr.length() > 0)
            result.rssi = Integer.parseInt(valStr);
        // Lower-case key as written by BeaconInfo.forDisplay, not the levelPercent attribute of
        // toXML.
        valStr = parseValue("levelpercent=", s);
        if (valStr.length() > 0)
            result.levelPercent = Integer.parseInt(valStr);
        return result;
    }
}
