/*
 * Holds the reference routes of one map directory and location. They are read from a Deserializer
 * as an object hash, a version short, a UUID, a count and that many routes, each parsed by
 * Beacon_ReferenceRoute with this map's mapDir and locationID. Index lookups return an empty name
 * or null outside the array instead of throwing. createMacAdrRouteHelper passes the current routes
 * array to the helper, and that array is null until deserialize has run.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;
import java.util.UUID;

public class Beacon_ReferenceRouteMap implements ISerialize {

	public final int OBJ_HASH_ID  = MathLocator.GetHash(  "BeaconReferenceRouteMap" );
	public final short THIS_SERIALIZE_VERSION = 2;
	
	public final String mapDir;
	public final int locationID;
	public int getLocationID() {
		return locationID;
	}
	
	private UUID uid = new UUID( 0, 0 );
	private Beacon_ReferenceRoute[] routes;
	private Beacon_MacAdrRouteHelper macAdrRouteHelper;
	
	public Beacon_MacAdrRouteHelper getMacAdrRouteHelper() {
		return macAdrRouteHelper;
	}
	public void createMacAdrRouteHelper() {
		macAdrRouteHelper.create( this.routes );
	}
	
	public UUID getUid() { 
		return uid;
	}
	
	public synchronized int getRouteCount() {
		if( null == routes )
			return 0;
		return routes.length;
	}
	public synchronized String getRouteName( int index ) {
		if( null == routes || index < 0 )
			return "";
		if( index >= routes.length )
			return "";
		Beacon_ReferenceRoute route = routes[index];
		return route.getRouteName();
	}

	public synchronized Beacon_ReferenceRoute getRoute( int index ) {
		if( null == routes || index < 0 )
			return null;
		if( index >= routes.length )
			return null;
		return routes[index];
	}
	
	public Beacon_ReferenceRouteMap( String mapDir, int locationID ) {
		this.mapDir = mapDir;
		this.locationID = locationID;
		routes = null;
		macAdrRouteHelper = new Beacon_MacAdrRouteHelper();
	}
	
	public short getSerializeVersion() {
		return THIS_SERIALIZE_VERSION;
	}
	
	public synchronized boolean serialize( Serializer ser ) {
		return true;
	}
	
	public synchronized boolean deserialize( Deserializer des ) {
		try {
			// routes is cleared first. If a route fails mid-loop, the array keeps its full length
			// with null slots from that index on, so getRouteCount still counts them and getRoute
			// returns null for them.
			routes = null;
			if( false == des.readAndTestObjectHashID( OBJ_HASH_ID ) )
				return false;
			short version = des.readShort();
			// Versions 1 and 2 share one layout; any other version is rejected.
			switch( version ) {
			case 1 :
			case 2 :
				{
					this.uid = des.readUUID();
					int routeCount = des.readCount();
					this.routes = new Beacon_ReferenceRoute[ routeCount ];
					for( int i=0; i<routeCount; i++ ) {
						Beacon_ReferenceRoute r = new Beacon_ReferenceRoute( mapDir, locationID );
						if( false == r.deserialize( des ) )
							return false;
						routes[i] = r;
					}
				}
				break;
			default: return false;
			}
			return true;
		} catch ( IOException ex ) {
			return false;
		}
	}
}
