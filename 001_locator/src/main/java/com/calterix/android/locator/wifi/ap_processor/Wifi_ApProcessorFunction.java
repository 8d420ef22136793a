package com.calterix.android.locator.wifi.ap_processor;

import com.calterix.android.locator.wifi.Wifi_Scan;

/**
 * One filter of the AP processor: takes a scan and returns the scan it leaves.
 */
abstract class Wifi_ApProcessorFunction {
	public abstract Wifi_Scan apply(Wifi_Scan scan);
}
