package com.calterix.android.maps;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * Orders points by their distance to a reference point, nearest first.
 */
class PointFDistComparator implements Comparator<PointF> {
	private final PointF ref;

	public PointFDistComparator(PointF ref) {
		this.ref = ref;
	}

	public int compare(PointF p1, PointF p2) {
		return Double.compare(GeoMath.distance(p1, ref), GeoMath.distance(p2, ref));
	}
}
