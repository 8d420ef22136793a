package com.calterix.android.maps;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;

/** 
 * Base map 3D calculation class for calculations of a single frame (MapView).
 * With the cache you may use referenced items and cache need calculations.We use RelProjection always as 2D. This comes
 * with a weakness: the result must be corrected when we rotate our view (as we will do). So we use
 * a transformation matrix which will be calculated based on the results of the RelProjection.
 * 
 *
 */
class Map3DCache {
	
	/** Screen distance in pixels between the fixed points */
	private static final float RENDER_SIZE_PIXEL = 300.0F;
	
	/** Arraylist of cached geo area items */
	protected final ArrayList<GeoAreaItem3D> cachedGeoAreaItem3Ds = new ArrayList<GeoAreaItem3D>();
	
	/** Rel point 1 (at screen: 0 , 0) */
	private RelPoint relPoint1;
	
	/** Rel point 2 (at screen: RENDER_SIZE_PIXEL, 0) */
	private RelPoint relPoint2;
	
	/** Rel point 3 (at screen: 0, RENDER_SIZE_PIXEL) */
	private RelPoint relPoint3;
	
	/** Rel point 4 (at screen: RENDER_SIZE_PIXEL, RENDER_SIZE_PIXEL) */
	private RelPoint relPoint4;
	
	/** Matrix that maps the fixed screen points to their current screen positions */
    private Matrix transMatrix = null;
	
	/** Weather the fixed points contains fixed values */
	private boolean blockMatrixForFixedPoints = false;
	
	/** For 3D projection */
	protected double scaleFactor = 0.0;
	
	/** For 3D projection */
	protected double rotateFactor = 0.0;
	
	/** Returns weather the matrix shoud be blocked for moving/position changing */
	public boolean isBlockMatrixForFixedPoints() {
		return blockMatrixForFixedPoints;
	}

	/** Defines, if the matrix should be blocked for moving/position changing */
	public void setBlockMatrixForFixedPoints(boolean val) {
		blockMatrixForFixedPoints = val;
	}
	
	/** Creates fixed points based on the absolute location on the map */
	public void createFixedPoints(RelProjection projection) {
		// This captures the map positions under the square's corners now, so later projections can
		// show how the view has moved.
		relPoint1 = projection.screenToRelPoint(0, 0);
		relPoint2 = projection.screenToRelPoint(RENDER_SIZE_PIXEL, 0);
		relPoint3 = projection.screenToRelPoint(0, RENDER_SIZE_PIXEL);
		relPoint4 = projection.screenToRelPoint(RENDER_SIZE_PIXEL, RENDER_SIZE_PIXEL);
	}
	
	/** Creates a transformation matrix based on the fixed points (and the relative projection to transform the fixed points on the screen)  */
    public void createTransMatrixForFixedPoints(RelProjection relProjection) {
    	// Without captured points there is no reference, so the matrix becomes null and callers
    	// must handle null.
    	if (relPoint1 == null) {
    		transMatrix = null;
    		return;
    	}

    	// The source corners form a 300 px square in screen space. Their order must match destPts
    	// pair by pair.
    	final float[] sourcePts = new float[8]; 
    	sourcePts[0] = 0; sourcePts[1] = 0;
    	sourcePts[2] = RENDER_SIZE_PIXEL; sourcePts[3] = 0;
    	sourcePts[4] = 0; sourcePts[5] = RENDER_SIZE_PIXEL;
    	sourcePts[6] = RENDER_SIZE_PIXEL; sourcePts[7] = RENDER_SIZE_PIXEL;
    	
    	PointF p1 = relProjection.relPointToScreen(relPoint1);
    	PointF p2 = relProjection.relPointToScreen(relPoint2);
    	PointF p3 = relProjection.relPointToScreen(relPoint3);
    	PointF p4 = relProjection.relPointToScreen(relPoint4);
    	
    	final float[] destPts = new float[8];
    	destPts[0] = p1.x; destPts[1] = p1.y;
    	destPts[2] = p2.x; destPts[3] = p2.y;
    	destPts[4] = p3.x; destPts[5] = p3.y;
    	destPts[6] = p4.x; destPts[7] = p4.y;
    	
        transMatrix = new Matrix();
        // With four point pairs this builds a perspective mapping from the square onto the
        // quadrilateral where the captured map points now project, which accounts for rotation and
        // tilt since capture.
        transMatrix.setPolyToPoly(sourcePts, 0, destPts, 0, 4);
    }
    
    /** 
     * Returns the precalculated transformation matrix of the cache
     * This might be needed, when rendering cached elements, or after the creation of the relative projection 
     */
    public Matrix getTransMatrixForFixedPoints() {
    	// This is null until createTransMatrixForFixedPoints has run after createFixedPoints.
    	return transMatrix;
    }
}
