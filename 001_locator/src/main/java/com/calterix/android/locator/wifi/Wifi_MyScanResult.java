/*
 * Holds one Wi-Fi access point reading (name, MAC address, capability text, signal level,
 * frequency and a percentage derived from the level) and moves it between three forms. It is built
 * from Android's ScanResult or from raw values, written to and read back from a ByteBuffer in a
 * fixed field order, and rendered as or parsed from a one-line attribute string. The buffer form
 * leaves out the capabilities text.
 */
package com.calterix.android.locator.wifi;

import android.net.wifi.ScanResult;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.math.MathLocator;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * class to hold one WiFi-Scan Result of the WiFi API
 */

public class Wifi_MyScanResult {

    public String SSID;
    public String BSSID;
    public String capabilities;
    public int rssi;
    public int levelPercent;
    public int frequency;

    public Wifi_MyScanResult() {
        super();
        SSID = "";
        BSSID = "";
        capabilities = "";
        rssi = 0;
        frequency = 0;
        // -1 marks a percentage that was never computed; the other constructors derive it from the
        // level.
        levelPercent = -1;
    }

    /**
     * creates a new Object
     */
    public Wifi_MyScanResult(String SSID, String BSSID, String capabilities, int level, int frequency) {
        super();

        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.rssi = level;
        // The percentage is derived from rssi after rssi is set, so both come from the same level.
        this.levelPercent = MathLocator.transformWifiSignalStrengthToPercentage(rssi);
        this.frequency = frequency;
    }

    public Wifi_MyScanResult(ScanResult scanResult) {
        super();
        this.SSID = scanResult.SSID;
        this.BSSID = scanResult.BSSID;
        this.capabilities = scanResult.capabilities;
        this.rssi = scanResult.level;
        this.levelPercent = MathLocator.transformWifiSignalStrengthToPercentage(rssi);
        this.frequency = scanResult.frequency;
    }

    @Override
    public String toString() {
        return toXML();
    }

    /**
     * added to allow an ArrayList to be stored easily in a ByteBuffer
     */
    public void appendToBuffer(ByteBuffer buffer) {
        // Record layout: int SSID length, each char as two bytes, the MAC as an 8-byte long, then
        // rssi, frequency and levelPercent as ints, so the buffer needs 24 + 2 × length bytes
        // free; an SSID of 3 chars takes 30 bytes.
        int len = SSID.length();
        buffer.putInt(len);
        for (int i = 0; i < len; i++)
            buffer.putChar(SSID.charAt(i));
        MacAddress macAdr = new MacAddress(BSSID);
        buffer.putLong(macAdr.getLongVal());
        buffer.putInt(rssi);
        buffer.putInt(frequency);
        buffer.putInt(levelPercent);
    }

    /**
     * Reads the fields in the order appendToBuffer writes them and returns false on any exception,
     * such as a buffer running out; fields assigned before the failure keep their new values, and
     * capabilities is never touched.
     */
    public boolean createFromBuffer(ByteBuffer buffer) {
        try {
            int len = buffer.getInt();
            CharBuffer buf = CharBuffer.allocate(len);
            for (int i = 0; i < len; i++)
                buf.append(buffer.getChar());
            buf.position(0);
            char[] sBuf = new char[len];
            buf.get(sBuf);
            SSID = new String(sBuf);
            long m = buffer.getLong();
            MacAddress macAdr = new MacAddress(m);
            this.BSSID = macAdr.toString();
            rssi = buffer.getInt();
            frequency = buffer.getInt();
            levelPercent = buffer.getInt();
            return true;

        } catch (Exception err) {

        }

        return false;
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<ap");
        sb.append(" ssid=\"");
        sb.append(SSID);
        sb.append("\" mac=\"");
        sb.append(BSSID);
        sb.append("\" rssi=\"");
        sb.append(rssi);
        sb.append("\" frequency=\"");
        sb.append(frequency);
        sb.append("\" levelPercent=\"");
        sb.append(levelPercent);
        sb.append("\" />");
        return sb.toString();
    }

    private static String parseValue(String key, String src) {
        // Returns the text after key up to the next space, or empty if the key is absent or no
        // space follows; for "rssi=-60 frequency=2412" the key "rssi=" yields "-60", while
        // "frequency=" yields empty because nothing follows the value.
        int startIndex = src.indexOf(key, 0);
        if (startIndex < 0)
            return "";
        String s2 = src.substring(startIndex + key.length());
        int ind2 = s2.indexOf(" ");
        if (ind2 < 0)
            return "";
        return s2.substring(0, ind2);
    }

    public static Wifi_MyScanResult parse(String s) {
        Wifi_MyScanResult result = new Wifi_MyScanResult();
        result.BSSID = parseValue("mac=", s);
        result.SSID = parseValue("ssid=", s);
        result.capabilities = parseValue("cap=", s);
        String valStr = parseValue("rssi=", s);
        if (valStr.length() > 0)
            result.rssi = Integer.parseInt(valStr);
        valStr = parseValue("levelpercent=", s);
        if (valStr.length() > 0)
            result.levelPercent = Integer.parseInt(valStr);
        valStr = parseValue("frequency=", s);
        if (valStr.length() > 0)
            result.frequency = Integer.parseInt(valStr);
        // A channel= value, when present, overwrites frequency because it is read last.
        valStr = parseValue("channel=", s);
        if (valStr.length() > 0)
            result.frequency = Integer.parseInt(valStr);
        return result;
    }

}
