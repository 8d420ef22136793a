/*
 * Rebuilds one calibration route from a Deserializer and turns its recorded scans into reference
 * points. deserialize reads these parts in order: an object hash, a version, the route UUID, a
 * counted list of hashed-key/string-value properties, a counted point path, and a
 * Beacon_MeasureRef block. createRefPoints then spreads the measure's scans along the path.
 * createRefPoint stamps each resulting point with the route's height, level, building id, kind and
 * z quality.
 */
package com.calterix.android.locator.beacon;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.RouteKind;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.GeoMath;
import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.math.Pos2D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

class Beacon_ReferenceRoute implements ISerialize {

	/**
	 * Must be the first value of a serialized route; deserialize returns false when the stream
	 * starts with another hash.
	 */
	private final static int OBJ_HASH_ID = MathLocator.GetHash( "BeaconReferenceRoute" );
	
	/**
	 * Property keys arrive as ints and are matched against these name hashes; a key that matches
	 * none is read and dropped.
	 */
	private final static int LEVEL_HASH = MathLocator.GetHash( "LEVEL" );
	private final static int ROUTE_KIND_HASH = MathLocator.GetHash( "KIND" );
	private final static int NAME_HASH = MathLocator.GetHash( "NAME" );
	private final static int HEIGHT_HASH = MathLocator.GetHash( "HEIGHT" );
	private final static int Z_QUALITY_HASH = MathLocator.GetHash( "ZQUALITY" );
	private final static int BUILDING_UID = MathLocator.GetHash( "BUILDINGUID" );
	private final static int FLOOR_UID = MathLocator.GetHash( "FLOORUID" );
	
	private final String mapDir;
	private final int locationID;
	
	public final short THIS_SERIALIZE_VERSION = 1;
	
	public UUID uid;
	private RouteKind routeKind;
	private String routeName;
	private float z;
	private float displayLevel;
	/**
	 * Any negative value counts as undefined for isZQualityDefined; -1 is the default.
	 */
	private float zQuality = -1;
	
	
	private UUID buildingID; 
	private UUID floorID;

	private Beacon_MeasureRef measureRef;
	private Pos2D[] path;
	
	public Beacon_ReferenceRoute( String mapDir, int locationID ) {
		this.mapDir = mapDir;
		this.locationID = locationID;
		measureRef = null;
	}
	
	public Pos2D[] getPath() { 
		return path;
	}

	public RouteKind getRouteKind() {
		return routeKind;
	}

	public float getZ() {
		return z;
	}
	
	public float getDisplayLevel() {
		return displayLevel;
	}
	
	public String getRouteName() {
		return routeName;
	}
	
	public short getSerializeVersion() {
		return THIS_SERIALIZE_VERSION;
	}
	
	
	public synchronized boolean serialize( Serializer ser ) {
		return false;
	}
	public synchronized boolean isZQualityDefined() {
		return ( zQuality >= 0 );
	}
	
	public synchronized float getZQuality() {
		return zQuality;
	}
	
