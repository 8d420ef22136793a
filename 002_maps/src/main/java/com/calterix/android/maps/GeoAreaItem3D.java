/*
 * Plain holder that pairs a GeoAreaItem with its colour, source points, top path, side paths and a
 * sort index, all public and filled in by its user.
 */
package com.calterix.android.maps;

import android.graphics.Path;

class GeoAreaItem3D {
	public int sortIndex = 0;
	public GeoAreaItem geoAreaItem;
	public Map3DColor color;
	public float[] sourcePoints;
	public Path pathTop;
	public Path[] pathSides;
}
