/*
 * Holds a list of location infos and moves it through a Serializer or Deserializer as a version,
 * an element count, then each element in order. deserialize expects exactly the layout that
 * serialize writes.
 */
package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;

import java.util.ArrayList;

class Bundle_LocationInfos extends ArrayList<Bundle_LocationInfo> implements ISerialize
{
	private static final long serialVersionUID = 1L;

	public boolean deserialize(Deserializer des)
	{
		try
		{
			// test version
			des.readAndTestVersion(getSerializeVersion());
			
			// deserialize array
			int count = des.readCount();
			
			// The exception is caught only outside the loop, so items read before a failure stay
			// in the list while false is returned.
			for (int ind=0;ind<count;ind++)
			{
				Bundle_LocationInfo item = new Bundle_LocationInfo();
				item.deserialize(des);
				this.add(item);
			}
		}
		catch (Exception err)
		{
			// deserialize failed
			return false;
		}

		return true;		
	}
	
	public boolean serialize(Serializer ser)
	{
		// write version
		ser.writeVersion(getSerializeVersion());
		
		// write count
		int count = size();
		ser.writeCount(count);
		
		// serialize array
		for (Bundle_LocationInfo item : this)
			item.serialize(ser);
		
		return true;
	}
	
	public short getSerializeVersion()
	{
		return 1;
	}
}
