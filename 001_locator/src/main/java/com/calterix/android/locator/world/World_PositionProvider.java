/*
 * Shared holder of the latest published position and the GPS affinity. All access is synchronized.
 * setPosition increments tactID, so readers can detect a new position by comparing IDs.
 */
package com.calterix.android.locator.world;

public class World_PositionProvider 
{
	private static World_PositionProvider instance = null;
	public static World_PositionProvider getInstance()
	{
		if (instance == null)
			instance = new World_PositionProvider();
		return instance;
	}
	
	private World_PositionProvider()
	{
		reset();
	}
	     
	/**
	 * Stays -1 until set, which findSignalType reads as below 0.5, favoring beacon or wifi over
	 * GPS.
	 */
	private double gpsAffinity = -1;
	public synchronized void setGpsAffinity(double value)
	{
		gpsAffinity = value;
	}
	
	synchronized double getGpsAffinity()
	{
		return gpsAffinity;
	}
	
	private synchronized void reset() 
	{
		this.tactID = 0;
		this.actPosition = null;

	}
	
	private int tactID = 0;
	private World_Position actPosition = null;
	
	/**
	 * The counter advances even when the same object or null is set again.
	 */
	public synchronized void setPosition(World_Position position)
	{
		this.actPosition = position;
		this.tactID++;
	}
	
	public synchronized int getTactID()
	{
		return tactID;
	}
	
	public synchronized World_Position getPosition()
	{
		return actPosition;
	}
}
