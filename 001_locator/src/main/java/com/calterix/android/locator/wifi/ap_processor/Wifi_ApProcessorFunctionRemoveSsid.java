/*
 * Filters a scan by SSID: the exclude table is fetched lazily from the shared bundle provider, and
 * access points whose SSID the table excludes are left out of a newly built scan.
 */
package com.calterix.android.locator.wifi.ap_processor;

import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.wifi.AccessPointInfo;
import com.calterix.android.locator.wifi.ApExcludeTable;
import com.calterix.android.locator.wifi.Wifi_Scan;

class Wifi_ApProcessorFunctionRemoveSsid extends Wifi_ApProcessorFunction
{	
	private ApExcludeTable apExcludeTable = null;
	
	public Wifi_ApProcessorFunctionRemoveSsid()
	{
		
	}
	
	public Wifi_Scan apply(Wifi_Scan scan)
	{
		// The lookup is retried on every call until it yields a table, after which the table is
		// kept.
		if (apExcludeTable==null)
		{
			LocationServiceBundleDataProvider.getInstance();
			apExcludeTable = LocationServiceBundleDataProvider.getInstance().getApExcludeTable();
		}
		if (apExcludeTable==null)
		{
			// nothing to do here
			return scan;
		}
		
		Wifi_Scan result = new Wifi_Scan();
		AccessPointInfo[] apInfos = scan.getAccessPointInfos();
		
		for (AccessPointInfo apInfo : apInfos) {
			String ssid = apInfo.getSsid();
			if (!apExcludeTable.excludeSsid(ssid))
			{
				result.addAP(apInfo);
			}
		}
		
		return result;
	}

}
