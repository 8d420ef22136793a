/*
 * Draws points of interest from a GeoItemProvider onto the map: round terminal badges, gate boxes,
 * bitmap icons and coloured squares with labels, each shown only above a zoom level and, in most
 * cases, only on the current floor. onDraw refreshes the pixel sizes and asks the provider to load
 * the visible box. It then either replays the stored layout in cachedItems, when the view is
 * unchanged or the map is animating, or lays out every kind again, reserving rectangles in the
 * shared occupiedAreas so that nothing overlaps. OnLoaded clears the cache so the next redraw lays
 * out afresh. drawnPOIs collects what was drawn so a tap can pick the nearest item, and in 3D
 * onDrawGround sets height3D before onDrawTop lifts the canvas by it and calls onDraw.
 */
package com.calterix.android.maps;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Besides drawing, it takes load callbacks from the provider (OnLoaded, OnCancel, OnError) and the
 * 3D draw hooks, of which only onDrawGround and onDrawTop do work.
 */
class POIOverlay extends Overlay implements IGeoItemProviderCallback, IOverlay3D, IOccupiedAreas  {
	@Override
	public String getLayerName() {
		return "POIOverlay";
	}
	
	@Override
	public void onDetach(MapView mapView) {
		// Stops the provider that relodGeoItems starts, once the overlay is taken off the map
		// view.
		geoItemProvider.stop();
	}
	
	/**
	 * Created for the "POIS" layer with this overlay as its callback, so finished loads arrive in
	 * OnLoaded.
	 */
	private final GeoItemProvider geoItemProvider;
	private final MapView mapView;
	/**
	 * Colours for the position squares: CHECKIN, SHOP, EXHIBITOR and ROOM use colorShop, while
	 * ENTRANCE and LOCATION use colorLocation.
	 */
	private final int colorShop       = Color.argb(255, 240, 115, 25 );
	private final int colorUndef      = Color.argb(255, 215, 35,  25 );
	private final int colorLocation   = Color.argb(255, 215, 35,  25 );
	private final int colorRestaurant = Color.argb(255, 121, 44,  140);
	private final int colorService    = Color.argb(255, 130, 174, 50 );
	/**
	 * Set only through setOccupiedAreas and read unchecked by the layout methods, so it has to be
	 * set before the first full layout.
	 */
	private POIOccupiedAreas occupiedAreas;
	/**
	 * Layout recorded by the last full pass, in draw order. Null means the layout must be rebuilt
	 * (see OnLoaded and useCache).
	 */
	private ArrayList<POIOverlayCachedItem> cachedItems = new ArrayList<POIOverlayCachedItem>();
	private ArrayList<POIOverlayCachedItem> lastCachedItems = new ArrayList<POIOverlayCachedItem>();
	/**
	 * Scale handed to Map3DTools when onDrawGround computes height3D.
	 */
	private float scale3D = 1.0f;
	/**
	 * View hash taken at the last full layout; useCache compares it with the current one.
	 */
	private int lastViewHash = 0;
	private float height3D;
	/**
	 * Lets the very first load request go out even if the map is already animating.
	 */
	private boolean firstTime = true;
	
	/**
	 * Items drawn in the current frame that count as tap targets; onDraw replaces this list on
	 * every call.
	 */
	private ArrayList<GeoPosItem> drawnPOIs = new ArrayList<GeoPosItem>();
	
	public POIOverlay(MapView mapView) {
		this.geoItemProvider = new GeoItemProvider(mapView, "POIS", new int[] { 1, 15 }, this);
		this.mapView = mapView;
	}
	
	/**
	 * Combines projection, 3D height and floor, so a change in any one of them makes useCache
	 * rebuild the layout.
	 */
	public int getViewHash(RelProjection projection){
		return HashTools.GetHash(new Object[] {
			projection.getProjectionHash(),
			height3D,
			mapView.getLevel()});
	}
	
