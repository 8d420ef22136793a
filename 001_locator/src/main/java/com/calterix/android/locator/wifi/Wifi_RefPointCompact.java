/*
 * Reduces a reference point to its uid, a compact form of its scan and an integer plane made by
 * truncating its height z (2.7 becomes 2), dropping position and the other fields.
 */
package com.calterix.android.locator.wifi;

import java.util.UUID;

public class Wifi_RefPointCompact
{

	/**
	 * Konvertiert ein Wifi_RefPoint zu einem kompakten Element
	 * 
	 */
	public Wifi_RefPointCompact(Wifi_RefPoint refPoint)
	{
		try
		{
			this.uid = refPoint.getUid();	
			this.refScan = refPoint.getRefScan().getScanCompcact();
			this.plane = (int) refPoint.z;
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}

	public int getPlane() {
		return plane;
	}

	private int plane;
	
	private UUID uid;

	private Wifi_ScanCompact refScan;

	public UUID getUid()
	{
		return uid;
	}

	public void setUid(UUID value)
	{
		this.uid = value;
	}

	public Wifi_ScanCompact getRefScan()
	{
		return refScan;
	}

	public void setRefScan(Wifi_ScanCompact value)
	{
		this.refScan = value;
	}
  
}
