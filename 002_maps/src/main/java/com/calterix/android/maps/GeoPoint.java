/*
 * Immutable latitude and longitude pair with an integer level, which can be written to text and
 * parsed back.
 */
package com.calterix.android.maps;

import com.calterix.android.locator.math.Pos2D;

public class GeoPoint
{
	private final double latitude;	
	
	private final double longitude;

	private final int level;
	
	
	public GeoPoint( double latitude, double longitude )
	{
		this.latitude = latitude;
		this.longitude = longitude;
		// A point built without a level gets level 0.
		this.level = 0;
	}

	
	public GeoPoint( double latitude, double longitude, int level )
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.level = level;
	}
	
	/**
	 * Parses the form written by toString: "GeoPoint{[1.5|2.5|3]}" loses its wrapper, '|' becomes
	 * '#', and the split gives latitude, longitude and level. A missing or malformed field throws.
	 */
	public GeoPoint( String val )
	{
		val = val.replace( "GeoPoint{[", "" );
		val = val.replace( "]}", "" );
		val = val.replace( "|", "#" );

		String[] items = val.split("#");

		latitude = Double.parseDouble( items[0] );
		longitude = Double.parseDouble( items[1] );
		level = Integer.parseInt( items[2] );
 	}
	
	public double getLatitude()
	{
		return latitude;
	}

	
	public double getLongitude()
	{
		return longitude;
	}


	public int getLevel()
	{
		return level;
	}


	
	/**
	 * Both points go through the same conversion with this point as the second argument. The
	 * result is the distance between the two converted positions.
	 */
	public double getDistanceInMeters( GeoPoint other )
	{
		// calculate the real distance between the two geo points in meters
		Pos2D pos1 = MapTileSystem.latLongToLocationPos( other, this );
		Pos2D pos2 = MapTileSystem.latLongToLocationPos( this, this );

		return pos1.distance( pos2 );
	}

	
	
	/**
	 * Writes the exact layout the string constructor expects, with '|' between the three values.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("GeoPoint");
		sb.append('{');
		sb.append('[');
		sb.append( latitude );
		sb.append( '|' );
		sb.append( longitude );
		sb.append( '|' );
		sb.append( level );
		sb.append(']');
		sb.append("}");
		
		return sb.toString();
	}
}
