package com.calterix.android.maps;

/**
 * Per the docs: start prepares, nextStep runs one step, and isDone reports completion.
 */
interface IMapAnimation
{
	/**
	 * Prepare animation.
	 */
	void start();
	
	/**
	 * Runs next animation step.
	 */
	void nextStep();
	
	/**
	 * Determinates wheter the animation is finished.
	 * @return true if finished, otherwise false 
	 */
	boolean isDone();
}
