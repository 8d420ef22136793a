/*
 * Sets an accuracy radius on every result from how far the other good results lie from the first
 * one. apply weights each following result by 0.5 minus its result gap to the first and stops at
 * the first gap above 0.5. It then averages the newest radius with up to nine earlier ones in a
 * ten-slot ring and floors the average at 5 m.
 */
package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.math.GeoMath;
import com.calterix.android.locator.wifi.Wifi_Position;

import java.util.ArrayList;

/**
 * 
 * Calculates the Accuracy of the current position.
 * The accuracy circle is at least 5 m
 *
 */
class Wifi_PositionPostProcessorFunctionCalcAccurancy extends Wifi_PositionPostProcessorFunction {

	private final int MAX_CALC_ACCURANCY_HISTORY = 10;
	private final float MIN_ACCURANCY_RADIUS = 5.0f;

	static final double RESULT_BARRIER = 0.5;
	
	public Wifi_PositionPostProcessorFunctionCalcAccurancy() {
		super("CalcAccuracyPostProcessor");
    	for (int ind=0; ind<MAX_CALC_ACCURANCY_HISTORY; ind++)
    		history[ind] = 0;
	}
	
	private int counterHistory = 0;
	private final float history[] = new float[MAX_CALC_ACCURANCY_HISTORY];	
    
    @Override
    public ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source) {
    	double counter = 0;
    	double dist = 0;

    	Wifi_Position firstLocation = null;
    	// A zero counter after this loop (fewer than two results, or the second already past the
    	// barrier) leaves accuracies and history untouched.
    	for (Wifi_Position currentPosition : source) {
    		if (firstLocation == null)
    		{
    			firstLocation = currentPosition;
        		continue;
    		}
    		
    		double result1 = firstLocation.getResult();
    		double result2 = currentPosition.getResult();
    		
    		double diff = result2 - result1;
    		if (diff > RESULT_BARRIER)
    			break;
    		
    		double currentDist = GeoMath.distance(currentPosition.getPos2D(), firstLocation.getPos2D());

    		// E.g. first result 0.1, then 0.3 at 10 m and 0.5 at 20 m: weights 0.3 and 0.1 give (3
    		// + 2) / 0.4 = 12.5 m.
    		double p = (RESULT_BARRIER - diff);
    		dist += p * currentDist;
    		counter += p;
    	}
    	
    	//enforce minimum constraint
    	if (counter != 0) {
    		float radius = (float) (dist / counter);

    		// average over the recent radii
    		history[counterHistory%MAX_CALC_ACCURANCY_HISTORY] = radius;

    		// Before the ring wraps, only slots 0 to counterHistory are filled, so only those are
    		// averaged.
    		int maxInd = counterHistory + 1;
    		if (maxInd >= MAX_CALC_ACCURANCY_HISTORY)
    			maxInd = MAX_CALC_ACCURANCY_HISTORY;
    		
    		radius = 0;
    		for (int ind=0; ind<maxInd; ind++)
    			radius += history[ind];
    		radius /= maxInd;
    		
			if (radius < MIN_ACCURANCY_RADIUS)
				radius = MIN_ACCURANCY_RADIUS;
			
    		for (Wifi_Position wifiPosition : source) {
    			wifiPosition.setCurrentAccuracy(radius);
    		}
    		counterHistory++;
    	}
    	
		return source;
	}
    
	@Override
	public void restart() {
    	for (int ind=0; ind<MAX_CALC_ACCURANCY_HISTORY; ind++)
    		history[ind] = 0;
    	counterHistory = 0;
	}

}
