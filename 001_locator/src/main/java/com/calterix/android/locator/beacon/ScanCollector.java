/*
 * Gathers BLE readings per MAC between extractions. onLeScan keeps the first name and txPower seen
 * for each MAC and a running RSSI. extractBeaconScan turns each MAC into a BeaconInfo in a new
 * Beacon_Scan and empties both maps for the next round.
 */
package com.calterix.android.locator.beacon;

import java.util.TreeMap;

class ScanCollector {
	
	private TreeMap<String, Integer> collectScans;
	private TreeMap< String, BeaconRawData > rawDataByMacAdr;
	
	public ScanCollector() {
		collectScans = new TreeMap< String, Integer >();
		rawDataByMacAdr = new TreeMap< String, BeaconRawData >();
	}
	
	public synchronized Beacon_Scan extractBeaconScan() {
		Beacon_Scan s = new Beacon_Scan();
		for( String macAdr: collectScans.keySet() ) {
			int rssi = collectScans.get( macAdr ); 
			if( rawDataByMacAdr.containsKey( macAdr ) ) {
				BeaconRawData rdata = rawDataByMacAdr.get( macAdr );
				com.calterix.android.locator.beacon.BeaconInfo item = new com.calterix.android.locator.beacon.BeaconInfo( macAdr, rssi, rdata.name, rdata.txPower );
				s.addBeaconInfo( item );
			}
		}
		collectScans.clear();
		rawDataByMacAdr.clear();
		return s;
		
	}
	
	public synchronized void reset() {
		rawDataByMacAdr.clear();
		collectScans.clear();
	}
	 
	public synchronized void onLeScan(String macAdr, int rssi, String name, short txPower ) {
		try {
			if( !this.rawDataByMacAdr.containsKey( macAdr ) ) {
				BeaconRawData rd = new BeaconRawData( txPower, name );
				this.rawDataByMacAdr.put( macAdr, rd );
			}
			if( !this.collectScans.containsKey( macAdr ) ) {
				collectScans.put( macAdr, rssi );
			} else {
				int rssiOld = collectScans.get( macAdr );
				// Later readings weigh more: -70 then -80 give -75, and a further -60 gives (-60 +
				// -75) / 2 = -67, as int division truncates toward zero.
				collectScans.put( macAdr, ( rssi + rssiOld ) / 2 ); // average with the previously collected value
			}
		} catch( Exception ex ) {
			ex.getMessage();
		}
	}

}
