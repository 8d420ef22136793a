/*
 * Decides whether the map view should draw from its cache instead of rendering afresh, and
 * schedules a later redraw once caching is no longer needed. mustUseCache says yes while any map
 * animation is unfinished, while the view hash equals the stored one, or until the deadline set by
 * cacheForTimeInterval passes. Each yes arms a one-shot 200 ms UI-thread timer. When the timer
 * fires, onTick asks again, and on a no it redraws a view that was last drawn from cache.
 */
package com.calterix.android.maps;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

class OverlayCachingProvider {

	private final MapView mapView;

	private long cacheTillTime = 0;

	private int lastViewHash = 0;

	private float height3D;

	public float getHeight3D() {
		return height3D;
	}

	public void setHeight3D(float height3d) {
		height3D = height3d;
	}

	public OverlayCachingProvider(MapView mapView) {
		super();
		this.mapView = mapView;
	}

	/**
	 * The deadline only ever moves later: if it is now+500 ms and this is called with 200, the
	 * computed now+200 is smaller and the old deadline stays.
	 */
	public void cacheForTimeInterval(long cacheInMillis) {
		long newCacheTime = System.currentTimeMillis() + cacheInMillis;

		if (newCacheTime > this.cacheTillTime) {
			this.cacheTillTime = newCacheTime;
		}
	}

	private Handler handler = null;

	/**
	 * A non-null handler means a tick is already pending, so repeated calls inside one window do
	 * not stack timers. The view's context must be an Activity or the cast throws. The no-argument
	 * Handler binds to the looper of the thread that creates it, which is why it is built inside
	 * runOnUiThread.
	 */
	protected void setTimer() {
		if (this.handler != null) {
			return;
		}

		Activity activity = (Activity) mapView.getContext();

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				handler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						onTick();
					};
				};

				handler.sendMessageDelayed(new Message(), 200);
			}
		});

	}

	protected boolean isAnimating(MapView mapView) {
		for (IMapAnimation animation : mapView.mapAnimations) {
			if (!animation.isDone()) {
				return true;
			}
		}

		return false;
	}

	private int getViewHash(RelProjection projection) {
		return HashTools.GetHash(new Object[] { projection.getProjectionHash(), height3D, mapView.getLevel() });
	}

	public boolean mustUseCache() {
		if (isAnimating(mapView)) {
			setTimer();
			return true;
		}

		if (this.lastViewHash == getViewHash(this.mapView.getRelProjection())) {
			setTimer();
			return true;
		}

		if (System.currentTimeMillis() < this.cacheTillTime) {
			setTimer();
			return true;
		}

		return false;
	}

	/**
	 * Clearing handler first lets mustUseCache re-arm the timer; otherwise setTimer would return
	 * early and polling would stop after one tick.
	 */
	private void onTick() {
		handler = null;
		if (mustUseCache()) {
			return;
		}

		if (mapView.drawnWithCache == true) {
			mapView.redraw();

		}

	}

}
