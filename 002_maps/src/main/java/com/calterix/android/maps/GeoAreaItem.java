/*
 * Holds a polygon area as a list of geographic points plus an integer level, read from a
 * Deserializer together with the GeoItem properties. Relative map coordinates for the points and
 * their bounding box are computed on first request and then cached. Neither cache is ever reset,
 * so the points must be filled before getRelPoints or getRelSurroundingRect is first called, or
 * the cached values go stale.
 */
package com.calterix.android.maps;

import java.util.ArrayList;

import com.calterix.android.locator.base.Deserializer;

class GeoAreaItem extends GeoItem {
	/**
	 * Hash of the type name, compared with the hash read from the stream to confirm the record
	 * type.
	 */
	public static final int SER_ID = HashTools.GetHash("GeoAreaItem");
	
    public int getLevel() {
		return level;
	}

	private final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
    private int level;
    
    private double[] relPoints = null;
    private RelRect relSurroundingRect = null;
    
    public ArrayList<GeoPoint> getPoints() {
        return points;
    }

    //**************************************************************************
    public double[] getRelPoints() {
    	// The array layout is x0, y0, x1, y1 and so on, so three points give six doubles.
    	if (relPoints == null) {
    		int count = points.size();
    		relPoints = new double[count * 2];
    		for (int ind = 0; ind < count; ind++) {
    			GeoPoint geoPoint = points.get(ind);
    		    RelPoint relPoint = MapTileSystem.latLongToRelPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
    			relPoints[ind * 2] = relPoint.x;
    			relPoints[ind * 2 + 1] = relPoint.y;
    		}
    	}
		return relPoints; 
	}

	//**************************************************************************
	public RelRect getRelSurroundingRect() {
		if (relSurroundingRect == null) {
			// Seeds the box from the first point and then widens it. With no points, reading
			// relPoints[0] throws. For example, points (0.2,0.5) and (0.4,0.3) give left 0.2,
			// right 0.4, top 0.3 and bottom 0.5, because top takes the smallest y.
			double[] relPoints = this.getRelPoints();
			relSurroundingRect = new RelRect();
			relSurroundingRect.left = relPoints[0];
			relSurroundingRect.right = relPoints[0];
			relSurroundingRect.top = relPoints[1];
			relSurroundingRect.bottom = relPoints[1];
			for (int ind = 2; ind < relPoints.length; ind += 2){
				relSurroundingRect.left   = Math.min(relPoints[ind]    , relSurroundingRect.left);
				relSurroundingRect.right  = Math.max(relPoints[ind]    , relSurroundingRect.right);
				relSurroundingRect.top    = Math.min(relPoints[ind + 1], relSurroundingRect.top);
				relSurroundingRect.bottom = Math.max(relPoints[ind + 1], relSurroundingRect.bottom);
			}
		}
		return relSurroundingRect;
	}

    
    
    //**************************************************************************
    public boolean deserialize(Deserializer des) {
        try {
            if (!des.readAndTestObjectHashID(SER_ID))
                return false;
            des.readAndTestVersion((short)1);

            int count = des.readCount();
            for (int ind = 0; ind < count; ind++){
                // Java evaluates arguments left to right, so the first double read becomes the
                // first GeoPoint constructor argument.
                points.add(new GeoPoint(des.readDouble(), des.readDouble()));
            }
            
            level = des.readInt();

            // The stream order is hash, version, point count, points, level, and then the GeoItem
            // record.
            return super.deserialize(des);
        } catch (Exception err){
            // Any exception reports false, and points already added stay in the list.
            return false;
        }
    }
}
