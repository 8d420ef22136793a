package com.calterix.android.maps;

/**
 * How the map follows my location: None moves only the marker, Position also pans the map to it,
 * PositionAndCompass also turns the map by the heading.
 */
public enum MapTrackingMode
{
	None, Position, PositionAndCompass
}
