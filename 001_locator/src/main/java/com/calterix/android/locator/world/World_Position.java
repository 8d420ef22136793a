/*
 * Holds one located position as public fields. These are coordinates, level, building, which
 * sensor produced it, orientation, time and quality values, and it is passed from the providers
 * through post-processing to the published result.
 */
package com.calterix.android.locator.world;

import java.util.Date;
import java.util.UUID;

public class World_Position
{

	/**
	 * Codes stored in posSource; post-processing keeps the latest position per code and chooses
	 * among them by age.
	 */
	public static final int PosSource_Unknown = 0;
	public static final int PosSource_Gps = 1;
	public static final int PosSource_Wifi = 2;
	public static final int PosSource_Beacon = 3;
	
	public World_Position()
	{
	}
	
	/**
	 * No accuracy parameter exists, so accuracyInMeters stays -1 and callers set it afterwards, as
	 * the GPS path does; the timestamp is stored as given and may be null.
	 */
	public World_Position(int posSource, int locationID, 
						  double x, 
						  double y, 
						  double z, 
						  int level,
						  UUID buildingID,
						  double orientationInDegree, 
						  Date timestamp, 
						  float quality,
						  float levelQuality
						  )
	{
		this.accuracyInMeters = -1f;
		this.posSource = posSource;
		this.level = 0;
		this.quality = 0;
		this.levelQuality = 0;
		this.locationID = 0;
		this.posSource = posSource;
		this.locationID = locationID;
		this.x = x;
		this.y = y;
		this.z = z;
		this.level = level;
		this.buildingID = buildingID;
		this.orientationInDegree = orientationInDegree;
		this.timestamp = timestamp;
		this.quality = quality;
		this.levelQuality = levelQuality;
	}
	
	/**
	 * Source is Unknown and timestamp is the current time, so the position is usable by the age
	 * checks in post-processing.
	 */
	public World_Position(double x, double y)
	{
		accuracyInMeters = -1f;
		posSource = PosSource_Unknown;
		level = 0;
		quality = 0;
		levelQuality = 0;
		locationID = 0;
		this.x = x; 
		this.y = y;
		this.z = 0;
		orientationInDegree = 0;
		timestamp = new Date();
	}
	
	public float accuracyInMeters = -1; //invalid per default;
	
	//SRS (coordinate system); This is a pixel value
	public double x;
	public double y;
	public double z; //height above level
	public int level; //starting from 0 for each location
	public UUID buildingID;
	public int posSource = PosSource_Unknown;
	public double orientationInDegree;
	/**
	 * The no-arg constructor leaves this null, but the signal-kind post-processing step calls
	 * getTime() on it, so positions sent through post-processing need a timestamp.
	 */
	public Date timestamp;
	public float quality = 0; 
	public float levelQuality = 0;
	public int locationID = 0;
	
}
