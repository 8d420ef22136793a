/*
 * Keeps a flag that is true from an animation's start callback until its end callback, so callers
 * can ask isAnimating() whether a zoom animation is still running on the map view.
 */
package com.calterix.android.maps;

import android.view.animation.Animation;

/**
 * animation-listener to enable that maps are zooming correctly
 */
class ZoomAnimationListener implements Animation.AnimationListener {

	protected final MapView mapView;
	private float targetZoomFactor = 1.0f;
	private boolean animating;

	public ZoomAnimationListener(MapView mapView) {
		this.mapView = mapView;
	}

	public void setTargetZoomFactor(float val) {
		targetZoomFactor = val;
	}

	/**
	 * The flag starts false and is changed only by the start and end callbacks below.
	 */
	public boolean isAnimating() {
		return animating;
	}

	public void onAnimationEnd(Animation aAnimation) {
		animating = false;
		mapView.post(new Runnable() {

        @Override
        public void run() {
		}});

	}

	public void onAnimationRepeat(Animation aAnimation) {
		// nothing to do here...
	}

	public void onAnimationStart(Animation aAnimation) {
		animating = true;
	}

}
