/*
 * A geo item for a single position, read from a tile stream and kept as a relative map point plus
 * a level.
 */
package com.calterix.android.maps;

import com.calterix.android.locator.base.Deserializer;

class GeoPosItem extends GeoItem
{
	public static final int SER_ID = HashTools.GetHash("GeoPosItem");

	private RelPoint relPos;
	private int level;
	
	public int getLevel()
	{
		return level;
	}
	
	
	public RelPoint getRelPos()
	{
		return relPos;
	}
	
	
	@Override
	public boolean deserialize(Deserializer des)
	{
		try
		{
			if ( !des.readAndTestObjectHashID(SER_ID) )
				return false;

			des.readAndTestVersion( (short)1 );

			// Java evaluates arguments left to right, so the stream must hold latitude, then
			// longitude, then level.
			GeoPoint geoPoint = new GeoPoint( des.readDouble(), des.readDouble(), des.readInt() );
			relPos = MapTileSystem.latLongToRelPoint( geoPoint.getLatitude(), geoPoint.getLongitude() );
			level = geoPoint.getLevel();

			// Fields of the base item follow these in the stream. Any exception makes the whole
			// read return false.
			return super.deserialize(des);
		}
		catch (Exception err)
		{
			return false;
		}
	}
}
