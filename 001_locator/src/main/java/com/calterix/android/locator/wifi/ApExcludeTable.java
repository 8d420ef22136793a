/*
 * Holds exclusion lists for access points, read from a serialized stream, and answers whether a
 * MAC address or an SSID is excluded. deserialize replaces all three sets, then expects a main
 * header and version, followed by a MAC list, an SSID list and a vendor list, each introduced by
 * its own hash ID and a count. excludeMacAdr tries an exact MAC match first and falls back to a
 * masked vendor value; excludeSsid matches exact strings. Writing is not supported, so serialize
 * always returns false.
 */
package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;
import java.util.TreeSet;

public class ApExcludeTable implements ISerialize
{
	private static final int MAIN_OBJ_HASH_ID = MathLocator.GetHash("ApExcludeListForClient");
	private static final int MAC_LIST_OBJ_HASH_ID = MathLocator.GetHash("ApExcludeMacAdrTable");
	private static final int SSID_LIST_OBJ_HASH_ID = MathLocator.GetHash("ApExcludeSsidTable");
	private static final int VENDOR_LIST_OBJ_HASH_ID = MathLocator.GetHash("ApExcludeVendorTable");
	
	public final short THIS_SERIALIZE_VERSION=1;
	public final int MAX_LEVEL=50;
	
	/**
	 * Null until deserialize runs; both lookups treat the null sets as nothing excluded.
	 */
	private TreeSet<MacAddress> macAdrList=null;
	private TreeSet<String> ssidList=null;
	private TreeSet<Long> vendorList;
	@Override
	public short getSerializeVersion() {
		return THIS_SERIALIZE_VERSION;
	}

	@Override
	public boolean serialize(Serializer ser) {
		// writing is not supported
		return false;
	}

	@Override
	public boolean deserialize(Deserializer des) 
	{
		
		try
		{
			// The sets are created before any read, so a repeated call drops earlier contents, and
			// a failed read keeps whatever entries were read so far.
			this.macAdrList=new TreeSet<MacAddress>();
			this.ssidList=new TreeSet<String>();
			this.vendorList=new TreeSet<Long>();
			
			
			boolean bOk=true;
			bOk&=des.readAndTestObjectHashID(MAIN_OBJ_HASH_ID);
			if(!bOk)
			{
				return false;
			}

			// version is read but not checked
			des.readVersion();

			// Each section must start with its own hash ID; a mismatch returns false and keeps the
			// entries of the earlier sections.
			if(!des.readAndTestObjectHashID(MAC_LIST_OBJ_HASH_ID))
			{
				return false;
			}
			int countMacAdr=des.readCount();
			for(int i=0;i<countMacAdr;i++)
			{
				MacAddress macAdr=new MacAddress();
				macAdr.deserialize(des);
				// TreeSet is built without a comparator, so MacAddress must be Comparable;
				// duplicate addresses collapse to one entry.
				this.macAdrList.add(macAdr);
			}
			
			if(!des.readAndTestObjectHashID(SSID_LIST_OBJ_HASH_ID))
			{
				return false;
			}
			int countSsid=des.readCount();
			for(int i=0;i<countSsid;i++)
			{
				String s=des.readUnicodeString();
				this.ssidList.add(s);
			}
			
			if(!des.readAndTestObjectHashID(VENDOR_LIST_OBJ_HASH_ID))
			{
				return false;
			}
			int countVendor=des.readCount();
			for(int i=0;i<countVendor;i++)
			{
				Long s=des.readLong();
				this.vendorList.add(s);
			}

			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		
		
	}
	
	
	public boolean excludeMacAdr(MacAddress macAdr)
	{
		if (this.macAdrList == null)
		{
			if(this.vendorList==null)
			{
				return false;				
			}
			
			// Keeps only bits 12 to 23 of the long value; e.g. 0xAABBCCDDEEFF becomes 0xDDE000, so
			// the vendor set must hold values in this same masked form to match.
			long maskedValue = macAdr.getLongVal() & 0x00FFF000;
			return this.vendorList.contains(maskedValue);
		}
			
		if(this.macAdrList.contains(macAdr))
		{
			return true;
		}
		else
		{
			long maskedValue = macAdr.getLongVal() & 0x00FFF000;
			return this.vendorList.contains(maskedValue);
		}
	}

	public boolean excludeSsid(String ssid)
	{
		if(this.ssidList==null)
		{
			return false;
		}

		// Matching is exact and case-sensitive; with natural ordering a null ssid makes
		// TreeSet.contains throw NullPointerException.
		return this.ssidList.contains(ssid);
	}	
}
