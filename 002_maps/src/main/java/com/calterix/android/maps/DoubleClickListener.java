/*
 * Handles the tap callbacks of a GestureDetector for the map. A double tap zooms in around the
 * tapped point. A confirmed single tap is offered to the map's overlays from last to first until
 * one of them consumes it.
 */
package com.calterix.android.maps;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.List;

class DoubleClickListener implements GestureDetector.OnDoubleTapListener {
    final MapView mapView;

    public DoubleClickListener(final MapView mapView) {
        this.mapView = mapView;
    }

    public boolean onDoubleTap(final MotionEvent e) {
    	mapView.zoomInFixing((int) e.getX(), (int) e.getY());
        return true;
    }

    public boolean onDoubleTapEvent(final MotionEvent e) {
        // Returning false leaves the events inside a double tap unhandled here.
        return false;
    }

    public boolean onSingleTapConfirmed(final MotionEvent e) {
        // handle each overlay
    	List<Overlay> overlays = mapView.getOverlays();
        // The loop walks backwards, so the last overlay in the list is asked first, and the first
        // one that returns true ends the loop.
        for (int ind = overlays.size() - 1; ind >= 0; ind--) {
            if (overlays.get(ind).onSingleTapConfirmed(e, mapView))
                return true;
        }
        return false;
    }

}
