/*
 * Passes a scan through an ordered chain of processing steps, each step receiving the scan the
 * previous one returned; init fills the chain with a single step, the SSID filter.
 */
package com.calterix.android.locator.wifi.ap_processor;

import com.calterix.android.locator.wifi.Wifi_Scan;

public class Wifi_ApProcessor {
	
	private Wifi_ApProcessorFunction[] functions;
	
	public Wifi_ApProcessor()
	{
		init();
	}
	
	private void init()
	{
		functions = new Wifi_ApProcessorFunction[1];
		functions[0] = new Wifi_ApProcessorFunctionRemoveSsid();		
	}
	
	public Wifi_Scan doApProcessing(Wifi_Scan scanInput)
	{
		Wifi_Scan scan = scanInput;
		for (Wifi_ApProcessorFunction func : functions) {
			scan = func.apply(scan);
		}
		return scan;
	}
}
