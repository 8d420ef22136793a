/*
 * Estimates how usable GPS is from the best WiFi results and publishes it to
 * World_PositionProvider on every call. Each call puts one quality value into the History. That
 * value is 1.0 for an empty list; otherwise it is the share of (1 - result) weight among the best
 * up to three results whose reference point is not USE_GPS_POS. The affinity is 1 minus History's
 * average over 10 entries.
 */
package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.base.History;
import com.calterix.android.locator.base.RouteKind;
import com.calterix.android.locator.wifi.Wifi_Position;
import com.calterix.android.locator.world.World_PositionProvider;

import java.util.ArrayList;

/**
 * 
 * Calculates the GPS affinity.
 *
 * The affinity represents the possibility to use GPS.
 */
class Wifi_FunctionGPSAffinityPostProcessor extends Wifi_PositionPostProcessorFunction {

	private final int MAX_GPS_AFFINITY_HISTORY = 10;
	private final int MAX_INTERPOLATION_COUNT = 3;
	
	private int currentInd = 0;

	private History history;

	public Wifi_FunctionGPSAffinityPostProcessor() {
		super("GPSAffinityPostProcessor");
		restart();
	}
	
	@Override
	public ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source) {	
	    int sourceCount = source.size();
	    
	    if (sourceCount == 0) {
	    	history.put(1.);
	    }else {
	    	
			double currentQuality = 0.0;
			
			double fac = 0.0;
			for (int i = 0; i < sourceCount && i < MAX_INTERPOLATION_COUNT; i++) {
				Wifi_Position location = source.get(i);
				fac += 1 - location.getResult();
			}
			
			// Keeps the divisor away from zero; e.g. results 0 and 0.5, with the second at a
			// USE_GPS_POS point, give fac 1.5 and quality 1/1.5 ≈ 0.67.
			if (Math.abs(fac) < 0.001) {
				fac = 0.001;
			}
			
			int gpsCount = 0;
			for (int i = 0; i < sourceCount && i < MAX_INTERPOLATION_COUNT; i++) {
				Wifi_Position wp = source.get(i);
				RouteKind rk = wp.getRefPoint().getRefPointKind();
				if (rk != RouteKind.USE_GPS_POS) {
					double percentage = (1 - wp.getResult()) / fac;
					currentQuality += percentage;
				} else {
					gpsCount++;
				}
			}
			
			history.put(currentQuality);
			
	    }
	    
	    double gpsAffinity = 1-history.calcAverage(MAX_GPS_AFFINITY_HISTORY);
	    
	    World_PositionProvider.getInstance().setGpsAffinity(gpsAffinity);
	    
	    
	    return source;
	}

	@Override
	public void restart() {
		if (history == null)
			history = new History(20, 30);
			
		history.reset();
	}

}
