package com.calterix.android.maps;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * The Projection of a MapView: geographic positions to screen pixels (perspective included) and back.
 */
class GeoProjection implements Projection {
	/** Length of the equator in metres, the width of the relative world box */
	private static final double EQUATOR_METERS = 2 * Math.PI * MapTileSystem.radiusEquator;

	private final MapView mapView;
	private final RelProjection relProjection;

	public GeoProjection(MapView mapView, RelProjection relProjection) {
		this.mapView = mapView;
		this.relProjection = relProjection;
	}

	public Point toPixels(GeoPoint in, Point out) {
		RelPoint relPoint = MapTileSystem.latLongToRelPoint(in.getLatitude(), in.getLongitude());
		Point result = toPixels(relPoint.x, relPoint.y);
		if (out == null)
			return result;
		out.set(result.x, result.y);
		return out;
	}

	public Point toPixels(GeoPoint in) {
		return toPixels(in, null);
	}

	public Point toPixels(double relX, double relY) {
		PointF pt = relProjection.relPointToScreen(relX, relY);
		return new Point(Math.round(pt.x), Math.round(pt.y));
	}

	/**
	 * Pixels that a distance along the equator takes at the current zoom, measured at the map centre
	 * without perspective.
	 */
	public float metersToEquatorPixels(float meters) {
		RelPoint centre = relProjection.screenToRelPoint(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		PointF p1 = relProjection.relPointToScreenWithoutPerspective(centre);
		PointF p2 = relProjection.relPointToScreenWithoutPerspective(centre.x + meters / EQUATOR_METERS, centre.y);
		return (float) GeoMath.distance(p1, p2);
	}

	/**
	 * The position under a pixel, on the level the map shows.
	 */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint pos = MapTileSystem.relPointToLatLong(relProjection.screenToRelPoint(x, y));
		return new GeoPoint(pos.getLatitude(), pos.getLongitude(), mapView.getLevel());
	}
}
