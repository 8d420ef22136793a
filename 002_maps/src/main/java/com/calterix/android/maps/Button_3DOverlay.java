/*
 * Draws a 2D/3D toggle button in the lower-left of the map and reacts to touches on it. A press
 * shows the pressed image until the finger lifts, and a confirmed single tap in the hit area
 * starts the animated switch through animUse3D. Nothing is drawn while displayButton3D is false or
 * the bitmaps are unloaded. Taps are ignored while displayButton3D is false.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

class Button_3DOverlay extends Overlay {
    private boolean pressed = false;
    
    public Button_3DOverlay(MapView mapView) {
    }

    @Override
    public String getLayerName() {
        return "Button3DOverlay";
    }

    protected float toPixel(float val) {
        // Sizes are in dp scaled down by 1.5, so a transform result of 150 pixels becomes 100.
        return MapResolutionTools.transformDPToPixel(val)/1.5f;
    }

    protected RectF getButtonRect(MapView mapView, float tol) {
        // The button is 80 by 55 units. Its left edge is 20 units from the left and its top 75
        // units above the bottom, which leaves 20 units below it. tol widens every side.
        float x = toPixel(20.0f);
        float y = mapView.getHeight() - toPixel(75.0f);

        return new RectF(x-tol, y-tol, x+toPixel(80.0f)+tol, y+toPixel(55.0f)+tol);
    }

    @Override
    public void onDraw(Canvas c, MapView mapView, boolean useCache) {
        if(mapView.displayButton3D == false) return;

        ResourceBitmaps resourceBitmaps = ResourceBitmaps.getInstance(mapView);
        if(resourceBitmaps.isLoaded() == false) {
            return;
        }

        RectF rect = getButtonRect(mapView, 0);

        Bitmap bitmap = null;
        // The image offers the other mode: the 3D picture while in 2D, and the 2D picture while in
        // 3D.
        if(mapView.isUse3D() == false) {
            if(pressed)
                bitmap = resourceBitmaps.getBitmapButton3DPressed();
            else
                bitmap = resourceBitmaps.getBitmapButton3DNormal();
        }
        else {
            if(pressed)
                bitmap = resourceBitmaps.getBitmapButton2DPressed();
            else
                bitmap = resourceBitmaps.getBitmapButton2DNormal();
        }

        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
    }

    @Override
    public void onDrawFinished(Canvas c, MapView mapView, boolean useCache) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            if(isHit(e, mapView)) {
                pressed = true;
                mapView.redraw();
            }
        }
        else if(e.getAction() == MotionEvent.ACTION_UP) {
            // Any lift ends the pressed look, even one outside the button.
            if(pressed) {
                pressed = false;
                mapView.redraw();
            }
        }

        // Returns false so the event is never reported as consumed, whether or not the button was
        // hit.
        return false;
    }
    
    protected boolean isHit(MotionEvent e, MapView mapView) {
        if(mapView.displayButton3D == false) return false;
        
        // The hit area is the drawn rectangle grown by 10 units on every side.
        RectF rect = getButtonRect(mapView, toPixel(10.0f));
        if(rect == null) {
            return false;
        }
        
        if(rect.contains(e.getX(), e.getY()) == false) {
            return false;
        }
        return true;
    }
        
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        if(isHit(e, mapView) == false) return false;
        
        mapView.animUse3D(!mapView.isUse3D());
        mapView.redraw();
        return true;
    }

}
