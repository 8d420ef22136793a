/*
 * Holds the reference-point pool parameters as entries in the params map inherited from
 * FunctionSettings; the constructor seeds them with defaults, and typed accessors read and write
 * them by plain key. Wifi_RefPointPoolProcessor reads the two flags in init to decide which
 * filters it builds, and passes the tolerance and timeout to the Euclidean-distance filter.
 */
package com.calterix.android.locator.wifi.ref_point_pool_processor;

import com.calterix.android.locator.base.FunctionSettings;

/**
 * Moves parameter and functionality for the settings of the Wifi_RefPointPoolProcessor to a settings class
 * 
 * 
 */
class Wifi_RefPointPoolSettings extends FunctionSettings {

	// collect all keys in one namespace used for this function controller
	public static final String NAMESPACE_REF_POINT_POOL_SETTINGS = "Location.Wifi.RefPointPool";

	// xml key and defaultValue
	public static final String Key_RemoveEmptyRefPoints_On = "RemovEmptyRefPoints_On";
	/**
	 * Both filter flags default to false, so with the defaults init adds no function and
	 * createRefPoints returns the route points unfiltered.
	 */
	public static final boolean Default_RemoveEmptyRefPoints_On = false;

	public static final String Key_RemoveEuclidDist_On = "RemoveEuclidDist_On";
	public static final boolean Default_RemoveEuclidDist_On = false;
	public static final String Key_RemoveEuclidDist_IndoorTolerance = "RemoveEuclidDist_IndoorTolerance";
	/**
	 * This value is used as a radius compared against squared distance: with 500 the barrier is
	 * 250000, so a point 300 right and 400 up (squared distance 250000) is dropped, because the
	 * test is strictly less than.
	 */
	public static final float Default_RemoveEuclidDist_IndoorTolerance = 500;
	public static final String Key_RemoveEuclidDist_ResetTimeout = "RemoveEuclidDist_ResetTimeout";
	/**
	 * Scales how fast the Euclidean filter widens while it keeps no point: after 10 s without
	 * points, the tolerance becomes 500 * (1 + 10 * 10/20) = 3000.
	 */
	public static final int Default_RemoveEuclidDist_ResetTimeout = 20;
		
	/**
	 * Build a full key for the settings hashmap by adding the namespace of this function
	 */
	public static String addNameSpace(final String key) {
		// For example, addNameSpace(Key_RemoveEuclidDist_On) yields
		// "Location.Wifi.RefPointPool:RemoveEuclidDist_On".
		return NAMESPACE_REF_POINT_POOL_SETTINGS + ":" + key;
	}

	//---------------------------------------------------------------------------------------//
	// setter and getter of parameter values //
	//---------------------------------------------------------------------------------------//		
	
	public boolean getRemoveEmptyRefPoints_On() {
		return getBoolean(Key_RemoveEmptyRefPoints_On);
	}

	public boolean setRemoveEmptyRefPoints_On(boolean value) {
		return setBoolean(Key_RemoveEmptyRefPoints_On, value);
	}

	public boolean setRemoveEuclidDist_On(boolean value) {
		return setBoolean(Key_RemoveEuclidDist_On, value);
	}

	public boolean getRemoveEuclidDist_On() {
		return getBoolean(Key_RemoveEuclidDist_On);
	}

	public boolean setRemoveEuclidDist_IndoorTolerance(float value) {
		return setFloat(Key_RemoveEuclidDist_IndoorTolerance, value);
	}

	public float getRemoveEuclidDist_IndoorTolerance() {
		return getFloat(Key_RemoveEuclidDist_IndoorTolerance);
	}

	public boolean setRemoveEuclidDist_ResetTimeout(int value) {
		return setInt(Key_RemoveEuclidDist_ResetTimeout, value);
	}

	public int getRemoveEuclidDist_ResetTimeout() {
		return getInt(Key_RemoveEuclidDist_ResetTimeout);
	}
	

	/**
	 * Constructor
	 */
	public Wifi_RefPointPoolSettings() {
		params.put(Key_RemoveEmptyRefPoints_On, new SetEntry(Default_RemoveEmptyRefPoints_On));
		params.put(Key_RemoveEuclidDist_On, new SetEntry(Default_RemoveEuclidDist_On));
		params.put(Key_RemoveEuclidDist_IndoorTolerance, new SetEntry(Default_RemoveEuclidDist_IndoorTolerance));
		params.put(Key_RemoveEuclidDist_ResetTimeout, new SetEntry(Default_RemoveEuclidDist_ResetTimeout));
		
	}
}
