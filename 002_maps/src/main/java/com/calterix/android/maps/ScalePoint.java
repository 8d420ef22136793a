package com.calterix.android.maps;

/**
 * The pinch in progress: the factor and the screen point it zooms about.
 */
class ScalePoint {
	private final float x;
	private final float y;
	private final float scaleFactor;

	public ScalePoint(float x, float y, float scaleFactor) {
		this.x = x;
		this.y = y;
		this.scaleFactor = scaleFactor;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void applyTransformMatrix(RelProjection projection) {
		projection.postScale(scaleFactor, scaleFactor, x, y);
	}
}