	/**
	 * Screen sizes derived from dp values by toPixel, recomputed at the start of every onDraw so
	 * that they follow the current resolution.
	 */
	private float pixel1;
	private float pixel2;
	private float pixel3;
	private float pixel5;
	private float pixel7;
	private float pixel11;
	private float pixel17;
	private float pixel14;
	private float pixel20;
	private float pixel21;
	private float pixel25;
	private float pixel28;
	private float pixel30;
	private float pixel40;
	private float pixel60;

	/**
	 * Scales a dp value and divides by 1.5. For example, if transformDPToPixel(60) returns 90, the
	 * result is 60.
	 */
	protected float toPixel(float val){
		return MapResolutionTools.transformDPToPixel(val) / 1.5f;
	}
	
	/**
	 * Finds the nearest drawn item within 40 screen pixels of the tap, skipping items on other
	 * floors unless they are LOCATION items. Items at 10 and 30 pixels give the one at 10; an item
	 * at 45 pixels is ignored. When two items are equally near, the later one wins, because only a
	 * strictly greater distance is skipped.
	 */
	public boolean onSingleTapOnLocation(MotionEvent e, MapView mapView){
		GeoPosItem bestItem = null;
		double bestDist = Double.POSITIVE_INFINITY;
		Point posClick = new Point((int)e.getX(), (int)e.getY());
		
		RelProjection projection = mapView.getRelProjection();
		
		for (GeoPosItem geoItem : drawnPOIs){
			if (geoItem == null)
				continue;
			if (geoItem.getLevel() != mapView.level && !showOnAllLevel(geoItem))
				continue;
				
			PointF pos = projection.relPointToScreen(geoItem.getRelPos());
			
			double dist = GeoMath.distance(posClick, pos);
			
			if (dist > 40.0)
				continue;
			
			if (dist > bestDist)
				continue;
				
			bestDist = dist;
			bestItem = geoItem;
		}
		
		// A miss is still reported, with null, so the listener can react to a tap on empty map.
		if (bestItem == null){
			if (mapView.onPOIClickListener != null)
				mapView.onPOIClickListener.onPOIClick(null);
		
			return false;
		}
		
		String kind = bestItem.getProperty("KIND");
		
		// Tapping a location zooms the map to it at level 16, on its floor, instead of notifying
		// the listener.
		if (kind != null && kind.equalsIgnoreCase("LOCATION")){
			GeoPoint pos = MapTileSystem.relPointToLatLong(bestItem.getRelPos());
			return mapView.animateTo(new GeoPoint(pos.getLatitude(), pos.getLongitude(), bestItem.getLevel()), 16);
		}
		
		// Any other kind goes to the listener; without a listener the tap is left unconsumed.
		if (mapView.onPOIClickListener != null){
			mapView.onPOIClickListener.onPOIClick(new POIInfo(bestItem));
			return true;
		}
		
		return false;
	}
	
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		if (onSingleTapOnLocation(e, mapView))
			return true;
			
