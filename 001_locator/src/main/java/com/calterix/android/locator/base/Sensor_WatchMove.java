/*
 * Tracks how long the device has been still, based on the accelerometer. start registers this
 * listener and sets the last-movement time 30 seconds ahead. Each reading whose magnitude differs
 * from 9.81 by more than 1.0 moves that time to now. passiveTimeInSeconds reports the seconds
 * elapsed since then, and stop unregisters the listener.
 */
package com.calterix.android.locator.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Date;

class Sensor_WatchMove implements SensorEventListener {
	
	private Context appContext = null;
		
	private SensorManager mSensorManager;
	private Sensor mSensorAccel;
	
	static final double ACCEL_THRESHOLD = 1.0;
	static final int	START_ACTIVE_SCAN_TIME = 30;		// Start active scan time 30 sec, before passive time is calculated
	
	// last movement with thresh hold / accelerometer

	private long lastPassiveTimeInMilliSec;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public long passiveTimeInSeconds() {

		// A result of -1 means no accelerometer is registered: before start, after stop, or on a
		// device without one.
		if (mSensorAccel == null)
			return -1;

		long actTime = new Date().getTime();
		long diff = (actTime - lastPassiveTimeInMilliSec) / 1000;
		
		// Right after start the timestamp lies in the future, so diff is negative (about -30 at
		// first) and is reported as 0 until that head start has run out.
		if (diff < 1)
			return 0;
		else 
			return diff;

	}

	private void onSensorAccel(SensorEvent event) {

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// At rest the device reads about (0, 0, 9.81), so the rest value is near 0. A reading of
		// (0, 0, 11.2) gives 1.39, which is above the threshold and counts as movement.
		double totalAccel = Math.sqrt((x * x) + (y * y) + (z * z));		
		// deviation from gravity
		double totalRest = Math.abs(totalAccel - 9.81);
		
		if (totalRest > ACCEL_THRESHOLD) {
			lastPassiveTimeInMilliSec = (new Date()).getTime();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			onSensorAccel(event);
			break;
		}
	}

	public synchronized void start() {

    	// The context is fetched from AppContextHolder once and kept for later calls.
    	if (appContext == null) {
    		appContext = AppContextHolder.getInstance().getAppContext();
    	}
		
		mSensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
		
		if (mSensorManager != null) {
			if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				
				mSensorAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (mSensorAccel != null) {
					mSensorManager.registerListener(this, mSensorAccel,SensorManager.SENSOR_DELAY_NORMAL);
				} 
			}
		} 

		// lastPassiveTimeInMilliSec store the last time, where the sensor 
		// has detected a "real" movement.
		// Start passive detection time with 30 sec
		lastPassiveTimeInMilliSec = (new Date()).getTime() + START_ACTIVE_SCAN_TIME * 1000;
		
		return;
	}

	public void stop() {

		if (mSensorAccel != null) {
			mSensorManager.unregisterListener(this, mSensorAccel);
			// Clearing the sensor makes passiveTimeInSeconds return -1 and makes a second stop do
			// nothing.
			mSensorAccel = null;
		}

		return;
	}
}
