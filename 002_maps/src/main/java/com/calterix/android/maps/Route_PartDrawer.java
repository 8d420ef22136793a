/*
 * Draws the highlighted part of a route in the highlight colour, with a direction arrow at the end
 * of each run. draw splits the points into runs on the shown level, like Route_Overlay.drawWay,
 * and passes each run to drawWayPart. drawWayPart strokes the run and adds the triangle built by
 * createArrow. No icons are drawn and the occupied areas are not touched. Route_Overlay builds a
 * new instance on each draw, after restoring its own canvas state.
 */
package com.calterix.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

class Route_PartDrawer
{
	/**
	 * The overlay's highlighted list, held by reference.
	 */
	private final ArrayList<Route_Point> wayPoints;
	private final MapDrawOptions mapDrawOptions;
	
	public Route_PartDrawer(MapDrawOptions mapDrawOptions, ArrayList<Route_Point> wayPoints)
	{
		this.wayPoints = wayPoints;
		this.mapDrawOptions = mapDrawOptions;
	}

	protected PointF toPixels(MapView mapView, GeoPoint in) 
	{
		RelPoint relPoint = MapTileSystem.latLongToRelPoint(in.getLatitude(), in.getLongitude());
		return mapView.getRelProjection().
				relPointToScreenWithoutPerspective(relPoint.x, relPoint.y);
	}

	/**
	 * Same computation as Route_Overlay.getDistanceInPixels: the diagonal from the map centre to
	 * the point shifted by meters on both axes, divided by √2 and floored at minSizeInPixels.
	 */
	protected double getDistanceInPixels(MapView mapView, float meters, double minSizeInPixels)
	{
		GeoPoint in = mapView.getMapCenter();
		GeoPoint geoPoint = MapTileSystem.pixelPosToLatLong(in.getLatitude(), in.getLongitude(), meters, meters);
		RelPoint relPoint = MapTileSystem.latLongToRelPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
		PointF p1 = mapView.getRelProjection().
				relPointToScreenWithoutPerspective(relPoint.x, relPoint.y);
		PointF p2 = toPixels(mapView, in);

		double result = GeoMath.distance(p1, p2) / Math.sqrt(2.0);
		if (result < minSizeInPixels)
		{
			result = minSizeInPixels;
		}		
		return result;
	}

	/**
	 * Searches backwards from the end for the last segment longer than 8 px, so a tiny final step
	 * does not set the direction. Returns null if there is none, including when there are fewer
	 * than two points.
	 */
	protected Path createArrow(ArrayList<PointF> currentPoints)
	{
		int count = currentPoints.size();
		int ind = 0;

		PointF lastPoint= null;
		PointF prevPoint = null;
		boolean found = false;
		
		double radius = MapResolutionTools.transformDPToPixel(9);
		
		for(ind = count-1; ind > 0; ind--)
		{
			lastPoint = currentPoints.get(ind - 0);
			prevPoint = currentPoints.get(ind - 1);
			
			if (GeoMath.distance(lastPoint, prevPoint) > 8)
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			return null;
		}
		
		float dx = lastPoint.x - prevPoint.x;
		float dy = lastPoint.y - prevPoint.y;

		double angleInRadians = Math.atan2(dy, dx);
				
		float centreX = lastPoint.x;
		float centreY = lastPoint.y;
		
		// The base centre sits one radius behind the last point, so the tip lands exactly on it.
		// For example, last (100,0), previous (0,0) and radius r give angle 0, base centre
		// (100-r,0), tip (100,0) and base corners (100-r,±r).
		centreX = centreX - (float)(Math.cos(angleInRadians) * radius);
		centreY = centreY - (float)(Math.sin(angleInRadians) * radius);

		Path result = new Path();
		result.moveTo(
				(float)(centreX + Math.cos(angleInRadians) * radius), 
				(float)(centreY + Math.sin(angleInRadians) * radius));

		result.lineTo(
				(float)(centreX + Math.cos(angleInRadians + Math.PI/2) * radius), 
				(float)(centreY + Math.sin(angleInRadians + Math.PI/2) * radius));

		result.lineTo(
				(float)(centreX + Math.cos(angleInRadians + Math.PI/2 + Math.PI) * radius), 
				(float)(centreY + Math.sin(angleInRadians + Math.PI/2 + Math.PI) * radius));

		result.close();
		
		return result;		
	}
	
