/*
 * Describes one calibration reference point: a fixed position (x, y, height z, display level)
 * paired with the Wi-Fi scan recorded there, the route it came from, its route kind and its
 * building. Only the position and level are final; the uid, scan, route link, kind, building and
 * z-quality are filled in afterwards through setters.
 */
package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.RouteKind;

import java.util.UUID;

public class Wifi_RefPoint
{
	public Wifi_RefPoint(float x, float y, float z, int level, UUID buildingId)
	{
		this.x=x;
		this.y=y;
		this.z=z;
		displayLevel=level;
		this.buildingID = buildingId;
	}
	private UUID uid;
	private Wifi_Scan refScan;
	private UUID linkedCalibRoute;
	public final float x,y,z;
	public final int displayLevel;
    /**
     * -1 marks the quality as undefined until a value is set.
     */
    public float zQuality = -1.0f;

	public UUID getUid()
	{
		return uid;
	}

	public void setUid(UUID value)
	{
		this.uid=value;
	}

	public Wifi_Scan getRefScan()
	{
		return refScan;
	}

	public void setLinkedCalibRoute(UUID value)
	{
		this.linkedCalibRoute = value;
	}
	public UUID getLinkedCalibRoute()
	{
		return this.linkedCalibRoute;
	}

	public void setRefScan(Wifi_Scan value)
	{
		this.refScan=value;
	}

	public RouteKind getRefPointKind() {
		return refPointKind;
	}

	public void setRefPointKind(RouteKind refPointKind) {
		this.refPointKind = refPointKind;
	}

    public void setZQuality(float zQuality)
    {
        this.zQuality = zQuality;
    }

    public float getZQuality()
    {
        return zQuality;
    }

	private RouteKind refPointKind;

	private UUID buildingID = null;

	public void setBuildingID(UUID uid)
	{
		this.buildingID = uid;
	}

	public UUID getBuildingID()
	{
		return this.buildingID;
	}
}
