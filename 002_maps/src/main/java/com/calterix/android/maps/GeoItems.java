package com.calterix.android.maps;

import android.util.Log;

import com.calterix.android.locator.base.Deserializer;

class GeoItems
{
	private static final int SER_ID = HashTools.GetHash("GeoItems");

	private GeoItem[] items = new GeoItem[0];


	public GeoItems()
	{		
	}
	

	public GeoItems( GeoItem[] items )
	{
		this.items = items;
	}
	
	
	public GeoItem[] getItems()
	{
		return items;
	}


	public void setItems(GeoItem[] items)
	{
		this.items = items;
	}


	/**
	 * Layout: object hash ID, version, count, then each item starting with its own hash ID.
	 * Returns false on any failure, also for an item that can't be read or is of an unknown kind:
	 * the items carry no length, so nothing after it can be found.
	 */
	public boolean deserialize( Deserializer des )
	{
		try
		{
			if ( !des.readAndTestObjectHashID(SER_ID) )
				return false;

			des.readAndTestVersion(getSerializeVersion());

			int count = des.readCount();
			items = new GeoItem[count];

			for ( int i = 0; i < count; i++ )
			{
				// Only peeked, because the item's own deserialize reads and checks this ID.
				int itemHash = des.peekInt();
				if ( itemHash == GeoPosItem.SER_ID )
				{
					GeoPosItem item = new GeoPosItem();
					if ( !item.deserialize(des) )
						return false;
					items[i] = item;
				}
				else if ( itemHash == GeoAreaItem.SER_ID )
				{
					GeoAreaItem item = new GeoAreaItem();
					if ( !item.deserialize(des) )
						return false;
					items[i] = item;
				}
				else
				{
					Log.d("ERROR", "UNKNOW");
					return false;
				}
			}

			return true;
		}
		catch (Exception err)
		{
			return false;
		}
	}


	public short getSerializeVersion()
	{
		return 1;
	}
}
