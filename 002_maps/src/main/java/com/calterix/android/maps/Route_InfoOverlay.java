/*
 * Overlay that paints the current route text as a banner across the top of the map. It does
 * nothing when the view has no route info. Otherwise it fills a translucent blue rounded box,
 * strokes a white border around it and lays the text out inside it with word wrapping. Sizes are
 * given in dp and converted to pixels after applying the context's resolution.
 */
package com.calterix.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Eingeblendete Laufvisualisierung
 */
class Route_InfoOverlay extends Overlay {
	/**
	 * Stored but not read here: onDraw uses its own mapView parameter, which shadows this field.
	 */
	private final MapView mapView;

	public Route_InfoOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void onDraw(Canvas c, MapView mapView, boolean useCache) {
		String routeInfo = mapView.getRouteInfo();

		// Null and empty text both skip drawing entirely, so no empty banner appears.
		if (routeInfo == null || routeInfo.length() == 0) {
			return;
		}

		// ## 10. Tranformator
		MapResolutionTools.applyResolution(mapView.getContext());

		// Inset 7 dp from the left, right and top edges, below the map's top spacing, and 50 dp
		// tall. With top spacing 0 the box spans y = 7 dp to 57 dp.
		RectF rect = new RectF(MapResolutionTools.transformDPToPixel(7),
				MapResolutionTools.transformDPToPixel(7)
						+ mapView.getMapTopSpacing(), mapView.getWidth()
						- MapResolutionTools.transformDPToPixel(7),
				MapResolutionTools.transformDPToPixel(7 + 50)
						+ mapView.getMapTopSpacing());

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// Alpha 220 of 255 keeps the map faintly visible under the banner; the same rect is then
		// stroked with a 2 dp white border.
		paint.setColor(Color.argb(220, 53, 115, 196));
		paint.setStyle(Paint.Style.FILL);

		c.drawRoundRect(rect, MapResolutionTools.transformDPToPixel(5),
				MapResolutionTools.transformDPToPixel(5), paint);

		// ## 11. Umrandung

		paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(2));
		paint.setColor(Color.argb(255, 255, 255, 255));
		paint.setStyle(Paint.Style.STROKE);

		c.drawRoundRect(rect, MapResolutionTools.transformDPToPixel(5),
				MapResolutionTools.transformDPToPixel(5), paint);

		// ## 20. INFO ZEICHNEN
		TextPaint tp = new TextPaint();
		tp.setARGB(255, 255, 255, 255);
		tp.setTextSize(MapResolutionTools.transformDPToPixel(16));
		tp.setFakeBoldText(true);
		tp.setAntiAlias(true);

		// StaticLayout draws from the canvas origin, so the canvas is moved to the text's top-left
		// corner at 15 dp, 10 dp plus top spacing. restore undoes the move so that later drawing
		// on this canvas is not offset.
		c.save();
		c.translate(MapResolutionTools.transformDPToPixel(15),
				MapResolutionTools.transformDPToPixel(10)
						+ mapView.getMapTopSpacing());

		// Wrap width is the view width minus 30 dp, leaving a 15 dp margin on each side; line
		// spacing multiplier 1 and extra 0, with font padding included.
		StaticLayout sl = new StaticLayout(
				routeInfo,
				tp,
				(int) (mapView.getWidth() - MapResolutionTools
						.transformDPToPixel(30)), Layout.Alignment.ALIGN_NORMAL, 1f,
				0f, true);
		sl.draw(c);
		
		c.restore();

		
	}

	/**
	 * Nothing to finish; all painting happens in onDraw.
	 */
	@Override
	public void onDrawFinished(Canvas c, MapView mapView, boolean useCache) {

	}

}
