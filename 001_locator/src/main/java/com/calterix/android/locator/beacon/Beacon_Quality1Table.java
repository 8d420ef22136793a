package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;
import java.util.TreeMap;

/**
 * 
 * This is a Table in which for every single AP there is a list (one field value for every level up to MAX_LEVEL)
 * with an associated quality value.
 *
 */
public class Beacon_Quality1Table implements ISerialize {
	
	private static final int MAIN_OBJ_HASH_ID = MathLocator.GetHash("BeaconQuality1Table");
	private static final int ITEM_OBJ_HASH_ID = MathLocator.GetHash("BeaconQuality1TableEntry");
	 
	/**
	 * Maps each AP to MAX_LEVEL quality values indexed by rssi level; null until deserialize runs.
	 */
	private TreeMap<MacAddress, short[]> table;
	
	
	public Beacon_Quality1Table() {
	}
	
	@Override
	public short getSerializeVersion() {
		return this.THIS_SERIALIZE_VERSION;
	}

	public final short THIS_SERIALIZE_VERSION = 1;
	
	public final int MAX_LEVEL = 50;
	
	
	/**
	 * Returns the quality value of the entry for the given Mac address and rssi level.
	 * Returns 0 if there is no table, the AP is not found, its list is empty or the level is negative.
	 * Levels at or above MAX_LEVEL get the last entry of the list.
	 * 
	 * @param apMAC
	 * @param rssi
	 * @return the quality value
	 */
	public short GetQuality(MacAddress apMAC, short rssi) {
		if (this.table==null) return 0;
		if (!this.table.containsKey(apMAC)) return 0;
		
		short[] list = this.table.get(apMAC);
		int listLen = list.length;
		
		if(list.length < 1) {
			return 0;
		}
		
		if(rssi < 0) {
			return 0;
		}
		
		if(rssi >= this.MAX_LEVEL) {
			// After deserialize every list holds exactly MAX_LEVEL entries, so this reads index
			// 49.
			return list[listLen-1];
		}
		
		// else 
		return list[rssi];
	}
	
	/**
	 * 
	 * @return Number of APs inside the Table
	 */
	public int getNumAPs() {
		return this.table.size();
	}
	
	

	@Override
	public boolean serialize(Serializer ser) {
		return false;
	}

	@Override
	public boolean deserialize(Deserializer des) {
		try{
			
			// read Data 
			table = new TreeMap<MacAddress,short[]>();
			
			
			if(!des.readAndTestObjectHashID(this.MAIN_OBJ_HASH_ID)) {
				return false;
			}
			// The version is read but not checked; only the hash IDs validate the format.
			des.readVersion();
			
			
			// init members
			short actWriteLevel;
			short nextLevel;
			short weight;
			MacAddress macAdr;
			// end init members
			
			final int countAps = des.readCount();
			
			
			
			for(int i=0; i<countAps ; i++) {
				// A wrong item hash ends the whole load with false, but the APs read so far stay
				// in the table.
				if(!des.readAndTestObjectHashID(this.ITEM_OBJ_HASH_ID)) {
					return false; //cancel loading all together 
				}
				// Each AP stores (nextLevel, weight) steps, and a weight fills levels up to
				// nextLevel-1. For example, pairs (3,10),(5,20) give 10,10,10,20,20, and levels
				// 5..49 stay 20 by the fill below.
				short[] list = new short[MAX_LEVEL];
				actWriteLevel = 0;
				weight = 0;
				
				macAdr = new MacAddress();
				macAdr.deserialize(des);

				
				
				final int countLevels = des.readCount();
				for (short j=0; j<countLevels && actWriteLevel < MAX_LEVEL; j++) {
					
					nextLevel = des.readShort();
					weight = des.readShort();
					
					// fill up list
					while(actWriteLevel < nextLevel && actWriteLevel < MAX_LEVEL) {
						list[actWriteLevel] = weight;
						actWriteLevel++;
					}
				}
				
				// if insufficient level measures => give backup top weight
				while(actWriteLevel < MAX_LEVEL) {
					list[actWriteLevel] = weight;
					actWriteLevel++;
				}

								
				table.put(macAdr, list);
			}
			
		} catch(IOException err) {
			// could not read from stream => false!
			return false;
		}
		
		return true;
	}
}
