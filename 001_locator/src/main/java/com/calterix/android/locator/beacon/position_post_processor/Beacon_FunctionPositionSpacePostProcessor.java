/*
 * Replaces the top-ranked position with a weighted blend of the first few ranked positions and
 * leaves the rest of the list untouched. apply sums the weights in a first pass and uses them in a
 * second pass to average X, Y and Z. countInterpolationPoints limits how many positions take part.
 */
package com.calterix.android.locator.beacon.position_post_processor;

import com.calterix.android.locator.beacon.Beacon_Position;

import java.util.ArrayList;

class Beacon_FunctionPositionSpacePostProcessor extends Beacon_PositionPostProcessorFunction{
	
	private int countInterpolationPoints = 3;
	
	public Beacon_FunctionPositionSpacePostProcessor () {
		super("PositionSpacePostProcessor");
	}
	
	// weighted average of the best positions, stored in the first one
	@Override
	public ArrayList<Beacon_Position> apply(ArrayList<Beacon_Position> source) {
		int countPossibleLocations = source.size();
		// An empty or single-entry list has nothing to blend and is returned as is.
		if(countPossibleLocations < 2) return source;
		
		Beacon_Position firstLocation = source.get(0);
		
		double posX = 0, posY = 0, posZ = 0;
		
		Beacon_Position location;
		double fac = 0.0d;
		int ind;
		// when all results are 1 the weights are equal
		int countUsed = Math.min(countPossibleLocations, countInterpolationPoints);
		for(ind = 0; ind < countPossibleLocations && ind < countInterpolationPoints; ind++) {
			location = source.get(ind);
			fac += 1.0d - location.getResult() ;
		}
		
		for(ind = 0; ind < countPossibleLocations && ind < countInterpolationPoints; ind++) {
			location = source.get(ind);
			// A zero weight sum falls back to equal shares. With a count of zero or less neither
			// loop runs, and the first position ends up at the origin.
			double percentage = (fac != 0) ? (1.0d - location.getResult()) / fac : 1.0d / countUsed;
			posX += percentage * location.getX();
			posY += percentage * location.getY();
			posZ += percentage * location.getZ();
		}
		
		// The blended first entry loses its score, which is set to 0.
		firstLocation.setResult(0);
		firstLocation.setX((float)posX);
		firstLocation.setY((float)posY);
		firstLocation.setZ((float)posZ);
		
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
		
	}
}
