/*
 * Extrudes the area items loaded for the "3DAREAS" layer into block shapes in screen space: each
 * polygon gets one side quad per edge, raised by height3D pixels, plus a raised top outline.
 * onDrawGround drives each frame: it computes the height and requests loading of the visible
 * region. On a non-shadow pass it rebuilds the cache when the view hash changes; on a shadow pass
 * it keeps the cache and, while the view is turned, tilted or scaled, remaps the cached points
 * through the fixed-point matrix. onDrawWalls and onDrawTop only paint what the cache holds, and
 * setting lastViewHash to 0 makes the next non-shadow pass rebuild it.
 */
package com.calterix.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.UUID;

class Map3DOverlay extends Overlay implements IGeoItemProviderCallback, IOverlay3D
{
	
	/**
	 * Colors parsed once per item UID and kept across cache rebuilds; entries are never removed
	 * here.
	 */
	private final TreeMap<UUID, Map3DColor> colorsByObjectUID = new TreeMap<UUID, Map3DColor>();
	/**
	 * Replaced as a whole, never filled in place, so the drawing methods see a finished item list.
	 */
	private Map3DCache cache = new Map3DCache();
	
	private final GeoItemProvider geoItemProvider;
	private final MapView mapView;
	/**
	 * Hash of the view the cache was built for; 0 makes the next non-shadow pass rebuild, unless
	 * the new hash is itself 0.
	 */
	private int lastViewHash = 0;
	
	
	private float scale3D = 1;
	/**
	 * Extrusion height in pixels, recomputed from scale3D on every ground pass.
	 */
	private float height3D = 20;
	
	/**
	 * Ascending sortIndex puts items whose bounding box ends higher on screen first, so items
	 * lower on screen are painted over them.
	 */
	private class SortIndexComparator implements Comparator<GeoAreaItem3D>{

		public int compare(GeoAreaItem3D item1, GeoAreaItem3D item2) {
			return item1.sortIndex - item2.sortIndex;
		}

	}
	

	
	
	public Map3DOverlay(MapView mapView)
	{
		// Loaded items are reported back through OnLoaded on this overlay.
		this.geoItemProvider = new GeoItemProvider(mapView, "3DAREAS", new int[] {14}, this); 
		this.mapView = mapView;
	}
	
	@Override
	public boolean isTopMost() {
		return false;
	}
	
	/**
	 * Expects four decimal parts "a;r;g;b", e.g. "255;200;10;10" gives opaque argb(255, 200, 10,
	 * 10); null or another part count gives 0, a fully transparent color, and a non-numeric part
	 * throws NumberFormatException.
	 */
	protected int parseColor(String val)
	{
		Log.w("Map3DOverlay parseColor2", "val " + val);
		if(null == val)
			return 0;
		
		String val_list[] = val.split(";");
		if(val_list.length!=4)
			return 0;
		
		int a = Integer.parseInt(val_list[0]);
		int r = Integer.parseInt(val_list[1]);
		int g = Integer.parseInt(val_list[2]);
		int b = Integer.parseInt(val_list[3]);
		
		return Color.argb(a, r, g, b);
	}
	
	public void onDetach(MapView mapView) {
		geoItemProvider.stop();
	}
	
	/**
	 * Skipped while the map animates; the canvas corners are projected to geo coordinates and that
	 * box is requested at the current zoom level.
	 */
	protected void relodGeoItems(Canvas canvas)
	{
		if(this.mapView.isAnimating())
			return;
		
		final Projection projcetion = this.mapView.getProjection();
		GeoPoint cornerTopLeft = projcetion.fromPixels(0, 0);
		GeoPoint cornerBottomRight = projcetion.fromPixels(canvas.getWidth(), canvas.getHeight());
		geoItemProvider.start(this.mapView.getZoomLevel(), cornerTopLeft.getLatitude(), cornerTopLeft.getLongitude(), cornerBottomRight.getLatitude(), cornerBottomRight.getLongitude());
	}
	
	@Override
	public void OnLoaded(ArrayList<GeoItem> geoItems) {
		// The cache is built again with the new items, also when the view has not changed.
		lastViewHash = 0;
		this.mapView.redraw();
	}

