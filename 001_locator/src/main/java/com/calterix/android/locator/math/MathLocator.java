package com.calterix.android.locator.math;

import java.util.Locale;

/**
 * Conversions shared by the position pipelines.
 */
public class MathLocator {

	private final static int SEED = 173;
	private final static int PRIME = 37;

	/** 2000-01-01T00:00:00Z in ms since 1970 */
	private final static long MS_2000 = 946684800000L;

	/** metres of height per hPa of pressure near sea level */
	public final static float METER_PER_HPA = 8.2297f;

	/**
	 * The object hash IDs of the data files: lower-cased in the root locale, h = 37 * h + c from seed 173, int overflow wraps.
	 * The same hash as the maps module's HashTools.GetHash(String).
	 */
	public static int GetHash(String str) {
		int hash = SEED;
		for (char c : str.toLowerCase(Locale.ROOT).toCharArray()) {
			hash = PRIME * hash + c;
		}
		return hash;
	}

	public static long getTimeNowInSecondsSince2000() {
		return (System.currentTimeMillis() - MS_2000) / 1000;
	}

	/**
	 * -100 dBm and weaker give 0, -55 dBm and stronger give 99 (as WifiManager.calculateSignalLevel(rssi, 100)).
	 */
	public static int transformWifiSignalStrengthToPercentage(int rssi) {
		return linear(rssi, -100, -55, 99);
	}

	/**
	 * -100 dBm and weaker give 0, -40 dBm and stronger give 100.
	 */
	public static int transformBeaconSignalStrengthToPercentage(int rssi) {
		return linear(rssi, -100, -40, 100);
	}

	private static int linear(int rssi, int min, int max, int top) {
		if (rssi <= min) return 0;
		if (rssi >= max) return top;
		return (rssi - min) * top / (max - min);
	}

	/**
	 * The WiFi channel of a frequency in MHz, -1 if unknown.
	 */
	public static int frequToChannel(int frequency) {
		if (frequency == 2484) return 14;
		if (frequency >= 2412 && frequency <= 2472) return (frequency - 2407) / 5;
		if (frequency >= 5000 && frequency <= 5900) return (frequency - 5000) / 5;
		return -1;
	}

	/**
	 * The height difference in metres of a pressure difference in hPa: higher pressure is lower.
	 */
	public static float relPressureToHeight(float relPressureInHPascal) {
		return -METER_PER_HPA * relPressureInHPascal;
	}

	/**
	 * The barometric height above sea level in metres.
	 */
	public static float absPressureToHeight(double pressureInHPascal) {
		return (float) (44330.0 * (1.0 - Math.pow(pressureInHPascal / 1013.25, 1.0 / 5.255)));
	}
}
