/*
 * Draws a navigation route for the floor on show, once on each of the plain, ground and top
 * passes. drawWay splits the way points into runs of consecutive points on the shown level and
 * projects them to screen. It hands each run to drawWayPart, which strokes a bordered line and
 * adds disks, a destination flag or a stairs icon. Floor changes passing through the shown level
 * get their own stairs icon. Icons are cut from the shared occupied areas, so setOccupiedAreas
 * must be called before any icon is drawn; highlighted points are drawn last by Route_PartDrawer.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

class Route_Overlay extends Overlay implements IOverlay3D, IOccupiedAreas
{
	/**
	 * Route in map-relative coordinates, each point with its level; null means nothing is drawn.
	 * The list is held by reference, so a caller's later changes show on the next draw.
	 */
	private ArrayList<Route_Point> wayPoints;
	
	private ArrayList<Route_Point> highlightedWayPoints;
	
	private final MapDrawOptions mapDrawOptions;
	
	/**
	 * Shared with other overlays; each drawn icon's rectangle is excluded from it.
	 */
	private POIOccupiedAreas occupiedAreas;
	
	public Route_Overlay(MapView mapView)
	{
		mapDrawOptions = mapView.drawOptions; 
	}
	
	/**
	 * Set way points
	 * @param wayPoints if null then this overlay does not draw a route
	 */
	public void setWayPoints(ArrayList<Route_Point> wayPoints)
	{
		this.wayPoints = wayPoints;
	}

	public void setHighlightedWayPoints(ArrayList<Route_Point> highlightedWayPoints)
	{
		this.highlightedWayPoints = highlightedWayPoints;
	}

	public ArrayList<Route_Point> getWayPoints()
	{
		return wayPoints;
	}
	
	protected float toPixel(float val)
	{
		return MapResolutionTools.transformDPToPixel(val) / 1.5f;  
	}
	
	/**
	 * Draws the stairs bitmap as a square of four times the width, centred on the last point of
	 * pts. For example, width 15 gives a 60 px square spanning centre±30. The canvas still holds
	 * the perspective matrix, so the icon lies skewed with the route.
	 */
	protected void drawFloorChange(MapView mapView, Canvas c, ArrayList<PointF> pts, double width)
	{
		int count = pts.size();

		PointF centre = pts.get(count-1);		

		c.save();

		Bitmap bitmap = ResourceBitmaps.getInstance(mapView).getBitmapRouteStairs();
		float newBitmapSize = (float)(width * 4);
				
		Rect sourceRect = new Rect(0, 0, 
				bitmap.getWidth(), 
				bitmap.getHeight());
		RectF destinationRect = new RectF(
				centre.x-newBitmapSize/2, 
				centre.y-newBitmapSize/2, 
				centre.x+newBitmapSize/2, 
				centre.y+newBitmapSize/2);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		c.drawBitmap(bitmap, sourceRect, destinationRect, paint);

		occupiedAreas.exclude(destinationRect);
		
		c.restore();
	}

	@Override
	public String getLayerName() 
	{
		return "RouteOverlay";
	}
	
	/**
	 * The flag is placed in screen space instead: the centre goes through the perspective matrix
	 * by hand, and the canvas state holding that matrix is restored, so the bitmap stands upright.
	 * The following save keeps the count matching the caller's final restore.
	 */
	protected void drawFlag(MapView mapView, Canvas c, PointF centre, double width)
	{
		centre = GeoMath.transform(mapView.getPerspectiveMatrix(), centre);

		Bitmap bitmap = ResourceBitmaps.getInstance(mapView).getBitmapRouteFlag();
		float newBitmapSize = (float)(width * 10);
				
		Rect sourceRect = new Rect(0, 0, 
				bitmap.getWidth(), 
				bitmap.getHeight());
		// Square of ten times the width whose bottom edge sits on the point, so the flag stands on
		// the destination.
		RectF destinationRect = new RectF(
				centre.x-newBitmapSize/2, 
				centre.y-newBitmapSize, 
				centre.x+newBitmapSize/2, 
				centre.y);
		c.restore();
		c.save();
		
		// Shift right by a fifteenth of the size, e.g. 10 px for a 150 px flag at width 15.
		destinationRect.left += newBitmapSize/15;
		destinationRect.right += newBitmapSize/15;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		c.drawBitmap(bitmap, sourceRect, destinationRect, paint);
		
		occupiedAreas.exclude(destinationRect);		
	}
	
	/**
	 * Draws a stairs icon at one point, sized by the same width rule as drawWayPart.
	 */
	protected void drawFloorChange(MapView mapView, Canvas c, PointF pt)
	{
		float width = MapResolutionTools.transformDPToPixel((float)getDistanceInPixels(mapView, 2.0f, 5.0) / 1.5f);
		if (width > 15)
		{
			width = 15;
		}
		
		ArrayList<PointF> pts = new ArrayList<PointF>();
		pts.add(pt);
		drawFloorChange(mapView, c, pts, width);
	}
	
	
	
	/**
	 * Draws one run in border-then-fill order: a wider colorStroke line first, then the fill line
	 * over it, so only the border's edges show. The start gets a disk of radius 1.1 times the
	 * width. A final run adds an end disk and, if enabled, the flag; an earlier run ends where the
	 * route leaves the floor, so it gets the stairs icon instead.
	 */
	protected void drawWayPart(MapView mapView, Canvas c, ArrayList<PointF> pts, int colorStroke, int colorFill, boolean lastWayPart)
	{
		/* if preference for route filtering is enable - cut to many pts */
		if (mapView.drawOptions.filterRoute)
		{
			pts = GeoMath.filter(pts);
		}
		
		// The screen length of 2 metres at the map centre (at least 5), divided by 1.5 and
		// converted from dp, capped at 15 pixels.
		float width = MapResolutionTools.transformDPToPixel((float)getDistanceInPixels(mapView, 2.0f, 5.0) / 1.5f);
		if (width > 15)
		{
			width = 15;
		}
		// Checked after filtering, so it counts the points actually drawn; fewer than two leave no
		// segment.
		if (pts.size() < 2)
		{
			return;
		}

		PointF firstPoint = pts.get(0);
		PointF lastPoint = pts.get(pts.size()-1);
		
		final float p = 1.1f;
		RectF rectStartPos = new RectF(
				firstPoint.x - width*p,
				firstPoint.y - width*p,
				firstPoint.x + width*p,
				firstPoint.y + width*p);

		RectF rectEndPos = new RectF(
				lastPoint.x - width*p,
				lastPoint.y - width*p,
				lastPoint.x + width*p,
				lastPoint.y + width*p);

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
		// The disks come after the lines, so they cover the line ends.
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(colorFill);
		c.drawArc(rectStartPos, 0, 360, true, paint);
		
		if (lastWayPart)
		{
			c.drawArc(rectEndPos, 0, 360, true, paint);
			
			if (mapDrawOptions.routeDrawDestFlag)
			{
				drawFlag(mapView, c, pts.get(pts.size()-1), width);
			}
		}
		else
		{
			if (mapDrawOptions.routeDrawFloorChanges)
			{
				drawFloorChange(mapView, c, pts, width);
			}
		}			
	}
	
	/**
	 * Draws nothing below zoom 16, before the bitmaps are loaded, or without a route. Points are
	 * projected without perspective, and the perspective matrix is put on the canvas inside a
	 * save/restore pair.
	 */
	protected void drawWay(Canvas c, MapView mapView, int alpha)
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
		
		// Each point on another level closes the open run, which is drawn as non-final. For
		// example, levels 0,0,1,0,0 shown on level 0 give [p0,p1] as non-final and [p3,p4] as
		// final.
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
									Color.red(mapDrawOptions.routeColor), 
									Color.green(mapDrawOptions.routeColor),
									Color.blue(mapDrawOptions.routeColor)),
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
		// A run still open here holds the route's last points, so it is drawn with the end marker.
		if (path != null)
		{
			drawWayPart(mapView, c, path, 
					Color.argb(alpha, 255, 255, 255), 
					Color.argb(
							alpha, 
							Color.red(mapDrawOptions.routeColor), 
							Color.green(mapDrawOptions.routeColor),
							Color.blue(mapDrawOptions.routeColor)),
					true
					);
		}
		
		/* draw lift changes */
		Route_Point lastWayPoint = null;
		// For consecutive points on different levels, a stairs icon goes at the earlier point only
		// if the shown level lies strictly between the two. For a change from 0 to 3 it appears on
		// levels 1 and 2; level 0 gets one from its run end, and level 3 shows the start disk.
		if (mapDrawOptions.routeDrawFloorChanges)
		{
			for(Route_Point wayPoint : wayPoints)
			{						
				if (lastWayPoint != null)
				{
					if (lastWayPoint.getLevel() != wayPoint.getLevel())
					{
						int minLevel = Math.min(lastWayPoint.getLevel(), wayPoint.getLevel());
						int maxLevel = Math.max(lastWayPoint.getLevel(), wayPoint.getLevel());
						
						if (level > minLevel)
						{
							if (level < maxLevel)
							{
								PointF pos = projection.relPointToScreenWithoutPerspective(lastWayPoint);
								
								drawFloorChange(mapView, c, pos);
							}
						}
					}
				}
				lastWayPoint = wayPoint;
			}
		}
		// Restored before the highlighted part, since its drawer applies the perspective matrix
		// itself.
		c.restore();
		
		
		/* draw highlighted way parts */
		if (highlightedWayPoints == null)
		{
			return;
		}
		if (highlightedWayPoints.size() == 0)
		{
			return;
		}

		Route_PartDrawer drawer = new Route_PartDrawer(mapDrawOptions, highlightedWayPoints);		
		drawer.draw(c, mapView, alpha);
	}

	@Override
	public void onDraw(Canvas c, MapView mapView, boolean isAnimating) 
	{
		drawWay(c, mapView, 255);
	}
	
	@Override
	public boolean isTopMost() {
		return false;
	}
	
	protected PointF toPixels(MapView mapView, GeoPoint in) 
	{
		RelPoint relPoint = MapTileSystem.latLongToRelPoint(in.getLatitude(), in.getLongitude());
		return mapView.getRelProjection().relPointToScreenWithoutPerspective(relPoint.x, relPoint.y);
	}

	/**
	 * The map centre is shifted with meters passed as both offsets, both points are projected, and
	 * their diagonal is divided by √2 to give one axis. For example, a 14.14 px diagonal gives 10
	 * px. Results below minSizeInPixels are raised to it.
	 */
	protected double getDistanceInPixels(MapView mapView, float meters, double minSizeInPixels)
	{
		GeoPoint in = mapView.getMapCenter();
		
		GeoPoint geoPoint = MapTileSystem.pixelPosToLatLong(in.getLatitude(), in.getLongitude(), meters, meters);
		RelPoint relPoint = MapTileSystem.latLongToRelPoint(geoPoint.getLatitude(), geoPoint.getLongitude());

		PointF p1 = mapView.getRelProjection().relPointToScreenWithoutPerspective(relPoint.x, relPoint.y);
		PointF p2 = toPixels(mapView, in);

		double result = GeoMath.distance(p1, p2) / Math.sqrt(2.0);
		
		if (result < minSizeInPixels)
		{
			result = minSizeInPixels;
		}		
		return result;
	}

	@Override
	public void onDrawFinished(Canvas c, MapView mapView, boolean isAnimating) {
	}

	@Override
	public void onDrawGround(Canvas c, MapView mapView, boolean isAnimating) {
		drawWay(c, mapView, 255);
	}

	@Override
	public void onDrawWalls(Canvas c, MapView mapView, boolean isAnimating) {
	}

	@Override
	public void onDrawTop(Canvas c, MapView mapView, boolean isAnimating) 
	{
		// The top pass draws at alpha 76 of 255, about 30 percent, while the other two passes use
		// full opacity.
		drawWay(c, mapView, 76);
	}

	@Override
	public void setScale3D(float value)
	{
	}

	@Override
	public void setOccupiedAreas(POIOccupiedAreas occupiedAreas) 
	{
		this.occupiedAreas = occupiedAreas;
	}
}
