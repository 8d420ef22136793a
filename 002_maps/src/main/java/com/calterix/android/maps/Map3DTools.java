package com.calterix.android.maps;

/**
 * The height of the 3D extrusion, the same for all overlays of a frame.
 */
class Map3DTools {
	/** Height of the 3D walls in metres */
	private static final float HEIGHT_3D_METERS = 4;

	/**
	 * The wall height in screen pixels at the current zoom and latitude, times the 0..1 fade
	 * factor scale3D. Below 1 no 3D is drawn; about 20 px at zoom 19 in mid latitudes.
	 */
	public static float getHeight3D(MapView mapView, float scale3D) {
		float pixels = mapView.getProjection().metersToEquatorPixels(HEIGHT_3D_METERS);
		// Mercator stretches a metre by 1 / cos(latitude) against the equator.
		return scale3D * pixels / (float) Math.cos(Math.toRadians(mapView.getMapCenter().getLatitude()));
	}
}
