/*
 * Draws a callout bitmap above the geo position of the map's annotation, writes its headline and
 * text on it, and turns taps inside it into annotation click events. onDraw sets
 * currentAnnotationRect whenever it draws and clears it otherwise, and onSingleTapConfirmed tests
 * taps against that rectangle, so hits always match the last frame.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

class MapAnnotationOverlay extends Overlay
{
	
	/**
	 * Null whenever the last onDraw drew no callout.
	 */
	private RectF currentAnnotationRect;
	
	public MapAnnotationOverlay(MapView mapView)
	{
	}
	
	/**
	 * Wraps the text to the pixel width of rectDest with line spacing 1.0 and no extra; the black
	 * color set here is replaced in drawStaticLayout.
	 */
	protected StaticLayout createStaticLayout(String strText, RectF rectDest, float textSize, Alignment align)
	{
		/**
		 * Create text painter to draw the text
		 */
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setStyle(Style.FILL_AND_STROKE);
        mTextPaint.setColor(Color.argb(255, 0, 0, 0));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(textSize);
        
        
		return new StaticLayout(strText, mTextPaint, 
				(int) rectDest.width(),
        		align, 
        		1.0f, 
        		0.0f, 
        		false);
	}
	
	protected void drawStaticLayout(Canvas canvas, StaticLayout textLayout, float left, float top)
	{
		canvas.save();
		// Clips to a box 250dp wide and 20dp high from (left, top), so text beyond that box is cut
		// off.
		canvas.clipRect(left, top, left + MapResolutionTools.transformDPToPixel(250), top + MapResolutionTools.transformDPToPixel(20));
        // The layout's paint is recolored grey on every draw.
        textLayout.getPaint().setColor(Color.argb(255, 118, 118, 118));
        // StaticLayout draws from the origin, so the canvas is moved to the target corner first.
        canvas.translate(left, top);
        textLayout.draw(canvas);
        canvas.restore();
	}
	
	@Override
	public void onDraw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Cleared first, so a tap after a frame without a callout is not handled.
		currentAnnotationRect = null;
		MapAnnotation mapAnnotation = mapView.getMapAnnotation();
		if(null == mapAnnotation)
			return;
		
		// The callout shows only on the level its annotation belongs to.
		if(mapAnnotation.getLevel() != mapView.level)
			return;
		
		
		ResourceBitmaps bitmaps = ResourceBitmaps.getInstance(mapView);
		if(!bitmaps.isLoaded())
			return;
		
		Bitmap bitmapAnnotation = bitmaps.getBitmapAnnotation();
		if(null == bitmapAnnotation)
			return;
		
		float scrWidth = MapResolutionTools.transformDPToPixel(250);
		float scrHeight = MapResolutionTools.transformDPToPixel(70);
		
		Point panelPos = mapView.getProjection().toPixels(new GeoPoint(mapAnnotation.getLatitude(), mapAnnotation.getLongitude()));
		// The bottom centre sits on the point: at (400, 600) with a 250 by 70 pixel panel the rect
		// is (275, 530, 525, 600).
		RectF rectDest = new RectF(panelPos.x - scrWidth / 2, panelPos.y - scrHeight, panelPos.x + scrWidth / 2, panelPos.y);
		currentAnnotationRect = new RectF(panelPos.x - scrWidth / 2, panelPos.y - scrHeight, panelPos.x + scrWidth / 2, panelPos.y);
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		canvas.drawBitmap(bitmapAnnotation, new Rect(0, 0, bitmapAnnotation.getWidth(), bitmapAnnotation.getHeight()), rectDest, paint);
		
		// Pulling the right edge in by 20dp narrows only the wrap width of both text layouts; the
		// bitmap is already drawn.
		rectDest.right -= MapResolutionTools.transformDPToPixel(20);
		StaticLayout textLayout = createStaticLayout(mapAnnotation.getHeadline(), rectDest, MapResolutionTools.transformDPToPixel(18), Alignment.ALIGN_NORMAL);
        // The headline starts 10dp in from the left and 5dp below the top.
        drawStaticLayout(canvas, textLayout, panelPos.x - scrWidth / 2 + MapResolutionTools.transformDPToPixel(10), panelPos.y - scrHeight + MapResolutionTools.transformDPToPixel(5));
		
        textLayout = createStaticLayout(mapAnnotation.getText(), rectDest, MapResolutionTools.transformDPToPixel(18), Alignment.ALIGN_NORMAL);
        // The body text starts 10dp above the panel's vertical middle.
        drawStaticLayout(canvas, textLayout, panelPos.x - scrWidth / 2 + MapResolutionTools.transformDPToPixel(10), panelPos.y - scrHeight / 2 - MapResolutionTools.transformDPToPixel(10));
	}
	
	@Override
	public void onDrawFinished(Canvas canvas, MapView mapView, boolean shadow)
	{
		
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		
		// A tap inside the callout is consumed even when no listener is set.
		if(null != currentAnnotationRect)
		{
		
			if(currentAnnotationRect.contains(e.getX(), e.getY()))
			{
		        MapAnnotation mapAnnotation = mapView.getMapAnnotation();
		        if(null != mapView.onAnnotationClickListener && null != mapAnnotation)
		        	mapView.onAnnotationClickListener.onAnnotationClick(mapAnnotation.getTag());
		        
		        return true;
			}
		}
		return false;
	}

}
