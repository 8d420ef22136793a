/*
 * Listens to the device pressure sensor through SensorManager and smooths each reading with a
 * five-slot outlier filter. It stores the filtered value in a timestamp-keyed recorder and
 * forwards it to the owning Pressure_ActScanResultProvider through setRealScan. startPressureScan
 * must run before any events arrive, and it depends on AppContextHolder holding an application
 * context. The recorder keeps the most recent 200 filtered values and can be replayed as a
 * SimuWalk.
 */
package com.calterix.android.locator.pressure;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calterix.android.locator.base.AppContextHolder;
import com.calterix.android.locator.walksimu.Pressure_WalkItem;
import com.calterix.android.locator.walksimu.SimuWalk;

import java.util.Date;
import java.util.Set;
import java.util.TreeMap;

class Pressure_Scanner implements SensorEventListener {

	private SensorManager mSensorManager;
	
	private Sensor mSensorPressure;

	//PressureValue
	private float pressureInHPascal = 0.0f;
	private Pressure_ActScanResultProvider thePressureActScanResultProvider;

	private final int MAX_RECORDER_COUNT = 200;
	/**
	 * Keyed by wall-clock milliseconds, so two events in the same millisecond keep only the later
	 * value; capped at 200 by dropping the earliest key.
	 */
	private TreeMap<Long, Float> recorder;
	
	public Pressure_Scanner(Pressure_ActScanResultProvider parent) 	
	{		
		this.recorder = new TreeMap<Long, Float>();	
		this.filter = new OutlierFilterPressure();
		this.thePressureActScanResultProvider = parent;
	}
	
	private Context appContext = null;
	
	/**
	 * The context is fetched once and reused. If no pressure sensor exists, the method returns
	 * with mSensorPressure unset, so isPressureAvailable stays false.
	 */
	synchronized public void startPressureScan() 
	{		
		if (null == this.appContext) {
			this.appContext = AppContextHolder.getInstance().getAppContext();;			
		}

		mSensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
		
		//test if a pressure sensor is available
		if (null == mSensorManager || null == mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)) {			
			return;
		}
		
		mSensorPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		
		// register listener for pressure sensor
		if (null != mSensorPressure) {
			mSensorManager.registerListener(this, mSensorPressure, SensorManager.SENSOR_DELAY_NORMAL);
		}		
	}
	
	synchronized public void stopPressureScan() 
	{		
		// Stop collecting pressure changes if still active
		if (null != mSensorManager && null != mSensorPressure) {
			mSensorManager.unregisterListener(this, mSensorPressure);
			// Clearing the sensor makes a repeated stop a no-op and makes isPressureAvailable
			// report false.
			mSensorPressure = null ;
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	
	/**
	 * Keeps the last five accepted readings as longs in hundredths of an hPa, with a running sum
	 * for the mean.
	 */
	private class OutlierFilterPressure {
		//only for average of pressure measurement
	
		//const
		final static int FULL_COUNT = 5;
		final static double LEVEL_IN_H_PASCAL = 1;
		final static double SCALE_FACTOR = 100.0;
		final static double SCALED_LEVEL = LEVEL_IN_H_PASCAL * SCALE_FACTOR;
		
		private int actPos = 0;
		private int actCount = 0;
		private long sum = 0;
		
		private int removeCount = 0;
		
		private long[] ringBuffer = new long[FULL_COUNT];
				
		private void reset()
		{
			actPos = 0;
			actCount = 0;
			sum  = 0;
			
			removeCount = 0;
		}
		
		public OutlierFilterPressure()
		{
			reset();
		}
		
		public double getAverage()
		{
			if (actCount < 1) {
				return 0;
			}
		
			// While filling, the mean is taken over the readings stored so far; after a reset it
			// is 0 until the next push.
			return ((1.0 * sum)/actCount) / SCALE_FACTOR;
		}
		
		private void pushValue(double val)
		{	
			// Scaling by 100 and truncating keeps two decimals, e.g. 1013.256 becomes 101325.
			long lVal = (long)(val * SCALE_FACTOR);
			
			// The first five values are always accepted, outliers included.
			if (actCount < FULL_COUNT) {
				sum += lVal;
				ringBuffer[actPos] = lVal;
				actPos++;
				actCount++;
				actPos %= FULL_COUNT;
			}
			else {
				double scaledAverage = sum / (FULL_COUNT * 1.0);
				// Once the buffer is full, a value more than 1 hPa from the mean is rejected; e.g.
				// mean 1013.00 and reading 1014.50 differ by 150 scaled units, so it is dropped.
				if (Math.abs(scaledAverage - lVal) > SCALED_LEVEL) {
					//is outlier
					removeCount++;
					
					// removeCount rises per rejection and falls per accepted value. When
					// rejections outnumber acceptances by four, the buffer is cleared so it can
					// refill around a new pressure level.
					if (removeCount > (FULL_COUNT - 2)) {
						//problems with filter reset!!!
						//new start
						reset(); 
					}
				}
				else {
					//is not an outlier
					removeCount--;
					if (removeCount < 0) { 
						removeCount = 0;
					}
					
					// Overwrites the oldest slot and adjusts the sum by the difference.
					sum -= ringBuffer[actPos];
					sum += lVal;
					ringBuffer[actPos] = lVal;
					actPos++;
					actPos %= FULL_COUNT;
				}
			}
		}
	}
	
	private OutlierFilterPressure filter;
	
	private int tactID = 0;
	
	public void onSensorChanged(SensorEvent event) 
	{	
		// The raw value is kept for getPressureInHPascal, while the recorder and provider receive
		// the filtered mean.
		pressureInHPascal = event.values[0]; //save actual pressure value
		filter.pushValue(pressureInHPascal);
		
		double pressureFiltered = filter.getAverage();
		
		++tactID;		
		Long timestamp = (new Date()).getTime();
		
		recorder.put(timestamp, (float)pressureFiltered);
		
		if (recorder.size() > MAX_RECORDER_COUNT) {
			recorder.remove(recorder.firstKey());
		}
		
		this.thePressureActScanResultProvider.setRealScan((float)pressureFiltered);
	}
	
	synchronized public int getTactID() {
		return tactID;
	}
	
	synchronized boolean isPressureAvailable() 
	{
		return (this.mSensorPressure == null) ? false : true;		
	}
	
	synchronized double getPressureInHPascal()
	{
		return this.pressureInHPascal;	
	}
	
	/**
	 * Replays the recorder in ascending timestamp order, one Pressure_WalkItem per stored filtered
	 * value.
	 */
	synchronized public SimuWalk createVirtualWalkFromRecorder() {
		SimuWalk theSimuWalk = new SimuWalk();
		
		if (null != recorder) {			
			Set<Long> timeStamps = recorder.keySet();
						
			for (Long timestamp : timeStamps) {
				Pressure_WalkItem pItem = new Pressure_WalkItem(timestamp, recorder.get(timestamp));			
				theSimuWalk.add(pItem);
			}
		}  
		
		return theSimuWalk;
	}
}
