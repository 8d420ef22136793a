/*
 * Smooths the top-ranked position over time by moving a remembered position only part of the way
 * toward each new one. createTaktPos measures the seconds since its previous call and restarts in
 * four cases: on the first call, after a gap of more than 30 seconds, when Beacon_PositionProvider
 * has no earlier position, or when the distance is NaN. Otherwise it advances oldPos by a fraction
 * of the jump. apply feeds it the first list entry and writes back X and Y, and the smoothed point
 * is kept as oldPos for the next call.
 */
package com.calterix.android.locator.beacon.position_post_processor;

import com.calterix.android.locator.beacon.Beacon_Position;
import com.calterix.android.locator.beacon.Beacon_PositionProvider;
import com.calterix.android.locator.math.Pos3D;

import java.util.ArrayList;

class Beacon_FunctionTimeInterpolationPostProcessor extends Beacon_PositionPostProcessorFunction{

	private Pos3D oldPos;
	
	
	private double dFactor = 0.00 , pFactor = 0.00;
	private final double MAX_DOUBLE = 1.0E10;
	/**
	 * About 1/3.6, so 10 km/h becomes 2.8 m/s.
	 */
	private double kmHourToMeterSec = 0.28; 
	private double maxSpeedInMeterPerSec = 10 * kmHourToMeterSec; //maximum walking speed of 10 km/h
	private double maxDeltaTForRestart=30;  //restart if we don't have any beacon scan for 30 seconds
	private double errX = 0.0, errY = 0.0, oldTime = 0, integralX = 0.0, integralY = 0.0;
	
	public Beacon_FunctionTimeInterpolationPostProcessor () {
		super("TimeInterpolationPostProcessor");
		pFactor= 0.15;
		dFactor= 0.1;
	}
	
	
	
	/**
	 * Seconds since the previous call, at least 0.001. The first call only records the time and
	 * returns 1.0E10, which exceeds the 30 second limit and forces a restart.
	 */
	private double deltaT(double actTime) {
		if(oldTime == 0) {
			oldTime = actTime;
			return MAX_DOUBLE;
		}
		double result = actTime - oldTime;
		if(result < 0.001) result = 0.001;
		oldTime = actTime;
		return result ;
	}	
	
	/**
	 * Resets the filter to the given position and clears the accumulated error terms.
	 */
	private void restart(Pos3D pos, double actTime) {
		oldPos = pos;
		integralX = integralY = 0.0;
		errX = errY = 0.0;
		oldTime = actTime;
	}
	
	
	/**
	 * Accumulates the last position error, weighted by the elapsed seconds.
	 */
	private void integrate(double deltaT) {
		integralX += errX * deltaT;
		integralY += errY * deltaT;
	}
	
	private void calcNewDeltaErr(Pos3D posInput, Pos3D result) {
		errX = (posInput.getX() - result.getX());
		errY = (posInput.getY() - result.getY());
	}
	
	private Pos3D createTaktPos(Pos3D pos) {
		double currentTime = System.currentTimeMillis() / 1000.0d;
		
		double distance, distanceFactor, factor;
		
		// deltaT runs before the restart checks, so the stored time advances on every call.
		double deltaT = deltaT(currentTime);
		
		Beacon_Position lastPosition = Beacon_PositionProvider.getInstance().getBeaconOldPosition();
		
		if(lastPosition == null) { //look if we have any old position, first one will not be handled by time interpolation.
			restart(pos, currentTime);
			return pos; 
		}
		
		if(oldPos == null) { //we need to restart cause we don't have any old result
			restart(pos, currentTime);
			return pos; 
		} 

		if(deltaT > this.maxDeltaTForRestart) { // we will restart if we haven't had any beacon scan for thirty seconds
			restart(pos, currentTime);
			return pos; 
		} 
		this.integrate(deltaT);
		
		// A jump longer than the distance walkable at 2.8 m/s within deltaT is damped harder.
		double maxDistance = maxSpeedInMeterPerSec * deltaT;		
			
		double deltaX = pos.getX() - oldPos.getX();
		double deltaY = pos.getY() - oldPos.getY();
			
		distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			
		distanceFactor = 1.0d;
		if(Double.isNaN(distance)) {
			oldPos = null;
			restart(pos, currentTime);
			return pos; 
		}

		// For example, deltaT 1 s allows 2.8 m. A 5.6 m jump gives distanceFactor 0.5, so factor =
		// 0.15 + 0.5 * 0.1 = 0.2 and the point moves 1.12 m. Jumps up to 2.8 m get factor 0.25.
		if(distance > maxDistance) {
			distanceFactor = maxDistance / distance;
		}
		
		distanceFactor *= dFactor;
		factor = pFactor + distanceFactor;
		
		Pos3D result = new Pos3D();
		result.setX((float) (oldPos.getX() + deltaX * factor));
		result.setY((float) (oldPos.getY() + deltaY * factor));
		// Height is kept from the previous smoothed point.
		result.setZ(oldPos.getZ());
		
		calcNewDeltaErr(pos, result);
		
		// The next call starts from the smoothed point, not from the raw input.
		oldPos =result;
		
		return result;
	}
	
	@Override
	public ArrayList<Beacon_Position> apply(ArrayList<Beacon_Position> source) {
		if(source.size() == 0) return source;
		
		Beacon_Position firstPos = source.get(0);
		// A null first entry, or one with X and Y both zero, yields an empty list, which makes
		// Beacon_PositionPostProcessor return null.
		if(firstPos == null) return new ArrayList<Beacon_Position>();
		if(firstPos.getX() == 0 && firstPos.getY() == 0) return new ArrayList<Beacon_Position>();
		
		Pos3D newPos = createTaktPos(firstPos.getPos3D());
		firstPos.setX(newPos.getX());
		firstPos.setY(newPos.getY());
		
		return source;
	}

	public double getdFactor() {
		return dFactor;
	}

	public void setdFactor(double dFactor) {
		this.dFactor = dFactor;
	}

	public double getpFactor() {
		return pFactor;
	}

	public void setpFactor(double pFactor) {
		this.pFactor = pFactor;
	}

	/**
	 * Clearing oldPos makes the next createTaktPos call restart at its input.
	 */
	@Override
	public void restart() {
		oldPos = null;
	}
	
}