	@Override
	public void OnError() {
	}

	@Override
	public void OnCancel() {
	}
	
	public String getLayerName() {
		return "Map3DOverlay";
	}

	/**
	 * Get a hash for the current map view (projection, 3D height, level)
	 * @return Hash for current map view
	 */
	public int getViewHash(RelProjection relProjection)
	{
		// Any change to the projection, height or level yields a new hash and so a full rebuild in
		// createCachedItems.
		return HashTools.GetHash(new Object[] {relProjection.getProjectionHash(), height3D, mapView.getLevel()});
	}
	
	/**
	 * Get the current clip area in model view
	 */
	protected RelRect getCurrentClipAsRelRect(RelProjection relProjection)
	{
		RelPoint tl = relProjection.screenToRelPoint(0, 0);
		RelPoint br = relProjection.screenToRelPoint(mapView.getWidth(), mapView.getHeight());
		
		RelRect result = new RelRect();
		result.left = tl.x;
		result.top = tl.y;
		result.right = br.x;
		result.bottom = br.y;
		
		return result;
	}
	
	/**
	 * Rewrites the existing paths in place: each item's sourcePoints, the screen points captured
	 * at build time, go through the cache's fixed-point matrix and the sides and top are rebuilt
	 * with the same geometry as createCachedItems. lastViewHash is not updated here, and nothing
	 * happens when the hash is unchanged or no matrix exists yet.
	 */
	protected void udapteCachedItems(RelProjection relProjection)
	{
		int viewHash = getViewHash(relProjection);
		if(lastViewHash == viewHash)
			return;
		
		Matrix m = cache.getTransMatrixForFixedPoints();
		if(null==m)
			return;

		for(final GeoAreaItem3D item3D : cache.cachedGeoAreaItem3Ds)
		{
			float sourcePoints[] = item3D.sourcePoints;
			
			// Mapping into a fresh array leaves sourcePoints untouched for later calls.
			float tempPts[] = new float[sourcePoints.length];
			m.mapPoints(tempPts, sourcePoints);
			
			int countPoints = tempPts.length / 2;
			int countTempPoints = tempPts.length;
			
			for(int ind=0; ind<countTempPoints; ind += 2)
			{
				float pX1 = tempPts[ind + 0];
				float pY1 = tempPts[ind + 1];
				// The modulo wraps the last vertex to the first and closes the ring: with 3 points
				// (6 floats), ind = 4 reads indices 6 % 6 = 0 and 7 % 6 = 1, i.e. point 0.
				float pX2 = tempPts[(ind + 2) % countTempPoints];
				float pY2 = tempPts[(ind + 3) % countTempPoints];
				
				// pathSides holds one Path per vertex, sized at build time from the same
				// sourcePoints length.
				Path path = item3D.pathSides[ind/2];
				path.reset();
				
				path.moveTo(pX1, pY1);
				path.lineTo(pX2, pY2);
				// Screen y grows downward, so subtracting the height raises the wall's upper edge;
				// it is applied after mapping, so walls stay vertical on screen.
				path.lineTo(pX2, pY2 - height3D);
				path.lineTo(pX1, pY1 - height3D);
				path.close();
			}
			
			item3D.pathTop.reset();
			item3D.pathTop.moveTo(tempPts[0], tempPts[1] - height3D);
			for(int ind=2; ind<countTempPoints; ind += 2)
				item3D.pathTop.lineTo(tempPts[ind], tempPts[ind + 1] - height3D);
			
			item3D.pathTop.close();
			
		}	
		
	}
	
