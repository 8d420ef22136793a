package com.calterix.android.maps;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Hands one-finger scrolls to the MapView. It takes the down event, so the view gets the rest of
 * the gesture.
 */
class GestureDetectorListener implements GestureDetector.OnGestureListener {
	private final MapView mapView;

	public GestureDetectorListener(MapView mapView) {
		this.mapView = mapView;
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return e1 != null && mapView.onScroll(e1, e2, distanceX, distanceY);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
