package com.calterix.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Overlay which holds and loads the tile images
 *
 */
class ImageTilesOverlay implements IImageTilesOverlay {
	/**
	 * The overlay of the MapView that was attached last.
	 */
	private static ImageTilesOverlay instance;

	private final MapView mapView;
	
	public void setOfflineMaps(OfflineMaps offlineMaps)
	{
		tilesCache.setOfflineMaps(offlineMaps);
	}
	
	/**
	 * Tiles cache object
	 */
	private final ImageTilesCache tilesCache;
	
	/**
	 * Creates a new ImageTilesOverlay
	 * @param mapView MapView 
	 */
	private ImageTilesOverlay(MapView mapView){
		this.mapView = mapView;
		tilesCache = new ImageTilesCache(mapView);
	}
	
	protected boolean isVisible(Canvas canvas,RectF rect) {
		// intersect changes only this local rectangle. It is true when the two overlap.
		RectF canvasRect = new RectF(0,0,canvas.getWidth(),canvas.getHeight());
		return canvasRect.intersect(rect);
	}
	
	/**
	 * Gets a instance of the overlay
	 * @param mapView The owning map view
	 * @return
	 */
	public static ImageTilesOverlay getInstance(MapView mapView) {
		// A new MapView (e.g. of a re-created Activity) gets its own tiles cache, which asks with its
		// apikey and server overlays and redraws it.
		if(instance==null || instance.mapView!=mapView)
			instance=new ImageTilesOverlay(mapView);
		return instance;
	}
	
	/**
	 * pts must contain at least one point.
	 */
	public RectF getSurroundingRect(PointF[] pts) {
		float minX=pts[0].x;
		float maxX=pts[0].x;
		float minY=pts[0].y;
		float maxY=pts[0].y;
		for(int ind=1;ind<pts.length;ind++) {
			minX=Math.min(minX,pts[ind].x);
			maxX=Math.max(maxX,pts[ind].x);
			minY=Math.min(minY,pts[ind].y);
			maxY=Math.max(maxY,pts[ind].y);
		}
		return new RectF(minX,minY,maxX,maxY);
	}
	