	protected void createCachedItems(MapView mapView, RelProjection relProjection)
	{
		
		int viewHash = getViewHash(relProjection);
		if(lastViewHash == viewHash)
			return;
		
		// Stored before building, so later calls with the same view return at once.
		lastViewHash = viewHash;
		
		Map3DCache cache = new Map3DCache();
		// Fixed points from the current projection let shadow passes derive a matrix that moves
		// these paths to a changed view.
		cache.createFixedPoints(relProjection);
		// Scale and rotation are recorded so onDrawGround can tell when the view has moved away
		// from this build.
		cache.scaleFactor = mapView.scale;
		cache.rotateFactor = mapView.rotationInDegrees; 
		
		ArrayList<GeoItem> geoItems = geoItemProvider.getGeoItems();
		int level = mapView.getLevel();
		
		int mapWidth = this.mapView.getWidth();
		RectF screenRect = new RectF(0, 0, mapView.getWidth(), mapView.getHeight());
		
		for(final GeoItem geoItem: geoItems)
		{
			if(!(geoItem instanceof GeoAreaItem))
				continue;
			
			GeoAreaItem geoAreaItem = (GeoAreaItem) geoItem;
			// Only area items on the map's current level are extruded.
			if(geoAreaItem.getLevel() != level)
				continue;
			
			Map3DColor color = colorsByObjectUID.get(geoItem.getUid());
			if(null == color)
			{
				String strokeColor3D = geoItem.getProperty("STROKE3D");
				String topColor3D = geoItem.getProperty("TOP3D");
				String sideColor3D = geoItem.getProperty("SIDE3D");
				
				// Missing properties give transparent colors through parseColor.
				color = new Map3DColor(parseColor(strokeColor3D), parseColor(sideColor3D), parseColor(topColor3D));
				colorsByObjectUID.put(geoItem.getUid(), color);
			}
			
			/**
			 * Get the points and transform them to screen coordinates
			 */
			double points[] = geoAreaItem.getRelPoints();
			// Screen coordinates come back interleaved as x, y pairs.
			float tempPts[] = relProjection.relPointsToScreenPoints(points);
		 
			
			/**
			 * Get the boundary rect and check if it is visible
			 */
			RectF rect = GeoMath.createSurroundingRect(tempPts);
			// Items whose bounding box misses the screen are left out of the cache.
			if(!RectF.intersects(rect, screenRect))
				continue;
			
			int countPoints = tempPts.length / 2;
			int countTempPoints = tempPts.length;
			
			/**
			 * Create the 3D objects
			 */
			GeoAreaItem3D item3D = new GeoAreaItem3D();
			item3D.geoAreaItem = geoAreaItem;
			item3D.color = color;
			item3D.pathSides = new Path[countPoints];
			item3D.sourcePoints = tempPts;
			for(int ind=0; ind<countTempPoints; ind += 2)
			{
				float pX1 = tempPts[ind + 0];
				float pY1 = tempPts[ind + 1];
				float pX2 = tempPts[(ind + 2) % countTempPoints];
				float pY2 = tempPts[(ind + 3) % countTempPoints];
				
				Path pp = new Path();
				pp.moveTo(pX1, pY1);
				pp.lineTo(pX2, pY2);
				pp.lineTo(pX2, pY2 - height3D);
				pp.lineTo(pX1, pY1 - height3D);
				pp.close();
				
				item3D.pathSides[ind/2] = pp;
			}
			
			// Row-major key of the box's bottom-right corner: with mapWidth 1000, bottom 300.5 and
			// right 40 it is 300.5 * 1000 + 40 = 300540, truncated to int; items lower on screen
			// get larger keys.
			item3D.sortIndex = (int) (rect.bottom * mapWidth + rect.right);
			item3D.pathTop = new Path();
			item3D.pathTop.moveTo(tempPts[0], tempPts[1] - height3D);
			for(int ind=2; ind<countTempPoints; ind += 2)
				item3D.pathTop.lineTo(tempPts[ind], tempPts[ind + 1] - height3D);
			
			item3D.pathTop.close();
			
			cache.cachedGeoAreaItem3Ds.add(item3D);
		}
		
		
		// Sorting happens before publishing, so draw order is fixed per build.
		Collections.sort(cache.cachedGeoAreaItem3Ds, new SortIndexComparator());
		// The new cache becomes visible to the drawing methods only once it is complete.
		this.cache = cache;
		
	}
	
	
	@Override
	public void onDraw(Canvas canvas, MapView mapView, boolean shadow) {
		// The regular draw pass only requests loading; 3D drawing runs through onDrawGround,
		// onDrawWalls and onDrawTop.
		relodGeoItems(canvas);
	}
	
