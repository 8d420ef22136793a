/*
 * Holds one Wi-Fi scan as access points keyed by MAC address in a TreeMap, plus a parallel list
 * that is reordered on demand by signal strength or by a quality table. sortState records the
 * list's current order so repeated sorted requests skip re-sorting, and addAP resets it. The list
 * getters rebuild the list from the map's values when it is absent. serialize writes hash id,
 * version, UUID, timestamp, count and then each AP in MAC order. deserialize reads the same
 * sequence back into the map only, skipping hidden APs.
 */
package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * ein Scanprotokoll mit Anzahl, MacAdressen und Signalstärken von definierten BSSID's<br>
 * damit kann dann in der Suchdatenbank eine Lokalisation durchgeführt werden<br>
 *
 */
public class Wifi_Scan implements ISerialize 
{
	/**
	 * Hash of a fixed name, written first by serialize and checked first by deserialize, so a
	 * stream positioned at another object type is rejected.
	 */
	private static final int OBJ_HASH_ID = MathLocator.GetHash("WifiScan");
	/**
	 *	class-version (for serialization and deserialization)
	 */
	public final short THIS_SERIALIZE_VERSION = 1;
	/**
	 *	the time, when this scan was received
	 */
	private long timeStamp; 		
	/**
	 *	unique id for this scan<br>
	 *	created when this object is instantiated<br>
	 */
	private UUID uid;
	
	/**
	 * not sorted
	 */
	private final int SORTED_NOT = 0;
	/**
	 * after rssi
	 */
	private final int SORTED_BY_RSSI = 1;
	/**
	 * after the table quality 
	 */
	private final int SORTED_BY_QUALITY1 = 2;
	
	/**
	 * Tells the sorted getters whether accessPointInfosSorted already has the requested order;
	 * addAP sets it back to SORTED_NOT so the next sorted request re-sorts.
	 */
	private int sortState = SORTED_NOT;
	
	
	private class AccessPointInfSignalStrengthComparator implements Comparator<AccessPointInfo>
	{
		@Override
		public int compare(AccessPointInfo lhs, AccessPointInfo rhs) {
			// Descending order: lhs 40 and rhs 70 give 30, a positive result, so the stronger rhs
			// is placed first.
			return rhs.getSignalStrength() - lhs.getSignalStrength();
		}
		
	}

	final AccessPointInfSignalStrengthComparator compRssi = new AccessPointInfSignalStrengthComparator();

	private class AccessPointInfQuality1Comparator implements Comparator<AccessPointInfo>
	{
		private ApQuality1Table apQuality1Table;
		
		@Override
		public int compare(AccessPointInfo lhs, AccessPointInfo rhs) {
			 // Higher quality first: lq 3 and rq 5 give 2, so rhs comes first; equal qualities or
			 // no table fall through to signal strength, strongest first.
			 if( apQuality1Table != null )
			 {
				int l = lhs.getSignalStrength();
				int r = rhs.getSignalStrength();
				int lq = apQuality1Table.GetQuality(lhs.getMacAddress(), (short)l);
				int rq = apQuality1Table.GetQuality(rhs.getMacAddress(), (short)r);
				if( lq != rq )
					return rq - lq;
			 }
			 
			int l = lhs.getSignalStrength();
			int r = rhs.getSignalStrength();
			return r - l;
		}
		
		public AccessPointInfQuality1Comparator(ApQuality1Table apQuality1Table)
		{
			this.apQuality1Table = apQuality1Table;
		}
		
	}
	/**
	 * Created on the first quality sort for which the provider returns a table; while it stays
	 * null no quality sort happens.
	 */
	private AccessPointInfQuality1Comparator compQuality1 = null;
	

	
	/**
	 * list of all AP's, ordered according to sortState
	 */
	private ArrayList<AccessPointInfo> accessPointInfosSorted;
	/**
	 * internal representation of all AP's
	 */
	private TreeMap<MacAddress, AccessPointInfo> accessPointInfosByMacAdr;

	/**
	 * Built once by getScanCompcact; later calls return this same object, including after further
	 * addAP calls.
	 */
	private Wifi_ScanCompact scanCompact = null;
	
	public Wifi_Scan()
	{
		super();
		timeStamp = MathLocator.getTimeNowInSecondsSince2000();
		uid = UUID.randomUUID();
	}
	
	/**
	 * Copies the map into a MAC-long-value to signal-strength map in MAC key order and wraps it.
	 */
	public Wifi_ScanCompact getScanCompcact()
	{
		if( scanCompact == null )
		{
			TreeMap<Long, Integer> signalStrengthByMacAdr = new TreeMap<Long, Integer>();
			TreeMap<MacAddress, AccessPointInfo> help = getAccessPointInfoByMacAdr();
			Iterator<MacAddress> iter = help.keySet().iterator();
			while( iter.hasNext() )
			{
				MacAddress macAdr = iter.next();
				AccessPointInfo ai = help.get(macAdr);
				signalStrengthByMacAdr.put(macAdr.getLongVal(), ai.getSignalStrength());
			}
			scanCompact = new Wifi_ScanCompact(signalStrengthByMacAdr);
		}
		return scanCompact;
	}

