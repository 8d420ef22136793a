package com.calterix.android.maps;

import android.graphics.Point;

/**
 * Converts between geographic positions and pixels of the map display.
 */
public interface Projection {
	/**
	 * Converts a GeoPoint on the map surface to the equivalent position on the
	 * device's display.
	 * 
	 * @param in
	 *            GeoPoint we wish to convert
	 * @param out
	 *            Point in which to place result
	 * @return X/Y Point relative to top left corner of map
	 */
	Point toPixels(GeoPoint in, Point out);

	/**
	 * Converts a GeoPoint on the map surface to the equivalent position on the
	 * device's display.
	 * 
	 * @param in
	 *            GeoPoint we wish to convert
	 * @return X/Y Point relative to top left corner of map
	 */
	Point toPixels(GeoPoint in);

	/**
	 * Takes relative x/y world coordinates (see RelPoint) instead of a GeoPoint.
	 */
	public Point toPixels(double relX, double relY);

	/**
	 * Converts distance in meters to an equivalent radius in pixels on the
	 * screen.
	 * 
	 * @param meters
	 *            precision we wish to convert
	 * @return equivalent pixels
	 */
	float metersToEquatorPixels(float meters);

	/**
	 * Reverse direction of toPixels: a display pixel to a GeoPoint.
	 */
	GeoPoint fromPixels(int x, int y);
}
