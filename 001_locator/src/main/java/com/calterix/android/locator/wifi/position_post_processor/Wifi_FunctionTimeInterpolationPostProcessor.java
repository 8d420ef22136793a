/*
 * Moves the first result's X and Y only part of the way from the previously returned position
 * towards the new one on each call, so the reported position follows jumps at a limited speed.
 * createTaktPos keeps the last output in oldPos and the last call time in oldTime. It starts over
 * from the raw input when the provider holds no old position, when oldPos is null, after a gap of
 * more than 30 seconds, or on a NaN distance. restart() only clears oldPos, so the next call takes
 * that path.
 */
package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.math.Pos3D;
import com.calterix.android.locator.wifi.Wifi_Position;
import com.calterix.android.locator.wifi.Wifi_PositionProvider;

import java.util.ArrayList;

/**
 * 
 * Smooths the position over time, moving towards the new result with a limited speed.
 *
 */
class Wifi_FunctionTimeInterpolationPostProcessor extends Wifi_PositionPostProcessorFunction {
	private double dFactor = 0;
	private double pFactor = 0;		// default values are set in constructor	
	
	private final double MAX_DOUBLE = 10000.0 * 1000.0 * 1000.0;
	
	private double kmHourToMeterSec = 0.28;
	
	/**
	 * About 10 km/h in metres per second, i.e. 2.8.
	 */
	private double maxSpeedInMeterPerSec = 10 * kmHourToMeterSec;
	private double maxDeltaTForRestart = 30;

	private double errX;
	private double errY;
	private double oldTime;	
		
	private double integralX = 0.0;
	private double integralY = 0.0;
	private Pos3D oldPos;
	
	public Wifi_FunctionTimeInterpolationPostProcessor() {
		super("TimeInterpolationPostProcessor");
		
		errX = 0;
		errY = 0;
		oldTime = 0;
		
		pFactor = 0.15;
		dFactor = 0.1;		
	}

	private double deltaT(double actTime) {
		// The first call has no previous time, so it returns a huge gap that forces a restart in
		// createTaktPos; later gaps are floored at 1 ms.
		if (oldTime == 0) {
			oldTime = actTime;
			return MAX_DOUBLE;
		}
		
		double result = actTime - oldTime;
		if (result < 0.001)
			result = 0.001;
		
		oldTime = actTime;
		return result;
	}

	private void restart(Pos3D pos, double actTime) {
		oldPos = pos;
		integralX = 0.0;
		integralY = 0.0;
		errX = 0.0;
		errY = 0.0;

		oldTime = actTime;
	}
	
	private void integrate(double deltaT) {
		integralX += errX * deltaT;
		integralY += errY * deltaT;
	}
	
	private void calcNewDeltaErr(Pos3D posInput, Pos3D result) {
		errX = posInput.getX() - result.getX();
		errY = posInput.getY() - result.getY();
	}
		
	private Pos3D createTaktPos(Pos3D pos) {
		double currentTime = System.currentTimeMillis() / (1000.0);
		double deltaT = deltaT(currentTime);
										
		Wifi_Position lastPosition = Wifi_PositionProvider.getInstance().getWifiOldPosition();
		if (lastPosition == null) {
			restart(pos, currentTime);
			return pos;
		}
		
		if (oldPos == null) {
			restart(pos, currentTime);
			return pos;
		}
		
	
		if (deltaT > maxDeltaTForRestart) {
			restart(pos, currentTime);
			return pos;
		}
			
		integrate(deltaT);
		
		double maxDistance = maxSpeedInMeterPerSec * deltaT;
		double deltaX = pos.getX() - oldPos.getX();
		double deltaY = pos.getY() - oldPos.getY();
		
		double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		double distanceFactor = 1.0;
		
		if (Double.isNaN(distance)) {
			oldPos = null;
			restart(pos, currentTime);
			return pos;
		}
				
		if (distance > maxDistance) {
			distanceFactor = maxDistance / distance;
		}
		
		// The step factor is pFactor plus dFactor scaled down by how far the jump exceeds the
		// speed limit; e.g. with 0.15 and 0.1, a 28 m jump after 1 s gives 0.15 + 0.1 × 2.8/28 =
		// 0.16, which is a 4.48 m step.
		distanceFactor *= dFactor;
		double factor = pFactor + distanceFactor;
		
		Pos3D result = new Pos3D();
		result.setX((float) (oldPos.getX() + deltaX * factor));
		result.setY((float) (oldPos.getY() + deltaY * factor));
		// Height is carried over from the previous output, but apply copies back only X and Y.
		result.setZ(oldPos.getZ());

		calcNewDeltaErr(pos, result);
		
		oldPos = result;
		
		return result;
	}
	
	@Override
	public ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source) {
		if (source.size() == 0)
			return source;
		
		Wifi_Position firstPos = source.get(0);
		if (firstPos == null)
			return new ArrayList<Wifi_Position>();
		

		// A first result at exactly (0, 0) discards the whole list.
		if ((firstPos.getX() == 0) && (firstPos.getY() == 0)) {
			return new ArrayList<Wifi_Position>();
		}
		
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

	@Override
	public void restart() {
		oldPos = null;
	}
	
}