	/**
	 * Returns false on a wrong object hash, an IOException or a failing measure block. z and
	 * displayLevel are reset to 0, so a record without HEIGHT or LEVEL reads as 0; the other
	 * properties keep their earlier values when absent. A value that fails Float.parseFloat,
	 * Integer.parseInt or UUID.fromString throws out of the method, as only IOException is caught.
	 */
	public synchronized boolean deserialize( Deserializer des ) {
		try {
			displayLevel = 0;
			z = 0;
			if( false == des.readAndTestObjectHashID( OBJ_HASH_ID ) )
				return false;
			des.readVersion();
			uid = des.readUUID();
			int propertyCountPoints = des.readCount();
			for( int i=0; i<propertyCountPoints; i++ ) {
				int key = des.readInt();	
				String value = des.readUnicodeString();
				
				// evtl. bekanten property zuweisen
				if( key == LEVEL_HASH ) {
					displayLevel = Float.parseFloat( value );
				}
				if( key == ROUTE_KIND_HASH ) {
					int code = Integer.parseInt( value );
	            	routeKind = RouteKind.fromCode( code );
				}
				if( key == NAME_HASH ) {
					routeName = value;
				}
				if( key == HEIGHT_HASH ) {
					z = Float.parseFloat( value );
				}
				if( key == NAME_HASH ) {
					routeName = value;
				}
				if( key == Z_QUALITY_HASH ) {
					zQuality = Float.parseFloat( value );
				}
				if( key == BUILDING_UID ) {
					buildingID = UUID.fromString( value );
				}
				if( key == FLOOR_UID ) {
					floorID = UUID.fromString( value );
				}
			}
			// ...Path
			int countPoints = des.readCount();
			// The path is replaced here, so a later failure in the measure block leaves the new
			// path paired with the old measure.
			path = new Pos2D[ countPoints ];
			for( int i=0; i<countPoints; i++ ) {
				path[i] = des.readPoint();
			}
			
			// MeasureRef
			Beacon_MeasureRef measure = new Beacon_MeasureRef( mapDir, locationID );
			if( false == measure.deserialize( des ) )
				return false;
			// Assigned only after the whole measure block was read successfully.
			measureRef = measure;
		
			return true;
		} catch ( IOException ex ) {
			return false;
		}
	}
	
	
	/**
	 * Returns null when no measure has been read. Returns an empty list when the measure has fewer
	 * than two scans or the path is empty. A one-point path gets one reference point per scan, all
	 * at that point. Otherwise scan i is paired with the i-th point from GeoMath.detail, stopping
	 * when either runs out.
	 */
	public synchronized ArrayList< Beacon_RefPoint > createRefPoints() {
		ArrayList< Beacon_RefPoint > resultRefPoints = new ArrayList< Beacon_RefPoint >();
		if( null == measureRef )
			return null;
		Beacon_Scan[] scans = measureRef.getScans();
		if( null == scans || scans.length < 2 )
			return resultRefPoints;
		final int countScans = scans.length;
		final int countPointsRoute = path.length;
		final float lenghtRoute =  GeoMath.getLength( path );
		
		if( countPointsRoute == 0 )
			return resultRefPoints;
		if( countPointsRoute == 1 ) {
			for( Beacon_Scan scan : scans ) {
				Beacon_RefPoint refPoint = createRefPoint( path[0], scan );
				resultRefPoints.add( refPoint );
			}
			return resultRefPoints;
		}

		// Spacing is the route length shared among the scans: a route of length 30 with 3 scans
		// gives 10, and up to three detailed points are then paired with scans 0, 1 and 2.
		final float lengthRoutePart = lenghtRoute / countScans;
		ArrayList< Pos2D > interpolatedPoints = GeoMath.detail( path, lengthRoutePart );
		final int numRefPoints = interpolatedPoints.size();
		for( int i=0; i<numRefPoints && i<countScans; i++ ) {
			Beacon_RefPoint refPoint = createRefPoint( interpolatedPoints.get( i ), scans[i]  );
			resultRefPoints.add( refPoint );
		}
		return resultRefPoints;
	}

	/**
	 * Each point gets a fresh random UUID and links back to this route's uid; the float level is
	 * cast to int, so 2.7 becomes 2.
	 */
	private Beacon_RefPoint createRefPoint( Pos2D point, Beacon_Scan scan ) {
		Beacon_RefPoint result = new Beacon_RefPoint( point.getX(), 
                point.getY(), 
                z, 
                (int)displayLevel,
                buildingID );
		result.setUid( UUID.randomUUID() );
		result.setLinkedCalibRoute( uid );
		result.setRefScan( scan );
		result.setRefPointKind( routeKind );
		result.setZQuality( zQuality );
		return result;
		
	}
	
	public synchronized Beacon_MeasureRef getMeasure() {
		return measureRef;
	}
	
}
