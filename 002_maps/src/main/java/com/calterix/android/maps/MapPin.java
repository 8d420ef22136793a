package com.calterix.android.maps;

/**
 * A pin shown on the map at a position on one level.
 */
public class MapPin extends GeoPoint
{
	public MapPin(double latitude, double longitude, int level)
	{
		super(latitude, longitude, level);
	}
}