	/**
	 * add one AP to the scan
	 * @param ap
	 */
	public synchronized void addAP(AccessPointInfo ap)
	{
		// The first add creates both collections, so map and list start together.
		if( accessPointInfosByMacAdr == null )
		{
			accessPointInfosByMacAdr = new TreeMap<MacAddress, AccessPointInfo>();
			accessPointInfosSorted = new ArrayList<AccessPointInfo>();
			accessPointInfosByMacAdr.put(ap.getMacAddress(), ap);
			accessPointInfosSorted.add(ap);
		}
		else
		{
			// A repeated MAC replaces the map entry while the list gains another element, so
			// getNumAps and the list length can differ.
			accessPointInfosByMacAdr.put(ap.getMacAddress(), ap);
			if( accessPointInfosSorted != null )
				accessPointInfosSorted.add(ap);
		}
		sortState = SORTED_NOT;
	}
	
	
	
	/**
	 * @return the unique id
	 */
	public UUID getUID() {
		return uid;
	}

	@Override
	public short getSerializeVersion() {
		return THIS_SERIALIZE_VERSION;
	}

	/**
	 * @return number of WifiSignalStrengthRecords
	 */
	public synchronized int getNumAps()
	{
		if( accessPointInfosByMacAdr == null )
			return 0;
		return accessPointInfosByMacAdr.size();
	}
	
	/**
	 * 
	 * @return list of mac adresses of used bssid
	 */
	public synchronized MacAddress[] getUsedMacAdr()
	{
		// Returns an empty array rather than null when no AP was ever added.
		if( accessPointInfosByMacAdr == null )
			return new MacAddress[0];
		Set<MacAddress> set = accessPointInfosByMacAdr.keySet();
		MacAddress[] result = new MacAddress[set.size()];
		return set.toArray(result);
	}
	
	/**
	 * 
	 * @return list of infos of used bssid
	 */
	public synchronized TreeMap<MacAddress, AccessPointInfo> getAccessPointInfoByMacAdr()
	{
		// Returns the internal map itself, so callers that change it change this scan.
		if( accessPointInfosByMacAdr == null )
			accessPointInfosByMacAdr = new TreeMap<MacAddress, AccessPointInfo>();
		return accessPointInfosByMacAdr;
	}
	

	/**
	 * @return the wifiSignalStrengthRecords in the current list order
	 */
	public synchronized AccessPointInfo[] getAccessPointInfos()
	{
		// When the list is absent, for example after deserialize on a new object, it is rebuilt
		// from the map values in MAC order; otherwise the array follows whatever order the last
		// sort left.
		if( accessPointInfosSorted == null )
		{
			sortState = SORTED_NOT;
			accessPointInfosSorted = new ArrayList<AccessPointInfo>();
			if( accessPointInfosByMacAdr == null )
				accessPointInfosByMacAdr = new TreeMap<MacAddress, AccessPointInfo>();
			Collection<AccessPointInfo> col = accessPointInfosByMacAdr.values();
			Iterator<AccessPointInfo> iter = col.iterator();
			while( iter.hasNext() )
			{
				AccessPointInfo api = iter.next(); 
				accessPointInfosSorted.add(api);
			}
		}
		if( accessPointInfosSorted == null )
			return new AccessPointInfo[0];
		AccessPointInfo[] result = new AccessPointInfo[accessPointInfosSorted.size()];
		return accessPointInfosSorted.toArray(result);
	}
	/**
	 * copy AP list from records to accessPointInfosSorted
	 */
	private void FillAccessPointInfosSorted()
	{
		// Same rebuild as in getAccessPointInfos, used by the sorted getters before they sort.
		if( accessPointInfosSorted == null )
		{
			sortState = SORTED_NOT;
			accessPointInfosSorted = new ArrayList<AccessPointInfo>();
			if( accessPointInfosByMacAdr == null )
				accessPointInfosByMacAdr = new TreeMap<MacAddress, AccessPointInfo>();
			Collection<AccessPointInfo> col = accessPointInfosByMacAdr.values();
			Iterator<AccessPointInfo> iter = col.iterator();
			while( iter.hasNext() )
			{
				AccessPointInfo api = iter.next(); 
				accessPointInfosSorted.add(api);
			}
		}
	}
	