		return false;
	}
	
	/**
	 * Half-size of the rectangle that drawGeoItem reserves around a position. A LOCATION reserves
	 * pixel11 on each side, others pixel7, while drawPOIPos draws the same square for both.
	 */
	public float getPosRadius(GeoItem geoItem){
		String kind = geoItem.getProperty("KIND");
		if (kind.equalsIgnoreCase("LOCATION"))
			return pixel11;
		
		return pixel7;
	}
	
	/**
	 * LOCATION items are drawn and can be tapped on every floor; all other kinds only on their own
	 * floor.
	 */
	public boolean showOnAllLevel(GeoItem geoItem){
		String kind = geoItem.getProperty("KIND");
		if (kind.equalsIgnoreCase("LOCATION"))
			return true;

		return false;
	}
	
	private boolean isGerman(){
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
			return true;
		
		return false;
	}
	
	/**
	 * Picks the German draw text when the default locale is German and that text is non-empty,
	 * then the English draw text, then NAME.
	 */
	protected String createDisplayText(Paint paint, GeoItem geoItem){
		if (isGerman()){
			if (geoItem.getProperty("DRAWTEXT-GER").length() != 0)
				return geoItem.getProperty("DRAWTEXT-GER");
		}
		
		if (geoItem.getProperty("DRAWTEXT-ENG").length() != 0)
			return geoItem.getProperty("DRAWTEXT-ENG");
		
		String result = geoItem.getProperty("NAME");
		
		boolean changed = false;
		// Drops one character at a time until the name fits in 3 × pixel60. The "..." added
		// afterwards is not measured, so a shortened label can end up slightly wider than that
		// limit.
		while (paint.measureText(result) > pixel60 * 3){
			result = result.substring(0, result.length() - 1);
			changed = true;
		}
		
		if (changed)
			result += "...";
		
		return result;
	}
	
	/**
	 * Stores the text on the item under DRAWTEXT, so it is computed once with the first paint's
	 * text size and reused by later calls whatever their paint.
	 */
	protected String getDisplayText(Paint paint, GeoItem geoItem){
		String result = "";
		if (geoItem.hasProperty("DRAWTEXT") == false){
			result = createDisplayText(paint, geoItem);
			geoItem.addProperty("DRAWTEXT", result);
		} else {
			result = geoItem.getProperty("DRAWTEXT");
		}
		
		return result;
	}
	
	/**
	 * Fills a square of side pixel7 centred on pos, then outlines it in white with a 1-pixel
	 * stroke.
	 */
	protected void drawPOIPos(Canvas canvas, PointF pos, int color){
		float d = pixel7 / 2;
		RectF rect = new RectF(pos.x - d, pos.y - d, pos.x + d, pos.y + d);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Style.FILL);
		canvas.drawRect(rect, paint);
		paint.setColor(Color.argb(255, 255, 255, 255));
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(rect, paint);
	}
	
	/**
	 * Redraws a POI from the cache without checking occupied areas, since the cached layout
	 * already fits. It adds the POI to drawnPOIs again so it stays tappable, and draws the label
	 * only if there was room for it when the layout was made.
	 */
	protected void drawCachedGeoItem(
			Canvas canvas,
			RelProjection projection,
			POIOverlayCachedItem cachedItem)
	{
		RelPoint relPoint = ((GeoPosItem)cachedItem.geoItem).getRelPos();
		PointF pos = projection.relPointToScreen(relPoint);
		
		if (pos.x < 0 || pos.y < 0 || pos.x >= canvas.getWidth() || pos.y > canvas.getHeight())
			return;
		
		drawPOIPos(canvas, pos, cachedItem.posColor);
		drawnPOIs.add((GeoPosItem)cachedItem.geoItem);
		
		if (cachedItem.showText == false)
			return;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(pixel17);
		String drawText = getDisplayText(paint, cachedItem.geoItem);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.argb(255, 0, 0, 0));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(1, 1, 1, 0xFFFFFFFF);
		canvas.drawText(drawText, pos.x - pixel5, pos.y + pixel20, paint);
	}
	
	/**
	 * Draws an orange circle of radius pixel30 with a white label. Its own zoom check of 15
	 * narrows the 11 to 17 range used in onDraw to 15 to 17. When useOccupiedAreas is set, a
	 * circle that overlaps earlier reservations is skipped; otherwise it reserves its box. The
	 * replay passes false for both flags, so cached terminals are neither reserved nor recorded
	 * again.
	 */
	protected void drawTerminal(
			Canvas canvas,
			MapView mapView,
			RelProjection projection,
			GeoPosItem geoItem,
			boolean useOccupiedAreas,
			boolean cacheItem)
    {
		if (mapView.getZoomLevel() < 15)
			return;
		
		RelPoint relPoint = geoItem.getRelPos();
		if (geoItem.getLevel() != mapView.getLevel())
			return;
		
		PointF pos = projection.relPointToScreen(relPoint);
		if (pos.x < 0 || pos.y < 0 || pos.x >= canvas.getWidth() || pos.y > canvas.getHeight())
			return;
		
		float w = pixel30;
		float h = pixel30;
		
		RectF rect = new RectF(pos.x - w, pos.y - h, pos.x + w, pos.y + h);

		if (useOccupiedAreas){
			if (occupiedAreas.isExcluded(rect))
				return;
			occupiedAreas.exclude(rect);
		}
		
		if (cacheItem)
			cachedItems.add(new POIOverlayCachedItem(POIOverlayCachedItemKind.Terminal, geoItem));
		
		Paint paint = new Paint();
		
		paint.setStrokeWidth(pixel1);
		paint.setColor(Color.argb(255, 237, 157, 91));
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// The text size is set here because the same paint later sizes and shortens the label in
		// getDisplayText.
		paint.setStrokeWidth(pixel3);
		paint.setTextSize(pixel28);
		canvas.drawArc(rect, 0, 360, true, paint);

		paint.setStrokeWidth(pixel2);
		paint.setColor(Color.argb(255, 255, 255, 255));
		paint.setStyle(Style.STROKE);
		canvas.drawArc(rect, 0, 360, true, paint);

		// The label uses the white stroke colour still set on the paint, drawn centred with its
		// baseline pixel11 below the centre.
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setStrokeWidth(pixel2);
		paint.setTextAlign(Paint.Align.CENTER);
		String drawText = getDisplayText(paint, geoItem);
		canvas.drawText(drawText, pos.x, pos.y + pixel11, paint);	
	}
	
	/**
	 * Same pattern as drawTerminal, with a dark blue rounded box of 2×pixel25 by 2×pixel14. Its
	 * zoom check of 17 overrides the threshold of 14 used in onDraw.
	 */
	protected void drawGate(
			Canvas canvas,
			MapView mapView,
			RelProjection projection,
			GeoPosItem geoItem,
			boolean useOccupiedAreas,
			boolean cacheItem)
    {
		if (mapView.getZoomLevel() < 17)
			return;
		RelPoint relPoint = geoItem.getRelPos();
		if (geoItem.getLevel() != mapView.getLevel())
			return;

		PointF pos = projection.relPointToScreen(relPoint);
		if (pos.x < 0 || pos.y < 0 || pos.x >= canvas.getWidth() || pos.y > canvas.getHeight())
			return;
		
		float w = pixel25;
		float h = pixel14;
		
		RectF rect = new RectF(pos.x - w, pos.y - h, pos.x + w, pos.y + h);

		if (useOccupiedAreas){
			if (occupiedAreas.isExcluded(rect))
				return;
			occupiedAreas.exclude(rect);
		}
		
		if (cacheItem)
			cachedItems.add(new POIOverlayCachedItem(POIOverlayCachedItemKind.Gate, geoItem));
		
		Paint paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setColor(Color.argb(255, 39, 49, 111));
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		paint.setStrokeWidth(pixel2);
		paint.setTextSize(pixel21);
		canvas.drawRoundRect(rect, pixel5, pixel5, paint);

		paint.setStrokeWidth(pixel2);
		paint.setColor(Color.argb(255, 255, 255, 255));
		paint.setStyle(Style.STROKE);
		canvas.drawRoundRect(rect, pixel5, pixel5, paint);

		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setStrokeWidth(pixel1);
		paint.setTextAlign(Paint.Align.CENTER);
		String drawText = getDisplayText(paint, geoItem);
		canvas.drawText(drawText, pos.x, pos.y + pixel7, paint);	
	}
	
	/**
	 * Draws a bitmap icon whose half-size is pixel30 × factor, with factor = (zoom − 18) / 2
	 * clamped to 0.4–0.6. For example, zoom 18.5 gives 0.25, clamped to 0.4; zoom 19 gives 0.5;
	 * zoom 20 gives 1, clamped to 0.6. cacheItem also switches the occupied-area check, so
	 * replayed icons skip it. There is no zoom check here; onDraw applies the thresholds.
	 */
	protected void drawImage(
			Canvas canvas,
			MapView mapView,
			RelProjection projection,
			GeoPosItem geoItem,
			Bitmap image,
			boolean cacheItem,
			boolean clickable)
    {
		RelPoint relPoint = geoItem.getRelPos();
		if (geoItem.getLevel() != mapView.getLevel())
			return;

		PointF pos = projection.relPointToScreen(relPoint);
		if (pos.x < 0 || pos.y < 0 || pos.x >= canvas.getWidth() || pos.y > canvas.getHeight())
			return;

		
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		paint.setStyle(Style.STROKE);
		paint.setColor(0xFFFFFFFF);
		paint.setStrokeWidth(1);
		
		float factor = (float)((mapView.getZoomLevelD() - 18.0) / 2.0);
		if (factor < 0.4f)
			factor = 0.4f;
		if (factor > 0.6f)
			factor = 0.6f;
		
		float d = pixel30;
		RectF rect = new RectF(
			pos.x - d * factor,
			pos.y - d * factor,
			pos.x + d * factor,
			pos.y + d * factor);
		
		if (cacheItem){
			if (occupiedAreas.isExcluded(rect))
				return;
			occupiedAreas.exclude(rect);
		}
			
		// The whole bitmap is scaled into rect, then outlined in white with the same stroke paint.
		canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), rect, paint);
		canvas.drawRect(rect, paint);
		
		if (clickable)
			drawnPOIs.add(geoItem);
		
		if (cacheItem)
			cachedItems.add(new POIOverlayCachedItem(
				POIOverlayCachedItemKind.Image,
				geoItem,
				image, 
				clickable));
	}
	
	/**
	 * Lays out one POI: the position square first, then a label box that is 2×pixel60 wide and
	 * lies pixel20 to pixel30 below the point. The cached item is recorded before the label
	 * decision, and showText is set only when the label box is free, so the replay shows exactly
	 * what was laid out here.
	 */
	protected void drawGeoItem(
		Canvas canvas,
		MapView mapView,
		RelProjection projection,
		GeoPosItem geoItem,
		int posColor)
	{
		RelPoint relPoint = geoItem.getRelPos();
		if (showOnAllLevel(geoItem) == false)
			if (geoItem.getLevel() != mapView.getLevel())
				return;

		PointF pos = projection.relPointToScreen(relPoint);
		if (pos.x < 0 || pos.y < 0 || pos.x >= canvas.getWidth() || pos.y > canvas.getHeight())
			return;
		
		float d = getPosRadius(geoItem);
		
		RectF rect = new RectF(pos.x - d, pos.y - d, pos.x + d, pos.y + d);

		// A position that overlaps earlier reservations drops the whole item: it is neither
		// cached, drawn nor tappable.
		if (occupiedAreas.isExcluded(rect))
			return;

		POIOverlayCachedItem cachedItem = new POIOverlayCachedItem(
				POIOverlayCachedItemKind.POI, geoItem);
		cachedItem.showPosition = true;
		cachedItem.posColor = posColor;
		cachedItems.add(cachedItem);

		drawPOIPos(canvas, pos, cachedItem.posColor);
		drawnPOIs.add((GeoPosItem)cachedItem.geoItem);

		occupiedAreas.exclude(rect);

		// With HIDEONMAP set to TRUE, the square is still drawn and tappable and only the label is
		// left out; a missing property counts as FALSE.
		if (geoItem.getProperty("HIDEONMAP", "FALSE").equalsIgnoreCase("TRUE"))
			return;
		
		d = pixel60;
		rect = new RectF(
				pos.x - d,
				pos.y + pixel20,
				pos.x + d,
				pos.y + pixel30);

		if (occupiedAreas.isExcluded(rect))
			return;

		cachedItem.showText = true;

		occupiedAreas.exclude(rect);

		Paint paint = new Paint();
		paint.setStrokeWidth(pixel1);
		paint.setColor(posColor);
		paint.setStyle(Style.FILL);
		paint.setTextSize(pixel17);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		String drawText = getDisplayText(paint, geoItem);

		paint.setStyle(Style.FILL);
		paint.setColor(Color.argb(255, 0, 0, 0));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(1, 1, 1, 0xFFFFFFFF);
		// Same offset as in drawCachedGeoItem, so labels don't shift when the layout is replayed.
		canvas.drawText(drawText, pos.x - pixel5, pos.y + pixel20, paint);
	}
	
	/**
	 * Requests items for the box between the canvas's top-left and bottom-right corners at the
	 * current zoom. While the map animates, no request is made, except on the first call. Each
	 * other draw makes a request again.
	 */
	protected void relodGeoItems(Canvas canvas){
		if (firstTime == false)
			if (mapView.isAnimating())
				return;

		firstTime = false;
		
		Projection projcetion = mapView.getProjection();
		GeoPoint upperLeft = projcetion.fromPixels(0, 0);
		GeoPoint lowerRight = projcetion.fromPixels(canvas.getWidth(), canvas.getHeight());
		
		geoItemProvider.start(
				mapView.getZoomLevel(),
				upperLeft.getLatitude(),
				upperLeft.getLongitude(),
				lowerRight.getLatitude(),
				lowerRight.getLongitude());
	}

	/**
	 * Only drops the cache; the items are read later through geoItemProvider.getGeoItems when the
	 * redraw lays out afresh.
	 */
	public void OnLoaded(ArrayList<GeoItem> items) {
		cachedItems = null;
		mapView.redraw();
	}

	public void OnCancel() {
	}

	public void OnError() {
	}

	/**
	 * While animating, the cached layout is replayed even if the view has changed, so no layout is
	 * done frame by frame. Once the map is still, a changed view hash forces a rebuild.
	 */
	protected boolean useCache(RelProjection projection) {
		if (cachedItems == null)
			return false;
		
		if (mapView.isAnimating())
			return true;
		
		if (getViewHash(projection) != lastViewHash)
			return false;

		return true;
	}
	
	/**
	 * Groups position items by their exact KIND string. Items without KIND, and items that are not
	 * GeoPosItem, are dropped. The keys are case-sensitive, so only the upper-case kinds looked up
	 * in onDraw are drawn.
	 */
	protected TreeMap<String, ArrayList<GeoPosItem>> getGeoItemsByKind(){
		ArrayList<GeoItem> geoItems = geoItemProvider.getGeoItems();
		TreeMap<String, ArrayList<GeoPosItem>> geoItemsByKind = new TreeMap<String, ArrayList<GeoPosItem>>();
		
		for (GeoItem geoItem : geoItems){
			if (geoItem instanceof GeoPosItem == false)
				continue;
			if (geoItem.hasProperty("KIND") == false)
				continue;
			
			String kind = geoItem.getProperty("KIND");
			
			if (geoItemsByKind.containsKey(kind) == false){
				geoItemsByKind.put(kind, new ArrayList<GeoPosItem>());
			}
			
			geoItemsByKind.get(kind).add((GeoPosItem)geoItem);
		}
		
		return geoItemsByKind;
	}
	
	@Override
	public void onDraw(Canvas canvas, MapView mapView, boolean shadow) {
		// Reset before the displayPOIs check, so with POIs hidden a tap finds nothing.
		drawnPOIs = new ArrayList<GeoPosItem>();

		if (mapView.displayPOIs == false)
			return;
		
		pixel1 = toPixel(1);
		pixel2 = toPixel(2);
		pixel3 = toPixel(3);
		pixel5 = toPixel(5);
		pixel7 = toPixel(7);
		pixel11 = toPixel(11);
		pixel17 = toPixel(17);
		pixel14 = toPixel(14);
		pixel20 = toPixel(20);
		pixel21 = toPixel(21);
		pixel25 = toPixel(25);
		pixel28 = toPixel(28);
		pixel30 = toPixel(30);
		pixel40 = toPixel(40);
		pixel60 = toPixel(60);
		
		// The load request goes out even when the icons are not yet available.
		relodGeoItems(canvas);
		
		// The icons come from ResourceBitmaps: no layout is drawn or cached before they are there.
		if (!ResourceBitmaps.getInstance(mapView).isLoaded())
			return;
		
		int zoomLevel = mapView.getZoomLevel();
		RelProjection projection = mapView.getRelProjection();

		// The incoming shadow value is ignored; the parameter is reused to hold the cache
		// decision.
		shadow = useCache(projection);
		if (shadow == true){
			// Replays in recorded order, with occupied-area checks and recording turned off, so
			// the cached list is not changed.
			for (POIOverlayCachedItem cachedItem : cachedItems){
				if (cachedItem.kind == POIOverlayCachedItemKind.POI)
					drawCachedGeoItem(canvas, projection, cachedItem);
				else if (cachedItem.kind == POIOverlayCachedItemKind.Terminal)
					drawTerminal(canvas, mapView, projection, (GeoPosItem)cachedItem.geoItem, false, false);
				else if (cachedItem.kind == POIOverlayCachedItemKind.Gate)
					drawGate(canvas, mapView, projection, (GeoPosItem)cachedItem.geoItem, false, false);					
				else if (cachedItem.kind == POIOverlayCachedItemKind.Image)
					drawImage(
							canvas,
							mapView,
							projection,
							(GeoPosItem)cachedItem.geoItem,
							cachedItem.image, false, cachedItem.clickable);
			}
			
			lastCachedItems = cachedItems;
			
			return;
		}
		
		// The hash is stored before the rebuild, so the next frame with the same view replays this
		// layout.
		lastViewHash = getViewHash(projection);
		
		cachedItems = new ArrayList<POIOverlayCachedItem>();
		
		TreeMap<String, ArrayList<GeoPosItem>> geoItemsByKind = getGeoItemsByKind();
		
		// The order of the blocks below sets priority: earlier kinds reserve space first, so
		// terminals win over gates, gates over icons, and icons over labelled squares. ROOM comes
		// last.
		if (zoomLevel >= 11 && zoomLevel <= 17) {
			if (geoItemsByKind.containsKey("TERMINAL")){
				for (GeoPosItem geoItem : geoItemsByKind.get("TERMINAL"))
					drawTerminal(canvas, mapView, projection, geoItem, true, true);
			}
		}

		if (zoomLevel >= 14) {
			if (geoItemsByKind.containsKey("GATE")){
				for (GeoPosItem geoItem : geoItemsByKind.get("GATE"))
					drawGate(canvas, mapView, projection, geoItem, true, true);
			}
		}

		if (zoomLevel >= 16) {
			if (geoItemsByKind.containsKey("PARKING")){
				Bitmap bitmapParking = ResourceBitmaps.getInstance(mapView).getBitmapParking();
				for (GeoPosItem geoItem : geoItemsByKind.get("PARKING"))
					drawImage(canvas, mapView, projection, geoItem, bitmapParking, true, true);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("TOILET")){
				Bitmap bitmapToilet = ResourceBitmaps.getInstance(mapView).getBitmapToilet();
				for (GeoPosItem geoItem : geoItemsByKind.get("TOILET"))
					drawImage(canvas, mapView, projection, geoItem, bitmapToilet, true, true);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("SECURITYCHECK")){
				Bitmap bitmapSecurityCheck = ResourceBitmaps.getInstance(mapView).getBitmapSecurityCheck();
				for (GeoPosItem geoItem : geoItemsByKind.get("SECURITYCHECK"))
					drawImage(canvas, mapView, projection, geoItem, bitmapSecurityCheck, true, false);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("PASSCONTROL")){
				Bitmap bitmapPassControl = ResourceBitmaps.getInstance(mapView).getBitmapPassControl();
				for (GeoPosItem geoItem : geoItemsByKind.get("PASSCONTROL"))
					drawImage(canvas, mapView, projection, geoItem, bitmapPassControl, true, false);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("CUSTOM")){
				Bitmap bitmapCustom = ResourceBitmaps.getInstance(mapView).getBitmapCustom();
				for (GeoPosItem geoItem : geoItemsByKind.get("CUSTOM"))
					drawImage(canvas, mapView, projection, geoItem, bitmapCustom, true, false);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("ESCALATOR")){
				Bitmap bitmapEscalator = ResourceBitmaps.getInstance(mapView).getBitmapEscalator();
				for (GeoPosItem geoItem : geoItemsByKind.get("ESCALATOR"))
					drawImage(canvas, mapView, projection, geoItem, bitmapEscalator, true, false);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("STAIRS")){
				Bitmap bitmapStairs = ResourceBitmaps.getInstance(mapView).getBitmapStairs();
				for (GeoPosItem geoItem : geoItemsByKind.get("STAIRS"))
					drawImage(canvas, mapView, projection, geoItem, bitmapStairs, true, false);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("LIFT")){
				Bitmap bitmapLift = ResourceBitmaps.getInstance(mapView).getBitmapLift();
				for (GeoPosItem geoItem : geoItemsByKind.get("LIFT"))
					drawImage(canvas, mapView, projection, geoItem, bitmapLift, true, false);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("CHECKIN")){
				for (GeoPosItem geoItem : geoItemsByKind.get("CHECKIN"))
					drawGeoItem(canvas, mapView, projection, geoItem, colorShop);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("SHOP")){
				for (GeoPosItem geoItem : geoItemsByKind.get("SHOP"))
					drawGeoItem(canvas, mapView, projection, geoItem, colorShop);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("EXHIBITOR")){
				for (GeoPosItem geoItem : geoItemsByKind.get("EXHIBITOR"))
					drawGeoItem(canvas, mapView, projection, geoItem, colorShop);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("ENTRANCE")){
				for (GeoPosItem geoItem : geoItemsByKind.get("ENTRANCE"))
					drawGeoItem(canvas, mapView, projection, geoItem, colorLocation);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("RESTAURANT")){
				for (GeoPosItem geoItem : geoItemsByKind.get("RESTAURANT"))
					drawGeoItem(canvas, mapView, projection, geoItem, colorRestaurant);
			}
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("SERVICE")){
				for (GeoPosItem geoItem : geoItemsByKind.get("SERVICE"))
					drawGeoItem(canvas, mapView, projection, geoItem, colorService);
			}
		}

		// LOCATION has no zoom threshold and is laid out at every zoom.
		if (geoItemsByKind.containsKey("LOCATION")){
			for (GeoPosItem geoItem : geoItemsByKind.get("LOCATION"))
				drawGeoItem(canvas, mapView, projection, geoItem, colorLocation);
		}

		if (zoomLevel >= 18) {
			if (geoItemsByKind.containsKey("ROOM")){
				for (GeoPosItem geoItem : geoItemsByKind.get("ROOM"))
					drawGeoItem(canvas, mapView, projection, geoItem, colorShop);
			}
		}

		
	}

	@Override
	public void onDrawFinished(Canvas c, MapView mapView, boolean shadow) {
		
	}

	/**
	 * Runs before onDrawTop in the 3D pass and sets height3D for that frame. Because height3D is
	 * part of the view hash, a new height forces a new layout.
	 */
	@Override
	public void onDrawGround(Canvas canvas, MapView mapView, boolean shadow) {
		if (mapView.displayPOIs == false)
			return;
		
		height3D = Map3DTools.getHeight3D(mapView, scale3D);
	}
	
	@Override
	public void onDrawWalls(Canvas canvas, MapView mapView, boolean shadow) {
	}
	
	@Override
	@SuppressLint("WrongCall") 
	public void onDrawTop(Canvas canvas, MapView mapView, boolean shadow) {
		if (mapView.displayPOIs == false)
			return;
		
		canvas.save();
		canvas.translate(0, -height3D);
		onDraw(canvas, mapView, shadow);
		canvas.restore();
	}
	
	public void setScale3D(float scale3D) {
		this.scale3D = scale3D;
	}

	/**
	 * The same object is shared with whoever passed it in, so rectangles reserved here also block
	 * their drawing, and theirs block these.
	 */
	public void setOccupiedAreas(POIOccupiedAreas occupiedAreas2D) {
		this.occupiedAreas = occupiedAreas2D;
	}
	
	@Override
	public boolean isTopMost(){
		return false;
	}
}
