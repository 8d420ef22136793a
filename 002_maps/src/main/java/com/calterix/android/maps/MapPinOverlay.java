/*
 * Draws the pin bitmap with its bottom centre on the map pin's geo position, when a pin is set for
 * the current level and the resource bitmaps are loaded.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public class MapPinOverlay extends Overlay
{
	
	public MapPinOverlay(MapView mapView)
	{
	}

	public String getLayerName()
	{
		return "MapPinOverlay";
	}

	
	@Override
	public void onDraw(Canvas canvas, MapView mapView, boolean shadow)
	{
        MapPin mapPin = mapView.getMapPin();
        if(null == mapPin)
			return;
		
		if(mapPin.getLevel() != mapView.level)
			return;

		ResourceBitmaps bitmaps = ResourceBitmaps.getInstance(mapView);
		if(!bitmaps.isLoaded())
			return;
		
		Bitmap bitmapPin = bitmaps.getBitmapPin();
		if(null == bitmapPin)
			return;
		
		// The bitmap's pixel size is treated as dp, converted and shrunk by 1.5: a 60-pixel-wide
		// bitmap that converts to 120 pixels is drawn 80 pixels wide.
		float scrWidth = MapResolutionTools.transformDPToPixel(bitmapPin.getWidth()) / 1.5f;
		float scrHeight = MapResolutionTools.transformDPToPixel(bitmapPin.getHeight()) / 1.5f;
		
		Point panelPos = mapView.getProjection().toPixels(new GeoPoint(mapPin.getLatitude(), mapPin.getLongitude()));
		// The rect spans from scrHeight above the point down to it, centred horizontally, so the
		// pin's tip marks the spot.
		RectF rectDest = new RectF(panelPos.x - scrWidth / 2, panelPos.y - scrHeight, panelPos.x + scrWidth / 2, panelPos.y);
		
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(bitmapPin, new Rect(0, 0, bitmapPin.getWidth(), bitmapPin.getHeight()), rectDest, paint);
	}
	
	@Override
	public void onDrawFinished(Canvas c, MapView mapView, boolean shadow)
	{
	}
}