	/**
	 * @return the wifiSignalStrengthRecords sorted by signalstrength
	 */
	public synchronized ArrayList<AccessPointInfo> getSortedAccessPointInfosByRSSIMaxFirst()
	{
		// Sorts the internal list in place and returns that list, so a later quality sort also
		// reorders what an earlier caller holds.
		if( accessPointInfosSorted == null )
			FillAccessPointInfosSorted();
		if( sortState != SORTED_BY_RSSI )
		{
			Collections.sort(accessPointInfosSorted, compRssi);
			sortState = SORTED_BY_RSSI;
		}
		return accessPointInfosSorted;
	}

	/**
	 * @return the wifiSignalStrengthRecords sorted by quality1
	 */
	public synchronized ArrayList<AccessPointInfo> getSortedAccessPointInfosByQuality1MaxFirst()
	{
		if( accessPointInfosSorted == null )
			FillAccessPointInfosSorted();
		LocationServiceBundleDataProvider.getInstance().getApQuality1Table();
		// With no quality table, compQuality1 stays null and the order is left unchanged; if it is
		// still SORTED_NOT, RSSI order is used instead, while an existing RSSI order is returned
		// as is.
		if( compQuality1 == null )
		{
			ApQuality1Table apQuality1Table = LocationServiceBundleDataProvider.getInstance().getApQuality1Table();
			if( apQuality1Table != null )
				 compQuality1 = new AccessPointInfQuality1Comparator(apQuality1Table);
		}
		if( sortState != SORTED_BY_QUALITY1  && compQuality1 != null)
		{
			Collections.sort(accessPointInfosSorted, compQuality1);
			sortState = SORTED_BY_QUALITY1;
		}
		if( sortState == SORTED_NOT )
			return getSortedAccessPointInfosByRSSIMaxFirst();
			
		return accessPointInfosSorted;
	}
	
	/**
	 * get a list of signaleinfo for display<br>
	 * (without sorting!) <br>
	 * @return
	 */
	public synchronized String[] scanListToString()
	{
		// Returns empty when the list was never built, as after deserialize alone, even if the map
		// holds APs.
		if( accessPointInfosSorted == null )
			return new String[0];
		String[] result = new String[accessPointInfosSorted.size()];
		int i = 0;
		Iterator<AccessPointInfo> iter = accessPointInfosSorted.iterator();
		while( iter.hasNext() ) 
		{
			AccessPointInfo api = iter.next();
			result[i] = api.forDisplay(); i++;
		} 
		return result;
	}

	/**
	 * write this scan to the serializer
	 * @param ser
	 * @return false on error
	 */
	@Override
	public synchronized boolean serialize(Serializer ser)
	{
		// Each write's result is ANDed in, so a failure yields false but writing continues; an
		// exception from one AP marks failure and the loop goes on to the next.
		boolean bOk = true;
		bOk &= ser.writeObjectHashID(OBJ_HASH_ID);
		bOk &= ser.writeVersion(THIS_SERIALIZE_VERSION);
        
        bOk &= ser.writeUUID(uid);
        bOk &= ser.writeDateAsLong(timeStamp);
		// Map values, so APs are written in MAC key order whatever the list's sort state.
		Collection<AccessPointInfo> valuse = getAccessPointInfoByMacAdr().values(); 
		int count = valuse.size();
		bOk &= ser.writeCount(count);
		
		Iterator<AccessPointInfo> iter = valuse.iterator();
		while( iter.hasNext() )
		{
			AccessPointInfo record = iter.next();
			try
			{
				bOk &= record.serialize(ser);
			}
			catch( Exception e )
			{
				String s = e.getMessage();
				bOk = false;
			}
		}
		
		return bOk;
	}

	/**
	 * read this scan from the deserializer 
	 * @param des
	 * @return false on error
	 */
	@Override
	public synchronized boolean deserialize(Deserializer des)
	{
		// The map is emptied before reading, so a failed read leaves only the APs read up to that
		// point.
		if( accessPointInfosByMacAdr == null )
			accessPointInfosByMacAdr = new TreeMap<MacAddress, AccessPointInfo>();
		else
			accessPointInfosByMacAdr.clear();
		try 
		{
			if( !des.readAndTestObjectHashID(OBJ_HASH_ID) )
					return false;
			// Read to consume the version from the stream; parsing below is the same for any
			// value.
			des.readVersion();

			this.uid = des.readUUID();		
			this.timeStamp = des.readDateAsLong();
			int count = des.readCount();
			for( int i = 0; i < count; i++ )
			{
				AccessPointInfo r = new AccessPointInfo();
				if( !r.deserialize(des) )
					return false;
				// Hidden APs are dropped, so the map can hold fewer entries than the count read.
				if(!r.getHidden()){
					accessPointInfosByMacAdr.put(r.getMacAddress(), r);
				}
			}
		} 
		catch (IOException e) 
		{
			return false;
		}
		return true;
	}

}
