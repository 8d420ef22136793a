/*
 * Holds the beacon readings of one scan, one per MAC address, in a TreeMap that is the source of
 * truth. A list copy of the readings is sorted in place by the getters, by RSSI or by quality.
 * addBeaconInfo updates both and marks the list unsorted; when the list is absent, getBeaconInfos
 * and the sorted getters rebuild it from the map. sortState remembers the list's current order so
 * repeated sorted reads skip re-sorting. serialize and deserialize carry an object hash, version,
 * UUID, timestamp and the counted readings.
 */
package com.calterix.android.locator.beacon;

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
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Beacon_Scan implements ISerialize {

	/**
	 * Orders by signal strength, highest first: with -60 as bi1 and -75 as bi2 the result is -75 -
	 * (-60) = -15, so the -60 reading comes first.
	 */
	private class BeaconInfoSignalStrengthComparator implements Comparator< com.calterix.android.locator.beacon.BeaconInfo > {
		public int compare( com.calterix.android.locator.beacon.BeaconInfo bi1, com.calterix.android.locator.beacon.BeaconInfo bi2 ) {
			// descending order
			return  bi2.getSignalStrength() - bi1.getSignalStrength() ;
		}
    
	}

	/**
	 * Ranks by the quality table first, higher quality first, and falls back to descending signal
	 * strength when qualities are equal or no table is set.
	 */
	private class BeaconInfoQuality1Comparator implements Comparator< com.calterix.android.locator.beacon.BeaconInfo > {
		private Beacon_Quality1Table beaconQuality1Table;
		
		public int compare( com.calterix.android.locator.beacon.BeaconInfo bi1, com.calterix.android.locator.beacon.BeaconInfo bi2 ) {
			int s1 = bi1.getSignalStrength();
			int s2 = bi2.getSignalStrength(); 
			if( null != beaconQuality1Table ) {
				
				int q1 = beaconQuality1Table.GetQuality( bi1.getMacAddress(), (short)s1 );
				int q2 = beaconQuality1Table.GetQuality( bi2.getMacAddress(), (short)s2 );
				if( q1 != q2 )
					return q2-q1;
			}
			// descending order
			return s2-s1;
		}
    

		public BeaconInfoQuality1Comparator( Beacon_Quality1Table apQuality1Table ) {
			this.beaconQuality1Table = apQuality1Table;
		}
	}


	private final int SORTED_NOT = 0;
	private final int SORTED_BY_RSSI = 1; 
	private final int SORTED_BY_QUALITY1 = 2;
	
	private final static int OBJ_HASH_ID = MathLocator.GetHash( "BeaconScan" );
	public final short THIS_SERIALIZE_VERSION = 1;
	private UUID uid;
	private long timeStamp;

	/**
	 * Says which order beaconInfosSorted is in now; addBeaconInfo resets it to SORTED_NOT so the
	 * next sorted read sorts again.
	 */
	private int sortState = SORTED_NOT;
	final BeaconInfoSignalStrengthComparator compRssi = new BeaconInfoSignalStrengthComparator();
	private BeaconInfoQuality1Comparator compQuality1 = null;
			
	private ArrayList< com.calterix.android.locator.beacon.BeaconInfo > beaconInfosSorted;
	private TreeMap< MacAddress, com.calterix.android.locator.beacon.BeaconInfo > beaconInfosByMacAdr;
	/**
	 * Built on the first getScanCompcact call from the map as it is at that moment; later
	 * addBeaconInfo calls do not reset it.
	 */
	private Beacon_ScanCompact scanCompact = null;
	
	public Beacon_Scan() {
		timeStamp = MathLocator.getTimeNowInSecondsSince2000();
		uid = UUID.randomUUID();
	}
	
	public Beacon_ScanCompact getScanCompcact() {
		if( null == scanCompact ) {
			// Keys are each MAC's long value and values its signal strength, filled in the map's
			// MAC order.
			TreeMap< Long, Integer > signalStrengthByMacAdr = new TreeMap< Long, Integer >();
			TreeMap< MacAddress, com.calterix.android.locator.beacon.BeaconInfo > help = getBeaconInfoByMacAdr();
			for( MacAddress   macAdr: help.keySet() ) {
				com.calterix.android.locator.beacon.BeaconInfo ai = help.get( macAdr );
				
				signalStrengthByMacAdr.put( macAdr.getLongVal(), ai.getSignalStrength() );
			}
			scanCompact = new Beacon_ScanCompact( signalStrengthByMacAdr );
		}
		return scanCompact;
	}
	/**
	 * Keeps one reading per MAC; the first call creates both the map and the list.
	 */
	public synchronized void addBeaconInfo( com.calterix.android.locator.beacon.BeaconInfo beaconInfo ) {
		if( null == beaconInfosByMacAdr  ) {
			beaconInfosByMacAdr = new TreeMap< MacAddress, com.calterix.android.locator.beacon.BeaconInfo >();
			beaconInfosSorted	= new ArrayList< com.calterix.android.locator.beacon.BeaconInfo >();
			beaconInfosByMacAdr.put( beaconInfo.getMacAddress(), beaconInfo  );
			beaconInfosSorted.add( beaconInfo );
		} else {
			com.calterix.android.locator.beacon.BeaconInfo previous = beaconInfosByMacAdr.put( beaconInfo.getMacAddress(), beaconInfo  );
			// When the map exists without the list (after deserialize or getBeaconInfoByMacAdr),
			// only the map is updated; the list is rebuilt from the map on the next sorted read.
			// In the list a new reading replaces the previous one of its MAC.
			if( beaconInfosSorted != null ) {
				beaconInfosSorted.remove( previous );
				beaconInfosSorted.add( beaconInfo );
			}
		}
		sortState = SORTED_NOT;
	}
	public UUID getUID() { 
		return uid;
	}
	public short getSerializeVersion() {
		return THIS_SERIALIZE_VERSION;
	}
	
	public synchronized int getNumBeacons() {
		if( null == beaconInfosByMacAdr  )
			return 0;
		return beaconInfosByMacAdr.size();
	}
	
	public synchronized MacAddress[] getUsedMacAdr() {
		if( null == beaconInfosByMacAdr  )
			return new MacAddress[0];
		Set< MacAddress > set = beaconInfosByMacAdr.keySet();
		MacAddress[] result = new MacAddress[ set.size() ];
		result = set.toArray( result );
		return result;
	}	
	
	/**
	 * Hands out the live map, so callers that change it change this scan. Creating the map here
	 * leaves the list null, to be rebuilt later.
	 */
	public synchronized TreeMap<MacAddress, com.calterix.android.locator.beacon.BeaconInfo > getBeaconInfoByMacAdr() {
		if( null == beaconInfosByMacAdr )
			beaconInfosByMacAdr = new TreeMap< MacAddress, com.calterix.android.locator.beacon.BeaconInfo >(); 
		return beaconInfosByMacAdr;
	}
	
	/**
	 * Returns a new array in the list's current order, which is the last sort applied or insertion
	 * order; a missing list is first rebuilt from the map in MAC order.
	 */
	public synchronized com.calterix.android.locator.beacon.BeaconInfo[] getBeaconInfos()  {
		if( null == beaconInfosSorted ) {
			sortState = SORTED_NOT;
			beaconInfosSorted = new ArrayList< com.calterix.android.locator.beacon.BeaconInfo >();
			if( null == beaconInfosByMacAdr  )
				beaconInfosByMacAdr = new TreeMap<MacAddress, com.calterix.android.locator.beacon.BeaconInfo>(); 
		
			Collection< com.calterix.android.locator.beacon.BeaconInfo > col = beaconInfosByMacAdr.values();
			for( com.calterix.android.locator.beacon.BeaconInfo bi : col ) {
				beaconInfosSorted.add( bi );
			}
		}
			
		
		if( null == beaconInfosSorted )
			return new com.calterix.android.locator.beacon.BeaconInfo[0];
			
		com.calterix.android.locator.beacon.BeaconInfo[] result = new com.calterix.android.locator.beacon.BeaconInfo[ beaconInfosSorted.size() ];
		result = beaconInfosSorted.toArray( result );
		return result;
	}
	
	/**
	 * Called only from the synchronized sorted getters, so it runs under the scan's lock.
	 */
	private void FillBeaconInfosSorted() {
		if( null == beaconInfosSorted ) {
			sortState = SORTED_NOT;
			beaconInfosSorted = new ArrayList< com.calterix.android.locator.beacon.BeaconInfo >();
			if( null == beaconInfosByMacAdr  )
				beaconInfosByMacAdr = new TreeMap<MacAddress, com.calterix.android.locator.beacon.BeaconInfo>(); 
		
			Collection< com.calterix.android.locator.beacon.BeaconInfo > col = beaconInfosByMacAdr.values();
			for( com.calterix.android.locator.beacon.BeaconInfo bi : col ) {
				beaconInfosSorted.add( bi );
			}
			
		}
	}
	
	public synchronized ArrayList< com.calterix.android.locator.beacon.BeaconInfo > getSortedBeaconInfosByRSSIMaxFirst() {
		if( null == beaconInfosSorted ) {
			FillBeaconInfosSorted();
		}	
		
		if( sortState != SORTED_BY_RSSI ) {
			java.util.Collections.sort( beaconInfosSorted, compRssi );
			sortState = SORTED_BY_RSSI;
		}
		return beaconInfosSorted;
	}
	
	/**
	 * The quality comparator is built once, from the bundle's beacon quality table. While no table
	 * is available, the list ends up sorted by signal strength instead, through the SORTED_NOT
	 * check below.
	 */
	public synchronized ArrayList< com.calterix.android.locator.beacon.BeaconInfo > getSortedBeaconInfosByQuality1MaxFirst() {
		if( null == beaconInfosSorted ) {
			FillBeaconInfosSorted();
		}	
		
		
		LocationServiceBundleDataProvider.getInstance().getApQuality1Table();
		if( null == compQuality1 ) {
			Beacon_Quality1Table apQuality1Table = LocationServiceBundleDataProvider.getInstance().getBeaconQuality1Table();
			if( null != apQuality1Table )
				compQuality1 = new BeaconInfoQuality1Comparator( apQuality1Table ); 
		}
		
		if( sortState != SORTED_BY_QUALITY1 ) {
			if( null != compQuality1 ) {
				java.util.Collections.sort( beaconInfosSorted, compQuality1 );
				sortState = SORTED_BY_QUALITY1;
			}
		}
		if( sortState == SORTED_NOT )
			return this.getSortedBeaconInfosByRSSIMaxFirst();
		return beaconInfosSorted;
	}
	
	/**
	 * Reads only the list, so it returns an empty array while the list has not been built, as
	 * after a deserialize into a fresh scan; entries come in the list's current order.
	 */
	public synchronized String[] scanListToString() {
		if( null == this.beaconInfosSorted )
			return new String[0];
		String[] result = new String[ beaconInfosSorted.size() ];
		int i = 0;
		for( com.calterix.android.locator.beacon.BeaconInfo api : beaconInfosSorted ) {
			result[i] = api.forDisplay();
			i++;
		}
		return result;
	}
	
	
	/**
	 * Readings are written from the map in MAC order after the header. The result ANDs the header
	 * and count writes, while an exception from one reading is caught and does not change it.
	 */
	public synchronized boolean serialize( Serializer ser ) {
		
		boolean bOk = true;
		
		bOk &= ser.writeObjectHashID( OBJ_HASH_ID );
		bOk &= ser.writeVersion( THIS_SERIALIZE_VERSION );
		bOk &= ser.writeUUID( uid );
		bOk &= ser.writeDateAsLong( timeStamp );
		
		Collection< com.calterix.android.locator.beacon.BeaconInfo > values = getBeaconInfoByMacAdr().values();
		final int count = values.size();
		bOk &= ser.writeCount( count );
		for( com.calterix.android.locator.beacon.BeaconInfo ap : values ) {
			try {
				ap.serialize( ser );
			} catch ( Exception ex ) {
				String s = ex.getMessage();
			}
		}
		return bOk;	
	}
	
	
	/**
	 * The map is cleared first and each reading goes through addBeaconInfo, so a repeated MAC
	 * keeps its last entry; uid and timeStamp are replaced by the stored values. Returns false on
	 * a wrong hash, a failing reading or an IOException.
	 */
	public synchronized boolean deserialize( Deserializer des ) {

		if( null == beaconInfosByMacAdr )
			beaconInfosByMacAdr = new TreeMap< MacAddress, com.calterix.android.locator.beacon.BeaconInfo >();
		else 
			beaconInfosByMacAdr.clear();
	

		try {
			if( false == des.readAndTestObjectHashID( OBJ_HASH_ID ) )
				return false;
			des.readVersion();
			uid = des.readUUID();
			timeStamp  = des.readDateAsLong();
			int count = des.readCount();
			for( int i = 0; i<count; i++ ) {
				com.calterix.android.locator.beacon.BeaconInfo bi = new com.calterix.android.locator.beacon.BeaconInfo();
				if( false == bi.deserialize( des ) )
					return false;
				this.addBeaconInfo( bi );
			}
			return true;
		} catch ( IOException ex ) {
			return false;
		}
	}
	
}
