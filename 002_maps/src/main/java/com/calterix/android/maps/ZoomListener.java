/*
 * Holds the MapView it was built with and receives zoom and visibility callbacks from a
 * ZoomButtonsController; neither callback takes any action in this class.
 */
package com.calterix.android.maps;

import android.widget.ZoomButtonsController;

/**
 * listener for zooming-changes
 */
class ZoomListener implements ZoomButtonsController.OnZoomListener {

	final MapView mapView;

	public ZoomListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void onZoom(boolean zoomIn) {
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

}
