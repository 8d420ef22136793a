package com.calterix.android.locator.math;

/**
 * A world position as MapTileSystem computes it: x and y inside the Web-Mercator world square of size 1.
 */
public class CartesianPos {

	public final double x;
	public final double y;

	public CartesianPos(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
