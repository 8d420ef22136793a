package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.wifi.Wifi_Position;

import java.util.ArrayList;

/**
 *  Interpolates the position of the best WiFi results, weighted by their result.
 */
class Wifi_FunctionPositionSpacePostProcessor extends Wifi_PositionPostProcessorFunction {

	private int countInterpolationPoints = 3;		// default value

	public Wifi_FunctionPositionSpacePostProcessor() {
		super("PositionSpacePostProcessor");
	}
	
	@Override
	public ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source) {
		int countPossibleLocations = source.size();
		// With fewer than two results there is nothing to interpolate.
		if (countPossibleLocations < 2)
			return source;

		Wifi_Position firstLocation = source.get(0);
		
		double posX = 0.0;
		double posY = 0.0;
		double posZ = 0.0;
		
		double fac = 0.0;
		// Weights are (1 - result) normalised over at most countInterpolationPoints results; e.g.
		// results 0 and 0.5 give weights 2/3 and 1/3. When all of them are 1 the weights are equal.
		int countUsed = Math.min(countPossibleLocations, countInterpolationPoints);
		for (int ind=0; ind<countPossibleLocations && ind<countInterpolationPoints; ind++) {
			Wifi_Position location = source.get(ind);
			fac += 1 - location.getResult();
		}
		
		for (int ind=0; ind<countPossibleLocations && ind<countInterpolationPoints; ind++) {
			Wifi_Position location = source.get(ind);
			
			double percentage = (fac != 0) ? (1 - location.getResult()) / fac : 1.0 / countUsed;
			posX += percentage * location.getX();
			posY += percentage * location.getY();
			posZ += percentage * location.getZ();
		}
		
		// Only the best entry is overwritten in place with the blended position and result 0; the
		// others stay unchanged.
		firstLocation.setResult(0.0);
		firstLocation.setX((float) posX);
		firstLocation.setY((float) posY);
		firstLocation.setZ((float) posZ);
		
		return source;
	}

	public int getCountInterpolationPoints() {
		return countInterpolationPoints;
	}

	public void setCountInterpolationPoints(int countInterpolationPoints) {
		this.countInterpolationPoints = countInterpolationPoints;
	}

	@Override
	public void restart() {
		//nothing to restart
	}

}
