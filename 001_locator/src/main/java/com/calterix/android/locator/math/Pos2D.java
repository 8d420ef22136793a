package com.calterix.android.locator.math;

/**
 * A point in a location's local frame, in metres.
 */
public class Pos2D {

	private final float x;
	private final float y;

	public Pos2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public double distance(Pos2D other) {
		return Math.hypot(other.x - x, other.y - y);
	}
}