	public void onDrawGround(Canvas canvas, MapView mapView, boolean shadow)
	{
		height3D = Map3DTools.getHeight3D(mapView, scale3D);
		// Below one pixel of height the cache is dropped, so nothing 3D is drawn, and the next
		// pass builds it again.
		if(height3D<1)
		{
			cache = new Map3DCache();
			lastViewHash = 0;
			return;
		}
		
		if(!shadow)
			relodGeoItems(canvas);
			
		// With 3D turned off the cache is dropped just as for a height below one pixel.
		if(!mapView.isUse3D())
		{
			cache = new Map3DCache(); 
			lastViewHash = 0;
			return;
		}
			
		RelProjection relProjection = mapView.getRelProjection();
		
		if(!shadow)
		{
			// A full rebuild happens only on a non-shadow pass, and only when the view hash
			// differs.
			createCachedItems(mapView, relProjection);			
		}
		else
		{
			// On a shadow pass the matrix from the build-time fixed points to the current
			// projection is computed.
			cache.createTransMatrixForFixedPoints(relProjection);
			// An ongoing rotation or perspective gesture, or a scale or rotation differing from
			// the build, switches to rewriting the paths point by point instead of transforming
			// the canvas.
			if(mapView.mouseCurrentRotationAngle != 0 || mapView.mouseCurrentPerspectiveValue != 0 ||
					mapView.scale != cache.scaleFactor || mapView.rotationInDegrees != cache.rotateFactor)
			{
				// Blocking keeps onDrawWalls and onDrawTop from applying the matrix again to paths
				// that are already remapped.
				cache.setBlockMatrixForFixedPoints(true);
				udapteCachedItems(relProjection);
			}
		}
		
	}
	
	
	public void onDrawWalls(Canvas canvas, MapView mapView, boolean shadow)
	{
		canvas.save();
		
		// Otherwise the canvas itself is transformed, moving the cached paths without rebuilding
		// them; save and restore confine this to the call.
		if(!cache.isBlockMatrixForFixedPoints() && null != cache.getTransMatrixForFixedPoints())
			canvas.concat(cache.getTransMatrixForFixedPoints());
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		for(GeoAreaItem3D item3D: cache.cachedGeoAreaItem3Ds)
		{
			
			for(Path path : item3D.pathSides)
			{
				paint.setStyle(Style.FILL);
				paint.setColor(item3D.color.side);
				canvas.drawPath(path, paint);
				
				// The side outline is stroked only on non-shadow passes, while the fill is drawn
				// in both.
				if(!shadow)
				{
					paint.setStyle(Style.STROKE);
					paint.setStrokeWidth(1);
					paint.setColor(item3D.color.stroke);
					canvas.drawPath(path, paint);
				}
			}
		}
		
		canvas.restore();
	}
	
	public void onDrawTop(Canvas canvas, MapView mapView, boolean shadow)
	{
		
		canvas.save();
		
		if(!cache.isBlockMatrixForFixedPoints() && null != cache.getTransMatrixForFixedPoints())
			canvas.concat(cache.getTransMatrixForFixedPoints());
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		for(GeoAreaItem3D item3D: cache.cachedGeoAreaItem3Ds)
		{
			paint.setStrokeWidth(1);
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			// Tops are filled and then outlined with the stroke color on both passes.
			paint.setColor(item3D.color.top);
			canvas.drawPath(item3D.pathTop, paint);
		
			paint.setStyle(Style.STROKE);
			paint.setColor(item3D.color.stroke);
			canvas.drawPath(item3D.pathTop, paint);
		}
		
		canvas.restore();
	}
	
	@Override
    public void onDrawFinished(Canvas canvas, MapView mapView, boolean shadow) {
    }
	
	
	@Override
	public void setScale3D(float scale3D) {
		// Takes effect at the next onDrawGround, where the height is recomputed from it.
		this.scale3D = scale3D;		
	}
	
}
