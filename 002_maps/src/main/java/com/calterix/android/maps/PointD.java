package com.calterix.android.maps;

/**
 * A point in double precision.
 */
class PointD {
	public final double x;
	public final double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