	public ArrayList<ImageTilesOverlayDrawInfo> createTiles(Canvas canvas,MapView mapView,
			double scale,int levelOfDetails,RelProjection relProjection,boolean onlyUseCachedImages) {
		ArrayList<ImageTilesOverlayDrawInfo> result=new ArrayList<ImageTilesOverlayDrawInfo>();
		
		//Die Gesamtzahl der Kacheln (x,y) auf der Welt
		double mapSize=Math.pow(2,levelOfDetails-1);

		//Ermittle den aktuellen Mittelpunkt
		RelPoint centreAsRelPoint = relProjection.screenToRelPoint(mapView.getWidth()/2,mapView.getHeight()/2);
		int centreTileX = (int)(mapSize*centreAsRelPoint.x);
		int centreTileY = (int)(mapSize*centreAsRelPoint.y);

		//Zentrum + 5 Reihen um das Zentrum
		int numTiles=5;
		//Erstelle .. sortiere Kacheln
		ArrayList<PointF> tilePoints = new ArrayList<PointF>();
		// 11x11 = 121 candidate tiles around the centre, sorted nearest first, so with the 16-key
		// queue limit the central tiles are requested first.
		for (int tileX=centreTileX-numTiles; tileX<=centreTileX+numTiles; tileX++) {
			for (int tileY=centreTileY-numTiles; tileY<=centreTileY+numTiles; tileY++) {
				tilePoints.add(new PointF(tileX,tileY));
			}
		}
		Collections.sort(tilePoints, new PointFDistComparator(new PointF(centreTileX,centreTileY)));		

		//Zeichne die Kacheln in gleichmassiger Verteilung um die Mitte des Bildschirms
		for (PointF tilePoint : tilePoints) {
			int tileX=(int)tilePoint.x;
			int tileY=(int)tilePoint.y;
			//Kachel verwendbar?
			if (tileX<0 || tileY<0) continue;
			if (tileX>=mapSize || tileY>=mapSize) continue; 

			//Berechne die relativen Koordinaten der Kachel
			double tileLeft = tileX/mapSize;
			double tileTop = tileY/mapSize;
			//Explixite Kante fuer TileY und TileX hinzufuegen,
			//da double Ungenauigkeiten die Kartenelmente sonst sinnlos abschneiden wuerde!!!! 
			double tileRight = (tileX+1+(1.0/256.0))/mapSize;
			double tileBottom = (tileY+1+(1.0/256.0))/mapSize;

			//Berechne die Koordinaten der Bildmitte in relativen Koordinaten
			double tileCentreX = (tileX+0.5)/mapSize;
			double tileCentreY = (tileY+0.5)/mapSize;

			//Rechne die relativen Koordinaten in Bildschirmkoordinaten um
			PointF upperLeft = relProjection.relPointToScreen(tileLeft, tileTop);
			PointF upperRight = relProjection.relPointToScreen(tileRight, tileTop);
			PointF lowerLeft = relProjection.relPointToScreen(tileLeft,tileBottom);
			PointF lowerRight = relProjection.relPointToScreen(tileRight,tileBottom);
			PointF centre = relProjection.relPointToScreen(tileCentreX, tileCentreY);

			//Beruecksichtige alle Eckpunkte, da der Bildschirm gedreht sein kann
			PointF[] pts = {
					upperLeft, upperRight,lowerLeft,lowerRight
			};

			//Berechne das umgebende Rechteck
			RectF rect = getSurroundingRect(pts);		

			//Schneidet die Kachel den Bildschirm
			if (!isVisible(canvas, rect)) continue;

			//Ueberdeckt die Kachel die gesamte Fleache, zeichne nicht
			if (GeoMath.isConvex(pts)) continue;
			// Tiles smaller than 20 pixels on screen are neither drawn nor loaded.
			if (rect.width() < 20 || rect.height() < 20) continue;

			//Lese die Bitmap nur bei nicht Vollbild ab
			ImageTilesBitmapInfo bitmapInfo = tilesCache.getTile(levelOfDetails,tileX,tileY,mapView.getLevel(),0);
			ImageTilesOverlayDrawInfo resultItem = new ImageTilesOverlayDrawInfo();
			resultItem.upperLeft=upperLeft;
			resultItem.upperRight=upperRight;
			resultItem.lowerLeft=lowerLeft;
			resultItem.lowerRight=lowerRight;
			resultItem.centre=centre;
			resultItem.bitmapInfo=bitmapInfo;
			resultItem.levelOfDetails=levelOfDetails;
			result.add(resultItem);
		}
		return result;
	}
	
