/*
 * Replaces the height of the first result with an age-weighted average of recent first-result
 * heights, rounded to a multiple of 3. apply records the incoming height with the current second
 * in a 45-slot ring through setCurrentCoordZ. getCalcedHistoryCoordZ then reads the ring back
 * against that same lastTime, so the new entry always has age 0.
 */
package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.wifi.Wifi_Position;

import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * Smooths the height of the best result over the last 45 values, weighted by age.
 * Values older than 30 seconds are ignored; the result is rounded to a multiple of 3.
 *
 */
class Wifi_FunctionFloorChangePositionPostProcessor extends Wifi_PositionPostProcessorFunction {

	private float floorHistory_Z[];
	private long floorHistory_TimeStamp[];
	private int floorChangeHistoryInd = 0;
	private final int FLOORCHANGE_HISTORY = 45;
	private long lastTime = 0;	

	private static final int MAX_HISTORY_IN_SEC = 30;
	private static final float MAX_HISTORY_IN_SEC_FLOAT = 30.0f;	

	private void reset() {
		floorHistory_Z = new float[FLOORCHANGE_HISTORY];
		floorHistory_TimeStamp = new long[FLOORCHANGE_HISTORY];

		for (int ind=0; ind<FLOORCHANGE_HISTORY; ind++) {
			floorHistory_Z[ind] = 0;
			floorHistory_TimeStamp[ind] = 0;
		}
		
	}
	
	public Wifi_FunctionFloorChangePositionPostProcessor() {
		super("FloorChangePositionPostProcessor");
		
		reset();
	}

	protected void setCurrentCoordZ(float val) {
		lastTime = ((new Date()).getTime()) / 1000;
		
		floorHistory_Z[floorChangeHistoryInd%FLOORCHANGE_HISTORY] = val;
		floorHistory_TimeStamp[floorChangeHistoryInd%FLOORCHANGE_HISTORY] = lastTime;
		floorChangeHistoryInd++;
	}
	
	protected float getCalcedHistoryCoordZ() {
		float counter = 0;
		float val = 0;
		
		for (int ind=0; ind<FLOORCHANGE_HISTORY && ind<floorChangeHistoryInd; ind++) {
			// Walks newest first: with floorChangeHistoryInd 47, ind 0 maps to slot 1 and ind 1 to
			// slot 0.
			int realInd = (floorChangeHistoryInd - ind - 1 + FLOORCHANGE_HISTORY) % FLOORCHANGE_HISTORY; 
			
			long deltat = lastTime - floorHistory_TimeStamp[realInd];
			float deltaFloat = MAX_HISTORY_IN_SEC - deltat;
			
			// Weight falls linearly from 1 at age 0 to 0 at 30 s; e.g. height 3 at age 0 and
			// height 6 at age 15 give (3 + 3) / 1.5 = 4.
			if (deltat < MAX_HISTORY_IN_SEC) {
				deltaFloat /= MAX_HISTORY_IN_SEC_FLOAT;
				
				float v = floorHistory_Z[realInd];
				val += v * deltaFloat;
				
				counter += deltaFloat;
			}
		}
		
		return val /counter;
	}
	
	protected float getRoundedValue(float val) {
		// E.g. 4 becomes 4/3 ≈ 1.33, rounds to 1 and returns 3; 4.6 gives 1.53, rounds to 2 and
		// returns 6.
		float result = val / 3.0f;
		
		result = Math.round(result);
		
		result *= 3.0f;
		
		return result;
	}
	
	@Override
	public ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source) {

		if (source.size() == 0)
			return source;

		Wifi_Position firstLocation = source.get(0);

		setCurrentCoordZ(firstLocation.getZ());
		float calcedCoordZ = getCalcedHistoryCoordZ();
		firstLocation.setZ(getRoundedValue(calcedCoordZ));
		
		return source;
	}

	@Override
	public void restart() {
		reset();
	}

}
