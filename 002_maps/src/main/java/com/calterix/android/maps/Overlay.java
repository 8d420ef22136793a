package com.calterix.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Base of everything drawn above the map tiles. MapView draws its overlays in list order and
 * offers touches and taps in reverse order; an overlay returns true to consume one.
 * @see MapView#getOverlays()
 */
public abstract class Overlay
{
	public abstract void onDraw(Canvas canvas, MapView mapView, boolean drawCached);

	public abstract void onDrawFinished(Canvas canvas, MapView mapView, boolean drawCached);

	public String getLayerName()
	{
		return getClass().getSimpleName();
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView)
	{
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView)
	{
		return false;
	}

	/** Called when the MapView is cleaned up, to stop what the overlay has started. */
	public void onDetach(MapView mapView)
	{
	}
}
