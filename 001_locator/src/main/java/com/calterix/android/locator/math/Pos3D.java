package com.calterix.android.locator.math;

/**
 * A point in a location's local frame: x and y in metres, z the height in metres.
 */
public class Pos3D {

	public float x;
	public float y;
	public float z;

	public float getX() { return x; }
	public float getY() { return y; }
	public float getZ() { return z; }

	public void setX(float x) { this.x = x; }
	public void setY(float y) { this.y = y; }
	public void setZ(float z) { this.z = z; }
}
