package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.wifi.Wifi_Position;

import java.util.ArrayList;

/**
 * One step of the position post processing, named.
 */
public abstract class Wifi_PositionPostProcessorFunction {

	protected final String name;

	protected Wifi_PositionPostProcessorFunction(String name) {
		this.name = name;
	}

	/**
	 * The positions after this step, best first.
	 */
	public abstract ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source);

	public abstract void restart();
}