	/**
	 * Draws the same border-then-fill strokes and start disk as the overlay, but with no end disk,
	 * flag or stairs icon; each run ends in an arrow instead. There is no early return for short
	 * runs, so pts must not be empty after filtering.
	 */
	private void drawWayPart(MapView mapView, Canvas c, ArrayList<PointF> pts, int colorStroke, int colorFill, boolean lastWayPart)
	{
		/* if preference for route filtering is enable - cut to many pts */
		if (mapView.drawOptions.filterRoute)
		{
			pts = GeoMath.filter(pts);
		}
		
		float width = MapResolutionTools.transformDPToPixel((float)getDistanceInPixels(mapView, 2.0f, 5.0) / 1.5f);
		if (width > 15)
		{
			width = 15;
		}
		
		PointF firstPoint = pts.get(0);
		PointF lastPoint = pts.get(pts.size()-1);
		
		final float p = 1.1f;
		RectF rectStartPos = new RectF(
				firstPoint.x - width*p,
				firstPoint.y - width*p,
				firstPoint.x + width*p,
				firstPoint.y + width*p);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		
		/* draw border */
		paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(width + 2.0f) / 1.5f);
		paint.setColor(colorStroke);

		for(int ind = 0; ind < pts.size() - 1; ind++)
		{
			c.drawLine(pts.get(ind).x, pts.get(ind).y, 
					pts.get(ind+1).x, pts.get(ind+1).y, paint);
		}

		paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(2.0f) / 1.5f);
		paint.setColor(colorStroke);
		paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(2.0f) / 1.5f);
		c.drawArc(rectStartPos, 0, 360, true, paint);
		
		/* draw data (inside) */
		paint.setStrokeWidth(width);
		paint.setColor(colorFill);

		for(int ind = 0; ind < pts.size() - 1; ind++)
		{
			c.drawLine(pts.get(ind).x, pts.get(ind).y, 
					pts.get(ind+1).x, pts.get(ind+1).y, paint);
		}
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(colorFill);
		c.drawArc(rectStartPos, 0, 360, true, paint);

		// The arrow is filled and stroked 6 dp wide in the fill colour, which grows it by half the
		// stroke on each side. It is then outlined 1 dp wide in the border colour.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(colorFill);
		paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(6.0f));

		Path pathArrow = createArrow(pts);

		if (pathArrow != null)
		{
			c.drawPath(pathArrow, paint);
		}
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colorStroke);
		paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(1.0f));
		if (pathArrow != null)
		{
			c.drawPath(pathArrow, paint);
		}
	}
	
	/**
	 * Uses the same guards as the overlay: zoom below 16, unloaded bitmaps or no points draw
	 * nothing. Runs are coloured from routeHightlightedColor with the given alpha.
	 */
	public void draw(Canvas c, MapView mapView, int alpha) 
	{
		if (mapView.getZoomLevel() < 16)
		{
			return;
		}
		
		if (!ResourceBitmaps.getInstance(mapView).isLoaded())
		{
			return;
		}

		/* draw calculated route */
		if (wayPoints == null)
		{
			return;
		}
		
		final int level = mapView.getLevel();

		c.save();
		
		c.concat(mapView.getPerspectiveMatrix());
		
		RelProjection projection = mapView.getRelProjection();
		ArrayList<PointF> path = null;
		
		// A point on another level closes and draws the open run; the next point on the shown
		// level starts a new one.
		for(Route_Point wayPoint : wayPoints)
		{			
			if (level != wayPoint.getLevel())
			{
				if (path != null)
				{
					drawWayPart(mapView, c, path, 
							Color.argb(alpha, 255, 255, 255), 
							Color.argb(
									alpha, 
									Color.red(mapDrawOptions.routeHightlightedColor), 
									Color.green(mapDrawOptions.routeHightlightedColor),
									Color.blue(mapDrawOptions.routeHightlightedColor)),
									false
							);
					path = null;
				}
			}
			else
			{
				PointF pos = projection.relPointToScreenWithoutPerspective(wayPoint);
				if (path == null)
				{
					path = new ArrayList<PointF>();
				}
				path.add(pos);
			}
		}
		if (path != null)
		{
			drawWayPart(mapView, c, path, 
					Color.argb(alpha, 255, 255, 255), 
					Color.argb(
							alpha, 
							Color.red(mapDrawOptions.routeHightlightedColor), 
							Color.green(mapDrawOptions.routeHightlightedColor),
							Color.blue(mapDrawOptions.routeHightlightedColor)),
							true
					);
		}
		
		c.restore();
	}

}
