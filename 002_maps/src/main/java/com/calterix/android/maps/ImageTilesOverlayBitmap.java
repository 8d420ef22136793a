/*
 * Keeps an off-screen square bitmap of dimension by dimension tiles, 256 pixels each, centred on
 * the tile under the view centre, and draws it onto the view warped to the current projection.
 * setPosition works out the tile window from the projection; when the window or level changes, it
 * draws the old bitmap scaled into its new place on the spare bitmap and swaps the two. drawBitmap
 * allocates both bitmaps on first use, calls updateTilesForBitmap to paint newly available cached
 * tiles nearest-centre first, and maps the bitmap corners to screen points. setPosition erases
 * spareBitmap, so it relies on drawBitmap having allocated the bitmaps first.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ImageTilesOverlayBitmap
{
	// class which is used to draw a bitmap, that can be used in animation
	// internally it stores some radius of viewed tiles to zoom or/and pan
	// around without loading the tiles again
	
	private final MapView mapView;
	/**
	 * Bitmap shown on screen by drawBitmap and painted into, tile by tile, by
	 * updateTilesForBitmap.
	 */
	private Bitmap currentBitmap;
	/**
	 * Second buffer of the same size; setPosition renders into it and then swaps it with
	 * currentBitmap, so the two buffers are reused rather than reallocated.
	 */
	private Bitmap spareBitmap;
	private final int dimension;
	/**
	 * Together with lowerRight, the tile window at upperLeft.levelOfDetails; lowerRight is
	 * exclusive in the loading loops, so each axis spans dimension tiles.
	 */
	private ImageTilesPos upperLeft = new ImageTilesPos(0, 0, 0);
	private ImageTilesPos lowerRight = new ImageTilesPos(0, 0, 0);
	/**
	 * Centre tile, used only to order loading by squared distance; setPosition gives it level 0,
	 * which distance ignores.
	 */
	private ImageTilesPos centre = new ImageTilesPos(0, 0, 0);
	private final ImageTilesCache tilesCache;
	/**
	 * loaded[relX][relY] is true once the tile at that offset from upperLeft has been drawn into
	 * currentBitmap for the current window.
	 */
	private final boolean[][] loaded;
	private int currentLevel = 0;
	
	/**
	 * The loop below rounds an odd dimension up, for example 5 to 6, so dimension / 2 splits the
	 * window evenly around the centre tile.
	 */
	public ImageTilesOverlayBitmap(MapView mapView, ImageTilesCache tilesCache, int dimension)
	{
		// the dimension must be an even value
		while (dimension % 2 != 0)
		{
			dimension++;
		}
		
		System.gc();
		
		this.mapView = mapView;
		this.dimension = dimension;
		this.tilesCache = tilesCache;
		loaded = new boolean[dimension][dimension];
		for (int x = 0; x < dimension; x++)
			for (int y = 0; y < dimension; y++)
				loaded[x][y] = false;
	}
	
	public void cleanUp()
	{
		if (currentBitmap != null)
			currentBitmap.recycle();
		if (spareBitmap != null)
			spareBitmap.recycle();
		currentBitmap = null;
		spareBitmap = null;
	}
	
	/**
	 * Converts a tile position to fractional tile coordinates at the window's level by doubling
	 * per level up and halving per level down, for example tile (3,5) at level 4 gives (6,10) at
	 * level 5 and (1.5,2.5) at level 3.
	 */
	public PointF toCoordSystem(ImageTilesPos pos)
	{
		PointF result = new PointF(pos.tileX, pos.tileY);
		for (int levelOfDetails = pos.levelOfDetails; levelOfDetails != upperLeft.levelOfDetails;)
		{
			if (levelOfDetails < upperLeft.levelOfDetails)
			{
				levelOfDetails++;
				result.x *= 2.0f;
				result.y *= 2.0f; 
			}
			else
			{
				levelOfDetails--;
				result.x /= 2.0f;
				result.y /= 2.0f;
			}
		}
		return result;
	}
	
	/**
	 * extent is decremented first, so the window level is extent - 1 and mapSize is 2^(level - 1);
	 * for example extent 10 gives level 9 and mapSize 256, a relative centre of 0.5 gives tile
	 * 128, and dimension 4 gives the window 126 to 130.
	 */
	public void setPosition(RelProjection relProjection, int extent, int level)
	{
		// calculate the current tiles position
		extent--;
		double mapSize = Math.pow(2, extent - 1);
		RelPoint centreAsRelPoint = relProjection.screenToRelPoint(mapView.getWidth() / 2, mapView.getHeight() / 2);
		// Adding 0.5 before the cast rounds non-negative values to the nearest tile.
		int centreTileX = (int)(mapSize * centreAsRelPoint.x + 0.5);
		int centreTileY = (int)(mapSize * centreAsRelPoint.y + 0.5);
		ImageTilesPos upperLeft = new ImageTilesPos(centreTileX - dimension / 2, centreTileY - dimension / 2, extent);
		ImageTilesPos lowerRight = new ImageTilesPos(centreTileX + dimension / 2, centreTileY + dimension / 2, extent);
		
		// same extent and position as before ?
		if (this.upperLeft.equals(upperLeft) && this.lowerRight.equals(lowerRight)
			&& (level == currentLevel))
		{
			// do nothing
			return;
		}
				
		Bitmap newBitmap = spareBitmap;
		newBitmap.eraseColor(0);
		
		ImageTilesPos oldUpperLeft = this.upperLeft;
		ImageTilesPos oldLowerRight = this.lowerRight;
		this.upperLeft = upperLeft;
		this.lowerRight = lowerRight;
		centre = new ImageTilesPos(centreTileX, centreTileY, 0);
		// Every cell must be reloaded from the cache, because the old content drawn below is only
		// a scaled preview.
		for (int x = 0; x < dimension; x++)
			for (int y = 0; y < dimension; y++)
				loaded[x][y] = false;
		
		
		// draw the old bitmap with the new coordinates
		Canvas canvas = new Canvas(newBitmap);
		// Old corners are moved to the new level, offset by the new upperLeft and multiplied by
		// 256 to get pixels; a window shifted one tile right gives x1 = -1, drawing the old image
		// at -256 px.
		PointF posOldUpperLeft = toCoordSystem(oldUpperLeft);
		PointF posOldLowerRight = toCoordSystem(oldLowerRight);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		float x1 = posOldUpperLeft.x - (float)upperLeft.tileX;
		float x2 = posOldLowerRight.x - (float)upperLeft.tileX;
		float y1 = posOldUpperLeft.y - (float)upperLeft.tileY;
		float y2 = posOldLowerRight.y - (float)upperLeft.tileY;
		
		if (currentBitmap != null)
			canvas.drawBitmap(
				currentBitmap,
				new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight()), 
				new Rect(
						(int)(x1 * 256), (int)(y1 * 256),
						(int)(x2 * 256), (int)(y2 * 256)),
				paint);
		
		// On a level change, a white veil with alpha 180 marks the preview as stale until fresh
		// tiles cover it.
		if (currentLevel != level)
		{
			// draw a semi-transparent white layer over the image that was already loaded
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.argb(180, 255, 255, 255));
			canvas.drawRect(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), paint);
		}
		currentLevel = level;
		spareBitmap = currentBitmap;
		currentBitmap = newBitmap;
	}
	
	/**
	 * Returns the squared distance, which is enough for ordering and avoids a square root.
	 */
	protected float distance(ImageTilesPos p1, ImageTilesPos p2)
	{
		final float x = p1.tileX - p2.tileX;
		final float y = p1.tileY - p2.tileY;
		return x * x + y * y;
	}
	
	protected void updateTilesForBitmap()
	{
		// collect the tiles covered by the bitmap
		tilesCache.setValidLevelOfdetails(new int [] { upperLeft.levelOfDetails });
		// The cache is told that only the window's level is valid before the window's tiles are
		// collected.
		ArrayList<ImageTilesPos> tiles = new ArrayList<ImageTilesPos>();
		for (int tileX = upperLeft.tileX; tileX < lowerRight.tileX; tileX++)
		{
			for (int tileY = upperLeft.tileY; tileY < lowerRight.tileY; tileY++)
			{
				tiles.add(new ImageTilesPos(tileX, tileY, upperLeft.levelOfDetails));
			}
		}
		
		// sort the tiles that way, that the centre tiles are loaded first
		Collections.sort(tiles, new Comparator<ImageTilesPos>()
		{
			@Override
			public int compare(ImageTilesPos c1, ImageTilesPos c2)
			{
				return Float.compare(distance(c1, centre), distance(c2, centre));
			}
		});
		
		boolean mustRedraw = false;
		for (ImageTilesPos tile : tiles)
		{
			int tileX = tile.tileX;
			int tileY = tile.tileY;
			int relX = tileX - upperLeft.tileX;
			int relY = tileY - upperLeft.tileY;
			if (loaded[relX][relY])
			{
				// tile already loaded
				continue;
			}
			
			// try to load this tile
			float sort = distance(tile, centre);
			// The distance is passed as the sort value; a null result or bitmap leaves loaded
			// false, so the tile is requested again on the next call.
			ImageTilesBitmapInfo bitmapInfo = tilesCache.getTile(upperLeft.levelOfDetails, tileX, tileY, currentLevel, sort);
			if ((bitmapInfo == null) || (bitmapInfo.bitmap == null))
			{
				// wasnt able to load the tile currently
				continue;
			}

			Paint paint = new Paint();
			Canvas canvas = new Canvas(currentBitmap);
			canvas.drawBitmap(bitmapInfo.bitmap, relX * 256, relY * 256, paint);
			// The cache is called back with the same arguments once the tile has been copied into
			// currentBitmap.
			tilesCache.cleanTile(upperLeft.levelOfDetails, tileX, tileY, currentLevel, sort);
			loaded[relX][relY] = true;
		}
		
		// tell the mapView to redraw the bitmap
		if (!mapView.isAnimating() && mustRedraw)
		{
			mapView.redraw();
		}

		
	}
	
	/**
	 * Returning true makes drawBitmap allocate ARGB_4444 buffers instead of ARGB_8888.
	 */
	public boolean useLowerImageQuality()
	{
		return false;
	}

	public void drawBitmap(Canvas canvas, RelProjection relProjection)
	{
		// First use allocates both buffers at dimension * 256 pixels square, for example 1024 by
		// 1024 for dimension 4.
		if (currentBitmap == null)
		{
			if (this.useLowerImageQuality())
				currentBitmap = Bitmap.createBitmap(dimension * 256, dimension * 256, Bitmap.Config.ARGB_4444);
			else
				currentBitmap = Bitmap.createBitmap(dimension * 256, dimension * 256, Bitmap.Config.ARGB_8888);
			currentBitmap.eraseColor(0);
			
			if (this.useLowerImageQuality())
				spareBitmap = Bitmap.createBitmap(dimension * 256, dimension * 256, Bitmap.Config.ARGB_4444);
			else
				spareBitmap = Bitmap.createBitmap(dimension * 256, dimension * 256, Bitmap.Config.ARGB_8888);
			spareBitmap.eraseColor(0);
			
			for (int x = 0; x < dimension; x++)
				for (int y = 0; y < dimension; y++)
					loaded[x][y] = false;
		}
		
		// first update tiles which has changed
		updateTilesForBitmap();
		
		// now draw a transformed version of this bitmap
		double mapSize = Math.pow(2, upperLeft.levelOfDetails - 1);
		// Window corners are turned into relative map coordinates with the same 2^(level - 1)
		// scale used by setPosition; for example tile 126 at mapSize 256 gives 0.4921875.
		double relX1 = upperLeft.tileX / mapSize;
		double relY1 = upperLeft.tileY / mapSize;
		double relX2 = lowerRight.tileX / mapSize;
		double relY2 = lowerRight.tileY / mapSize;
		// These locals shadow the upperLeft and lowerRight fields and hold screen points.
		PointF upperLeft = relProjection.relPointToScreen(relX1, relY1);
		PointF upperRight = relProjection.relPointToScreen(relX2, relY1);
		PointF lowerLeft = relProjection.relPointToScreen(relX1, relY2);
		PointF lowerRight = relProjection.relPointToScreen(relX2, relY2);
		
		float bitmapWidth = currentBitmap.getWidth();
		float bitmapHeight = currentBitmap.getHeight();
		
		float [] sourcePts = new float[] {
				0, 0,
				bitmapWidth, 0,
				bitmapWidth, bitmapHeight,
				0, bitmapHeight
		};
		float [] destPts = new float[] {
				upperLeft.x, upperLeft.y,
				upperRight.x, upperRight.y,
				lowerRight.x, lowerRight.y,
				lowerLeft.x, lowerLeft.y
		};
		
		// Mapping four source corners onto four screen points lets one matrix cover pan, zoom and
		// rotation of the bitmap.
		Matrix matrix = new Matrix();
		matrix.setPolyToPoly(sourcePts, 0,
				destPts, 0,
				4);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(currentBitmap, matrix, paint);
	}
	
}