	public void draw(Canvas canvas, MapView mapView, double scale,RelProjection relProjection) {
		// The loader thread may have ended on an empty queue.
		tilesCache.startThreads();
		//Levelofdetails 8 ist die aktuelle Zoomstufe, Level+1 die doppelte Vergroesserung 8+1=9
		int levelOfDetails = mapView.getZoomLevel();
		boolean debug=false;

		canvas.save();

		// Must match the three levels built below, or the coarser fallback tiles would never load.
		tilesCache.setValidLevelOfdetails(new int[] {levelOfDetails,levelOfDetails-1,levelOfDetails-2});

		int depth=3;
		ArrayList<ImageTilesOverlayDrawInfo> tiles = new ArrayList<ImageTilesOverlayDrawInfo>();
		// Coarsest level first, so finer tiles later in the list are drawn over them.
		for(int ind=depth-1;ind>=0;ind--) {
			tiles.addAll(createTiles(canvas,mapView,scale,levelOfDetails-ind,relProjection,ind!=0));
		}

		// Centres of current-level tiles that have no image yet.
		ArrayList<PointF> centrePoints = new ArrayList<PointF>();
		for(ImageTilesOverlayDrawInfo tile:tiles) {
			if(tile.levelOfDetails==levelOfDetails) {
				tile.mustDraw=(tile.bitmapInfo!=null && tile.bitmapInfo.bitmap!=null);
				if(!tile.mustDraw)
					centrePoints.add(tile.centre);
			}
		}
		// The level one step coarser is checked first. A hole it covers is removed from the list,
		// so a level two steps coarser is drawn only for holes still left.
		for(int ind=1;ind<depth;ind++) {
			for(ImageTilesOverlayDrawInfo tile:tiles) {
				if(tile.bitmapInfo==null || tile.bitmapInfo.bitmap==null || tile.levelOfDetails!=levelOfDetails-ind) {
					continue;
				}
				tile.mustDraw=false;
				PointF[] polygon = new PointF[] {
					tile.upperLeft,tile.upperRight,tile.lowerRight,tile.lowerLeft	
				};
				ArrayList<PointF> pts=new ArrayList<PointF>();
				for(PointF centrePoint:centrePoints){
					if(GeoMath.isInsidePolygon(centrePoint, polygon)>0) {
						tile.mustDraw=true;
						pts.add(centrePoint);
					}
				}
				for(PointF pt:pts) {
					centrePoints.remove(pt);
				}
			}
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		int counter=0;

		for(ImageTilesOverlayDrawInfo tile:tiles) {
			if(!tile.mustDraw)
				continue;
			try
			{
				float bitmapWidth=tile.bitmapInfo.bitmap.getWidth();
				float bitmapHeight=tile.bitmapInfo.bitmap.getHeight();

				float[] sourcePts = new float[] { 
						0, 0, bitmapWidth, 0, bitmapWidth,bitmapHeight, 0, bitmapHeight };
				float[] destPts = new float[] { 
						tile.upperLeft.x, tile.upperLeft.y,
						tile.upperRight.x,tile.upperRight.y, 
						tile.lowerRight.x,tile.lowerRight.y, 
						tile.lowerLeft.x,tile.lowerLeft.y};

				Matrix m = new Matrix();
				// Maps the whole bitmap onto the screen quadrilateral, which may be rotated.
				m.setPolyToPoly(sourcePts, 0, destPts, 0, 4);
				// reset on another thread may have recycled the bitmap after it was handed out. The
				// cache recycles under lockMaps, so the check and the draw hold it too.
				synchronized(tilesCache.lockMaps) {
					if(tile.bitmapInfo.bitmap.isRecycled()) {
						Log.w("ImageTilesOverlay","Bitmap already recycled, not drawing!");
					}
					else {
						canvas.drawBitmap(tile.bitmapInfo.bitmap,m,paint);
					}
				}
			}
			catch (Exception err) { }

			if(debug && tile.levelOfDetails==levelOfDetails) {
				// Fuer die Fehlersuche: Rand der Kacheln zeichnen

				Path path = new Path();
				path.moveTo(tile.upperLeft.x,tile.upperLeft.y);
				path.lineTo(tile.upperRight.x, tile.upperRight.y);
				path.lineTo(tile.lowerRight.x, tile.lowerRight.y);
				path.lineTo(tile.lowerLeft.x, tile.lowerLeft.y);
				path.close();

				if(path.isEmpty())
					Log.d("ERROR","ERROR");

				paint = new Paint();
				paint.setStrokeWidth(2);
				paint.setColor(Color.GREEN);
				paint.setStyle(Paint.Style.STROKE);
				paint.setTextSize(30);
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);

				canvas.drawLine(tile.upperLeft.x,tile.upperLeft.y,tile.upperRight.x,tile.upperRight.y,paint);
				canvas.drawLine(tile.upperRight.x,tile.upperRight.y,tile.lowerRight.x,tile.lowerRight.y,paint);
				canvas.drawLine(tile.lowerRight.x,tile.lowerRight.y,tile.lowerLeft.x,tile.lowerLeft.y,paint);
				canvas.drawLine(tile.lowerLeft.x,tile.lowerLeft.y,tile.upperLeft.x,tile.upperLeft.y,paint);

				paint = new Paint();
				paint.setStrokeWidth(1);
				paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.STROKE);
				paint.setTextSize(30);
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);

				canvas.drawPath(path,paint);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

			}
			counter++;
		}
		canvas.restore();

		// While any tile still has no cache entry, another frame is requested to pick it up once
		// loaded. This is skipped during animation. Entries holding a null bitmap do not trigger
		// it.
		if(!mapView.isAnimating()) {
			for(ImageTilesOverlayDrawInfo tile:tiles) {
				if(tile.bitmapInfo==null) {
					mapView.redraw();
					break;
				}
			}
		}
	}

	@Override
	public void onDetach(MapView mapView) {
		tilesCache.shutdownThreads();
	}
}
