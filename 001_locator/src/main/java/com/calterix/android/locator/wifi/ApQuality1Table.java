package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Per-AP lookup of a quality level indexed directly by rssi. It is loaded from a step-encoded file
 * and cannot be written.
 */
public class ApQuality1Table implements ISerialize
{

	// ------------------------------------------------------------------------------------------------
	// static members
	// ------------------------------------------------------------------------------------------------

	private static final int MAIN_OBJ_HASH_ID = MathLocator.GetHash("ApQuality1Table");
	private static final int ITEM_OBJ_HASH_ID = MathLocator.GetHash("ApQuality1TableEntry");
	
	/**
	 * version of current serialization format
	 */
	public final short THIS_SERIALIZE_VERSION=1;

	/**
	 * maximum level, means the array len (levels 0..MAX_LEVEL-1!)
	 */
	public final int MAX_LEVEL=50;
	
	/**
	 * Lookup-Table, one list for every Mac/RSSI per AP
	 * quality_Level = table.get(macAdress)[rssi]; // value can be read directly!
	 */
	private TreeMap<MacAddress,short[]> table;


	/**
	 * Get quality for a specific AP and rssi
	 * @param macAdr AP Mac Address
	 * @param rssi access point RSSI
	 * @return Quality Level, 0 if unknown
	 */
	public short GetQuality(MacAddress macAdr, short rssi)
	{
		// An unknown AP, or a table that has not been loaded, yields quality 0.
		if (this.table == null) return 0;
		if (this.table.containsKey(macAdr)==false) return 0;
		short[] list = this.table.get(macAdr);
		int listLen=list.length;

		if (list.length<1) return 0;
		if (rssi < 0) return 0;
		
		// rssi is used as the array index. Values at or above MAX_LEVEL clamp to the last entry,
		// and negative values return 0.
		if (rssi >= MAX_LEVEL) return list[listLen - 1];
			
		return list[rssi];
	}	

	/**
	 * get num of aps
	 */
	public int getNumAPs()
	{
		// table is only non-null after deserialize has run.
		return this.table.size();
	}
	
	
	@Override
	public short getSerializeVersion()
	{
		return THIS_SERIALIZE_VERSION;
	}

	@Override
	public boolean serialize(Serializer ser)
	{
		// writing is not supported
		return false;
	}

	@Override
	public boolean deserialize(Deserializer des)
	{

		try
		{
			this.table=new TreeMap<MacAddress,short[]>();
			
			
			boolean bOk=true;
			bOk&=des.readAndTestObjectHashID(MAIN_OBJ_HASH_ID);
			if(!bOk)
			{
				return false;
			}

			// version is read but not checked
			des.readVersion();

			int countAps=des.readCount();
			
			
			for(int i=0;i<countAps;i++)
			{
				// Every entry carries its own hash. A mismatch aborts the load and keeps the
				// entries read so far.
				if(!des.readAndTestObjectHashID(ITEM_OBJ_HASH_ID))
				{
					return false;
				}

				
				// Entries are (nextLevel, weight) steps, and each weight fills the slots from the
				// current position up to nextLevel-1. For example, steps (3,5),(10,7) give slots
				// 0..2 = 5 and 3..9 = 7.
				short[] list=new short[MAX_LEVEL];
				short actWriteLevel=0;
				short weight=0;
				
				
				// read MacAdr... and set as map values
				MacAddress macAdr=new MacAddress();
				macAdr.deserialize(des);
				
				int countLevels=des.readCount();
				
				// All steps are read, so the stream stays in place; slots stop at MAX_LEVEL.
				for(short j=0;j<countLevels;j++)
				{
					short nextLevel=des.readShort();
					weight=des.readShort();
					
					// fill all levels below nextLevel with the current weight
					while(actWriteLevel<nextLevel && actWriteLevel<MAX_LEVEL)
					{
						list[actWriteLevel]=weight;
						actWriteLevel++;
					}
				}
				// Slots after the last step take the last weight, so in the example slots 10..49 =
				// 7. An entry with no steps becomes all zeros.
				while(actWriteLevel<MAX_LEVEL)
				{
					list[actWriteLevel]=weight;
					actWriteLevel++;					
				}
				this.table.put(macAdr, list);
			}

			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		
		
	}		
}
