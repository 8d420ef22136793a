/*
 * Draws the my-location button at the bottom-right of the map, choosing its bitmap from the
 * current tracking mode. Each confirmed tap inside the button cycles the tracking mode from None
 * to Position to PositionAndCompass and back to None. onDraw and isHit both build the button
 * rectangle from the view size through getButtonRect, and the hit test adds a toPixel(10) margin
 * on every side. onTouchEvent tracks a pressed flag between down and up and requests redraws, but
 * it always returns false, so the events still reach other handlers.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

class Button_MyLocationOverlay extends Overlay {
	/**
	 * Set on ACTION_DOWN inside the button and cleared on ACTION_UP; onDraw here does not read it.
	 */
	private boolean pressed;
	
    //******************************************************************************
    public Button_MyLocationOverlay(final MapView mapView) {    
		this.pressed = false;
    }

    public String getLayerName (){
    	return "ButtonMyLocationOverlay";
    }

	/**
	 * The button starts 100 toPixel units from the right edge and 75 from the bottom, and is 80
	 * wide and 55 tall; extend pushes every side outward. For example, on a 1000 by 800 view with
	 * toPixel(v)=v it spans x 900..980 and y 725..780, and with extend 10 it spans 890..990 and
	 * 715..790.
	 */
	protected RectF getButtonRect (MapView mapView, float extend){
		float x = mapView.getWidth() - toPixel(100);
		float y = mapView.getHeight() - toPixel(75);
		return new RectF(x - extend,
				               y - extend, 
				            x + toPixel(80) + extend, 
				            y + toPixel(55) + extend);
	}

    protected float toPixel(float val){
    	return (MapResolutionTools.transformDPToPixel(val) / 1.5f);
    }    
    
    @SuppressWarnings("deprecation")    
    @Override
    public void onDraw(Canvas c, MapView mapView, boolean isWalkMode) {
        // When the button is hidden it is not drawn, and isHit takes no tap.
        if (!mapView.displayButtonMyPosition) return;

        ResourceBitmaps resourceBitmaps = ResourceBitmaps.getInstance(mapView);
		if (!resourceBitmaps.isLoaded()) return;

		RectF rectButton = getButtonRect(mapView, 0);

		// Stays null if trackingMode matches none of the three modes.
		Bitmap bitmap = null;
		if (mapView.trackingMode == MapTrackingMode.None){
			bitmap = resourceBitmaps.getBitmapButtonPosNormal();
		}else if (mapView.trackingMode == MapTrackingMode.Position){
			bitmap = resourceBitmaps.getBitmapButtonPosPressed();
		}else if (mapView.trackingMode == MapTrackingMode.PositionAndCompass){
			bitmap = resourceBitmaps.getBitmapButtonPosCompassPressed();
		}
    	
    	Paint paint = new Paint();
    	
    	paint.setStrokeWidth(2);
    	paint.setColor(Color.BLUE);
    	paint.setStyle(Paint.Style.FILL);
    	paint.setAntiAlias(true);	
    	paint.setFilterBitmap(true);
    	
		Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());    		
		c.drawBitmap(bitmap, rectSrc, rectButton, paint);
    }

    @Override
    public void onDrawFinished(Canvas canvas, MapView mapView, boolean walkMode) {
    }
    
    
    
    
    @Override
    public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
    	if (e.getAction() == MotionEvent.ACTION_DOWN){
    		if (this.isHit(e, mapView)){
    			this.pressed = true;
    			mapView.redraw();
    		}
    	}else if (e.getAction() == MotionEvent.ACTION_UP){
    		if (this.pressed){
    			this.pressed = false;
    			mapView.redraw();
    		}
    	}
    	// Returning false lets the gesture detector and other overlays still receive every event.
    	return false;
    }
    
    
    
	protected boolean isHit(MotionEvent e, MapView mapView) {
		if (!mapView.displayButtonMyPosition) return false;

		// The tap target is larger than the drawn button by this margin on each side.
		float border = toPixel(10);
		RectF rectButton = getButtonRect(mapView, border);

		if (rectButton == null) return false;
    	if (!rectButton.contains(e.getX(), e.getY())) return false;
    	return true;
    }
	
	@Override
    public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {

		if (!isHit(e, mapView))
			return false;
		
        // cycle through the tracking modes
    	if (mapView.trackingMode == MapTrackingMode.None){
    		mapView.setTrackingMode(MapTrackingMode.Position);
    	} else if (mapView.trackingMode == MapTrackingMode.Position){
    		mapView.setTrackingMode(MapTrackingMode.PositionAndCompass);
    	} else {
    		mapView.setTrackingMode(MapTrackingMode.None);
    	}
    	// Redrawn so the button bitmap matches the new tracking mode.
    	mapView.redraw();
    	
        return true;
    }
}
