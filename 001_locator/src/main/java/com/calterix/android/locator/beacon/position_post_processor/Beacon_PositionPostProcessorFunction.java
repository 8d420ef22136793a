package com.calterix.android.locator.beacon.position_post_processor;

import com.calterix.android.locator.beacon.Beacon_Position;

import java.util.ArrayList;

/**
 * One step of the position post processing, named.
 */
public abstract class Beacon_PositionPostProcessorFunction {

	protected final String name;

	protected Beacon_PositionPostProcessorFunction(String name) {
		this.name = name;
	}

	/**
	 * The positions after this step, best first.
	 */
	public abstract ArrayList<Beacon_Position> apply(ArrayList<Beacon_Position> source);

	public abstract void restart();
}
