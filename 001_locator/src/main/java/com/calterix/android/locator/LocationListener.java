package com.calterix.android.locator;

/**
 * Receives the positions a LocationManager delivers.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
