/*
 * Draws a compass button near the top-left of the map whenever the combined rotation (the stored
 * rotation plus the in-progress gesture angle) is at least 2 degrees. A tap on the button turns
 * the map back to north-up. onDraw clears and rebuilds the hit rectangle on every frame, so isHit
 * can only match while the compass was drawn in the latest frame. onSingleTapConfirmed therefore
 * depends on onDraw having run first.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

class Button_CompassOverlay extends Overlay {
    /**
     * Hit area from the latest onDraw, in unrotated canvas coordinates; null when the compass was
     * not drawn.
     */
    private RectF rectCompass;
    
    //******************************************************************************
    public Button_CompassOverlay(final MapView mapView) {    
    }

    public String getLayerName (){
    	return "ButtonCompassOverlay";
    }

    /**
     * Converts a dp value with MapResolutionTools and divides the result by 1.5, so every size on
     * this button is two thirds of its plain conversion.
     */
    protected float toPixel(float val){
    	return (MapResolutionTools.transformDPToPixel(val) / 1.5f);
    }    
    
    @SuppressWarnings("deprecation")    
    @Override
    public void onDraw(Canvas c, MapView mapView, boolean isWalkMode) {
        // Cleared first so that a skipped draw (small rotation or bitmaps not yet loaded) also
        // turns off hit testing.
        rectCompass = null;

        double rotationInDegrees = mapView.getRotationInDegrees() + mapView.mouseCurrentRotationAngle;
        // Below 2 degrees either way the map counts as north-up and no button is shown; for
        // example -1.5 hides it and 2.0 shows it.
        if (Math.abs(rotationInDegrees) < 2) return;
    	
		ResourceBitmaps resourceBitmaps = ResourceBitmaps.getInstance(mapView);
		if (!resourceBitmaps.isLoaded()) return;

        // centre of the compass button
        PointF centre = new PointF(toPixel(50), toPixel(150) + mapView.getMapTopSpacing());

        // save and restore keep this rotation from affecting anything drawn later on the same
        // canvas.
        c.save();
        c.rotate((float)rotationInDegrees, centre.x, centre.y);

        {        
        	Bitmap bitmap = resourceBitmaps.getBitmapCompass();
        	float scalefactor = toPixel(0.65f);
        	
            float width = bitmap.getWidth() * scalefactor;
            float height = bitmap.getHeight() * scalefactor;
            float size = Math.max(width, height);

        	Paint paint = new Paint();
        	paint.setAntiAlias(true);
        	paint.setFilterBitmap(true);
        	
    		Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());    		
    		RectF rectDest = new RectF(centre.x - width / 2f, 
    				            	   centre.y - height / 2f,
    				            	   centre.x + width / 2f,
    				            	   centre.y + height / 2f);
    		
    		c.drawBitmap(bitmap, rectSrc, rectDest, paint);

            size = size + 5f;

            // The hit square uses the larger bitmap side plus 5 pixels, centred on the same point,
            // and stays unrotated because isHit compares raw touch coordinates.
            this.rectCompass = new RectF(centre.x - size / 2,
                                         centre.y - size / 2,
                                         centre.x + size / 2,
                                         centre.y + size / 2);
        }
        
        c.restore();
    }

    @Override
    public void onDrawFinished(Canvas canvas, MapView mapView, boolean walkMode) {
    }

    
    
    
    
    
    
    //****************************************************************************
    // touch handling
    //****************************************************************************
    protected boolean isHit(MotionEvent e, MapView mapView) {
    	if (rectCompass == null) return false; // no content to hit
    	if (!rectCompass.contains(e.getX(), e.getY())) return false;
        return true;
    }
    
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
        if (!isHit(e, mapView)) return false;

        // Tracking is set to None together with the animated rotation back to 0 degrees.
        mapView.trackingMode = MapTrackingMode.None;
        mapView.animateToRotationInDegrees(0.0);
        return true;
    }
    
    
}
