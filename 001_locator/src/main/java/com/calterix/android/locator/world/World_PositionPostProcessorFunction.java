package com.calterix.android.locator.world;

/**
 * One step of the world post processing: may change pos in place and returns the resulting position.
 */
abstract class World_PositionPostProcessorFunction {
	public abstract World_Position apply(World_Position pos);
}
