package com.calterix.android.locator.wifi;

/**
 * container for wifi-scan receiving by wifi-control
 */
public class Wifi_ScanResult {
	/**
	 * a default constant if scantype is not defined
	 */
	public static final int SRC_UNDEF_SCAN = 0;
	/**
	 * a real live scan from hardware
	 */
	public final static int SRC_REAL_SCAN = 1;
	/**
	 * a simulation scan (for algorithm) only
	 */
	public final static int SRC_VIRTUAL_SCAN = 2;
	/**
	 * a signal set from a test Server
	 */
	public final static int SRC_SERVER_SCAN = 3;
	
	/**
	 * the scanned WifiSignals
	 */
	public final Wifi_Scan scan;
	/**
	 * Timestamp of scancollect
	 */
	public final long timeStamp;
	/**
	 * tact id of this scan
	 */
	public final long tactId;
	/**
	 * type of scan 
	 */
	public final int srcType;
	
	/**
	 * constructor with scan, timestamp, tact id and source type
	 */
	public Wifi_ScanResult(Wifi_Scan scan, long timeStamp, long tactId, int srcType)
	{
		// The scan reference is stored as given, not copied.
		this.scan = scan;
		this.timeStamp = timeStamp;
		this.tactId = tactId;
		this.srcType = srcType;
	}

	/**
	 * @return the scan
	 */
	public Wifi_Scan getScan() {
		return scan;
	}
	
	/**
	 * get the wifi-signals as xml-snippet
	 * @return
	 */
	public String createXml()
	{
		StringBuilder sb = new StringBuilder();
		if( scan != null )
		{
			// Returns "" when scan is null. The element carries this result's timeStamp, and the
			// APs appear in the scan's current list order. Null entries are skipped.
			AccessPointInfo[] apInfos = scan.getAccessPointInfos();
			if (apInfos != null) {
				sb.append("<scan timestamp=\""+ timeStamp +"\">");
				for (AccessPointInfo apInfo : apInfos) {
					if (apInfo==null) continue;
					sb.append(apInfo.createXML());
				}
				sb.append("</scan>");
			}
			return sb.toString();
		}
		return "";
	}
	
}
