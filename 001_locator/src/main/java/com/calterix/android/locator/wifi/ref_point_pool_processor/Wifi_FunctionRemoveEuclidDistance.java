package com.calterix.android.locator.wifi.ref_point_pool_processor;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.wifi.Wifi_Position;
import com.calterix.android.locator.wifi.Wifi_PositionProvider;
import com.calterix.android.locator.wifi.Wifi_RefPoint;

import java.util.ArrayList;
import java.util.Date;

/**
 * removes all reference whose distance to the last position is too large<br>
 * if no points are left, the allowed distance grows with the time passed since
 * points were last found; it is reset as soon as points are found again
 * 
 */
class Wifi_FunctionRemoveEuclidDistance extends Wifi_RefPointPoolFunction{

	/**
	 * Base allowed distance, in the same units as the reference point and position coordinates.
	 */
	private float indoorTolerance = 60.0f;
	/**
	 * Field initializers run in order, so this starts at the base value of 60.
	 */
	private float dynamicIndoorTolerance = indoorTolerance;
	private int resetTimeout = 20;
	/**
	 * Zero means no call has run yet, either at start or after restart(); the first call with a
	 * previous position sets it even when it keeps no point.
	 */
	private long timestampCutAllInSec = 0;
	int removeAllCounter = 0;
	
	/**
	 * The widened distance is recomputed from the base each time, not compounded; e.g. base 60,
	 * timeout 20, 10 s without points gives 60 * (1 + 10 * 0.5) = 360.
	 */
	private void corrTolerance(long timeSpanInSec) {
		float f = timeSpanInSec;
		dynamicIndoorTolerance = indoorTolerance * (1 + 10 * (f / resetTimeout));
	}
	
	/**
	 * sets the euclidean distance to allow
	 * @param dist
	 */
	public void setIndoorTolerance(float dist) {
		// The widened value is reset too, so a new base takes effect on the next call.
		indoorTolerance = dist;
		dynamicIndoorTolerance = indoorTolerance;
	}
	
	/**
	 * sets the time in sec that scales the growth of the allowed distance
	 * @param sec
	 */
	public void setResetTimeout(int sec) {
		// Only affects the growth rate; the current widened distance is kept until it is
		// recomputed.
		resetTimeout = sec;
	}
		
	public Wifi_FunctionRemoveEuclidDistance() {
		super("RemoveEuclidDistance");
	}

	@Override
	public void restart() {
		// Only the timestamp is cleared; a widened distance stays until points are kept again.
		timestampCutAllInSec = 0;
	}

	@Override
	public ArrayList<Wifi_RefPoint> apply(ArrayList<Wifi_RefPoint> pool, MacAddress[] usedAPs) {
		
		// Wall-clock time truncated to whole seconds.
		long nowInSec = new Date().getTime() / 1000;
		// Only used after the timestamp was set, see below.
		long timeSpanInSec = nowInSec - timestampCutAllInSec;
		
		
		// get last position to give us an assumption
		Wifi_Position lastPosition = Wifi_PositionProvider.getInstance().getWifiOldPosition();
		if (lastPosition == null)
		{
			// Without a previous position the same list is returned and no timing state changes.
			return pool;
		}
		
		
		ArrayList<Wifi_RefPoint> result = new ArrayList<Wifi_RefPoint>();
		// Squared distances are compared with the squared tolerance to avoid a square root; e.g.
		// 60 gives 3600.
		float distBarrier = 0;

		// take an immediate threshold
			distBarrier = dynamicIndoorTolerance * dynamicIndoorTolerance;
	
		// build result set
		for (Wifi_RefPoint refPoint: pool) {
			float dx = refPoint.x - lastPosition.getX();
			float dy = refPoint.y - lastPosition.getY();
			float dist = dx * dx + dy * dy;
			// Strictly less, so a point exactly at the tolerance is dropped.
			if (dist < distBarrier) {
				result.add(refPoint);
			};
		}
		
		
		int countAfter = result.size();
		if (countAfter > 0)
		{
			// points found - remember the time and reset the allowed distance
			timestampCutAllInSec = nowInSec;
			dynamicIndoorTolerance = indoorTolerance;
		} else if (timestampCutAllInSec == 0) {
			// no point kept since start or restart: the time without points starts now
			timestampCutAllInSec = nowInSec;
		} else {
			// The widened distance only applies from the next call on; this call still returns an
			// empty list.
			corrTolerance(timeSpanInSec);
		}
		
		return result;
	}

}
