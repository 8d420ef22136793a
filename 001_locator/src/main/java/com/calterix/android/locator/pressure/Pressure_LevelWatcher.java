/*
 * Turns a stream of absolute pressure readings into relative height data. The first reading seeds
 * a pressure offset, and the next 50 readings refine it before the watcher is ready. After that,
 * readings within one wall-clock second are averaged. Each finished second adds a height in
 * decimetres to a 20-second history and adds a vote to a histogram of quarter-metre height bins,
 * called poles. handleReduce periodically decays and trims the poles. assignHeight attaches an
 * externally supplied level height to the pole for the current measured height, and dumpPoles
 * renders the histogram for display.
 */
package com.calterix.android.locator.pressure;

import com.calterix.android.locator.math.MathLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class Pressure_LevelWatcher {
	private static final boolean LEVEL_WATCHER_OFF = false;
	private static final long MAX_ADD_TIME_IN_SEC = 10;
	private static final long MAX_HISTORY_LEN_IN_SEC = 20;
	public static final int   NO_LEVEL_FOUND = -1000;
	public static final float INVALID_LEVEL  = -1000.0f;
	public static final int   MIN_LEVEL_LIST_LENGTH = 2;
	private static final long POLE_REDUCE_CYCLE_IN_SEC = 10;
	/**
	 * Bins per metre, so each pole covers 0.25 m of relative height.
	 */
	private static final int METER_DIVISION = 4;

	/**
	 * Bin number of poles.get(0); list index = bin number minus this value, and it goes negative
	 * when bins below zero are added.
	 */
	private int poleStartIndex = 0;
	private long poleReduceTimeout = 0;
	
	private class PoleEntry
	{
		public float weight = 0;
		public float relHeight = INVALID_LEVEL;
	}
	private ArrayList<PoleEntry> poles; 
	
	/**
	 * Keyed by the start second of each averaged window; sumHistoryValues always equals the sum of
	 * its values so getSlope can take the mean without iterating.
	 */
	private TreeMap<Long,Integer> history; //<time in sec, height in dm>
	
	//to smooth values if more than one scan per second is made.
	private long oldSecTimestamp = 0;
	private float sumPressureInSecWindow;
	private int countInSecWindow = 0; 
	
	private float pressureOffset = 0.0f;
	private int sumHistoryValues = 0;
	
	private final static int MODE_INVALID 		 = 0;
	private final static int MODE_CALC_OFFSET 	 = 1;
	private final static int MODE_READY          = 2;
	private final static int NUM_CALIB_CYCLES = 50;
	
	/**
	 * Advances MODE_INVALID -> MODE_CALC_OFFSET -> MODE_READY; only MODE_READY readings reach the
	 * history and poles.
	 */
	private int mode = MODE_INVALID;
	private int calibCycle = NUM_CALIB_CYCLES;
	
	public Pressure_LevelWatcher() 
	{
		this.reset();
	}
	
	private void reset() 
	{
		this.calibCycle = NUM_CALIB_CYCLES;
		this.mode = MODE_INVALID;
		
		//histogram
		this.history = new TreeMap<Long, Integer>();	
		this.sumHistoryValues = 0;
		
		//poles
		this.poleStartIndex = 0;
		this.poles = new ArrayList<PoleEntry>();		
		this.poleReduceTimeout = 0;
	}
	
	/**
	 * Removes entries from the oldest end while their second is more than 20 s before nowInSec,
	 * keeping sumHistoryValues in step; stops at the first newer key because TreeMap keys are
	 * ordered.
	 */
	private void cutHistory(long nowInSec) {
		long timeout = nowInSec - MAX_HISTORY_LEN_IN_SEC;
				
		while (history.size() > 0) {
			long firstKey = history.firstKey();
			
			if (firstKey < timeout) {
				sumHistoryValues -= history.remove(firstKey);
			}
			else {
				break;	
			}
		}
	}
	
	/**
	 * Grows the list so bin iMeterDiv has an index; e.g. start 0, size 3, bin -2 inserts two
	 * entries at the front and sets start to -2; bin 5 then appends entries until index 7 exists.
	 */
	private void testAndExpandPolesIfNeeded(int iMeterDiv)
	{
		int index = iMeterDiv - poleStartIndex;
		
		if (index < 0) {
			//all sizes adressed by indexes must be large than 0!!!
			for (int i = 0; i < -index; i++) { //Add(-index) elements to list
				poles.add(0, new PoleEntry());
			}
			poleStartIndex += index;
		}
		
		if (index >= poles.size()) {
			int count = index - poles.size() + 1;
			for (int i = 0; i < count; i++) {
				 poles.add(new PoleEntry());
			}
		}
	}
	
	/**
	 * Runs at most once per 10 s. If more than two leading zero-weight bins exist, one is dropped
	 * from the front; the same applies at the back, scanning no lower than index 2. Then every
	 * weight decays as (w - 1) * 0.99, clamped at 0, e.g. 5 -> 3.96 and 0.5 -> 0.
	 */
	private void handleReduce(long actTime) {
		if (actTime < poleReduceTimeout) {
			return;
		}
		
		if (poles.size() > MIN_LEVEL_LIST_LENGTH) {
			int zeroFound = 0;
			
			for (int i = 0; i < poles.size(); i++) {
				if (poles.get(i).weight <= 0) {
					zeroFound++;
				}
				else {
					break;
				}
			}
			
			if (zeroFound > MIN_LEVEL_LIST_LENGTH) {
				poles.remove(0);
				poleStartIndex++;
			}
			
			zeroFound = 0;
			for (int i = poles.size() - 1; i >= MIN_LEVEL_LIST_LENGTH; i--) {
				if (poles.get(i).weight <= 0) {
					zeroFound++;
				}
				else {
					break;
				}
			}
			
			if (zeroFound > MIN_LEVEL_LIST_LENGTH) {
				poles.remove(poles.size() - 1);
			}
		}
		
		for (int i = 0; i < poles.size(); i++) {
			PoleEntry item = poles.get(i);
			float val = item.weight;
			val -= 1.0f;
			val *= 0.99;
			
			if (val < 0.0f) val = 0.0f;
			item.weight = val;
			poles.set(i, item);
		}
		
		poleReduceTimeout = actTime + POLE_REDUCE_CYCLE_IN_SEC;
	}
	
	/**
	 * Votes for the bin of the given relative pressure. The cast truncates toward zero, so heights
	 * in (-0.25, 0.25) m all land in bin 0.
	 */
	private void applyToPoles(float pressureRelInHPascal, long actTime)
	{
		handleReduce(actTime);
				
		float meterDiv = 1.0f * METER_DIVISION * MathLocator.relPressureToHeight(pressureRelInHPascal);
		
		int iMeterDiv = (int) meterDiv;
		testAndExpandPolesIfNeeded(iMeterDiv);
		
		int index = iMeterDiv - poleStartIndex;
		
		int windowWidth = 8;
		// Penalty for each neighbour: 2/17 ≈ 0.118, applied to the 7 bins on each side of the hit
		// bin, not to the hit bin itself.
		float part = 2.0f / ((windowWidth * 2) + 1);
		
		if (index < 0 || index >= poles.size()) {
			return;
		}
		
		PoleEntry item = poles.get(index);
		item.weight += 1.0f;
		poles.set(index, item);
		
		for (int i = 1; i  < windowWidth; i++) {
			int indLeft  = index - i;
			int indRight = index + i;
			
			if (indLeft >= 0) {
				PoleEntry itemLeft =  poles.get(indLeft);
				itemLeft.weight -= part;
				
				if (itemLeft.weight < 0) {
					itemLeft.weight = 0;
				}
				poles.set(indLeft, itemLeft);
			}
			
			if (indRight < poles.size()) {
				PoleEntry itemRight =  poles.get(indRight);
				itemRight.weight -= part;
				
				if (itemRight.weight < 0) {
					itemRight.weight = 0;
				}
				
				poles.set(indRight, itemRight);
			}
		}
	}
	
	/**
	 * Returns -Float.MAX_VALUE when there is no history yet; otherwise the newest entry, converted
	 * from decimetres to metres.
	 */
	synchronized public float getActMeasuredRelHeightInMeter() {
		if (history.isEmpty()) {
			return -Float.MAX_VALUE;
		}
		
		//history holds heights in decimeter
		return 0.1f * history.get(history.lastKey());
	}
	
	synchronized public void setPressureValue(float pressureInHPascal) 
	{
		switch( mode) {
		case MODE_INVALID:
			// First reading only seeds the offset; nothing is recorded for it.
			this.pressureOffset = pressureInHPascal;
			this.mode = MODE_CALC_OFFSET;
			this.calibCycle = NUM_CALIB_CYCLES;
			return;
		case MODE_CALC_OFFSET:
			// Each calibration reading is averaged with the running value, so later readings weigh
			// more than an arithmetic mean would give them: with seed 1000 and readings 1002, 1004
			// the offset goes 1001, then 1002.5.
			this.pressureOffset = (this.pressureOffset + pressureInHPascal) / 2.0f;
			
			--this.calibCycle;
			if (this.calibCycle <= 0) {
				this.mode = MODE_READY;
			}
			return;
		}
		
		float pressureRel = pressureInHPascal - this.pressureOffset;
		
		Date nowTime = new Date();
		long newSecTimestamp = nowTime.getTime() / 1000; //in sec
		
		
		// Readings with the same epoch second are summed so one averaged value per second reaches
		// the history and poles.
		if (newSecTimestamp == oldSecTimestamp) {
			//add to collection of scans in last sec
			sumPressureInSecWindow += pressureRel;
			++countInSecWindow;			
		}
		else
		{	
			//first calc new value, 
			float averagePressure = 0;
			Integer heightInDM = 0;
			
			if (countInSecWindow > 0) {
				//get average result for finished second
				averagePressure = sumPressureInSecWindow / countInSecWindow;	
				applyToPoles(averagePressure, newSecTimestamp);
					
				//must be negated. Higher pressure means lower height of smartphone!!
				heightInDM = (-1) * (int)(averagePressure * MathLocator.METER_PER_HPA * 10); 
			}
									
			// The finished window is stored under its own second only if the new reading comes
			// less than 10 s later; an older window is discarded rather than filed at a stale
			// time.
			if ((countInSecWindow > 0) && (newSecTimestamp - oldSecTimestamp) < MAX_ADD_TIME_IN_SEC) {
				if (history.containsKey(oldSecTimestamp)) {
					sumHistoryValues -= history.get(oldSecTimestamp);
				}
				
				history.put(oldSecTimestamp, heightInDM);
				sumHistoryValues += heightInDM;
			}
						
			//put actual pressure value to new second object			
			countInSecWindow = 1;	
			sumPressureInSecWindow = pressureRel;
			oldSecTimestamp = newSecTimestamp; 
		}
				
		//care for valid history. diff time between last added item in seconds.		
		cutHistory(newSecTimestamp);
	}
	
	synchronized public float getSlope()
	{
		int count = history.size();
		
		if ((mode != MODE_READY) || (count < 5)) {
			// Sentinel for not enough data: not ready, or fewer than 5 seconds of history.
			return Integer.MAX_VALUE;
		}
		
		float average = (1.0f * sumHistoryValues) / count ;
		float lastHeight = history.get(history.lastKey());
		
		// Newest height minus the history mean, in decimetres; e.g. history 10,10,10,10,20 gives
		// mean 12 and slope 8.
		return lastHeight - average;
	}
	
	synchronized public float getPressureOffset() {
		return this.pressureOffset;
	}
	
	synchronized public void assignHeight(float relHeight, float levelQuality) {
		float actRelHeightInMeter = getActMeasuredRelHeightInMeter();
		float meterDiv = 1.0f * METER_DIVISION * actRelHeightInMeter;
		
		int index = (int) meterDiv - poleStartIndex;
		
		if (index < 0 || index >= poles.size()) {
			return;
		}
		
		PoleEntry entry = poles.get(index);
		
		if (levelQuality >= 1.0f) {
			levelQuality = 1.0f;
		}
		
		// Qualities below 0.1 leave the bin unchanged; quality is capped at 1.
		if (levelQuality >= 0.1f) {
			if (entry.relHeight > INVALID_LEVEL) {
				// Equivalent to old + 0.5 * q * (new - old); e.g. old 2, new 4, q 1 gives 3, and q
				// 0.2 gives 2.2.
				entry.relHeight = 0.5f * entry.relHeight + 0.5f * (((1.0f - levelQuality) * entry.relHeight) + (levelQuality * relHeight));
			}
			else {
				entry.relHeight = relHeight;
			}
	}
		
		poles.set(index, entry);
	}
	
	private String[] emptyResult = new String[0];
	
	synchronized public String[] dumpPoles() {
		int count = poles.size();
		
		String[] result = new String[count];
		
		for (int i = 0; i < count; i++) {
			// Converts list index back to metres; index 0 with start -2 prints -0.5m.
			float relHeight = (i + poleStartIndex) / (1.0f * METER_DIVISION);
			result[i] = Float.toString(relHeight) + "m       " + Float.toString(poles.get(i).weight) +"        "+ "zRel : "+ Float.toString(poles.get(i).relHeight);
		}
		
		return result;
	}
}
