/*
 * Holds the settings for the reference-point pool as typed entries in the inherited params map.
 * The constructor seeds all four keys with defaults, and typed getter/setter pairs read and write
 * them. Beacon_RefPointPoolProcessor reads the remove-empty-and-weak flag from here to decide
 * which functions it adds to its chain.
 */
package com.calterix.android.locator.beacon.ref_point_pool_processor;

import com.calterix.android.locator.base.FunctionSettings;

class Beacon_RefPointPoolSettings extends FunctionSettings{

	public static final String 	NAMESPACE_REF_POINT_POOL_SETTINGS	= "Location.Beacon.RefPointPool";
	

	/**
	 * The stored key string is "RemovEmptyAndWeakRefPoints_On", which is spelled differently from
	 * the constant's name; settings applied by key must use this exact string.
	 */
	public static final String 	Key_RemoveEmptyAndWeakRefPoints_On	= "RemovEmptyAndWeakRefPoints_On";

	public static final String 	Key_RemoveEuclidDist_On				= "RemoveEuclidDist_On";
	public static final String 	Key_RemoveEuclidDist_IndoorTolerance= "RemoveEuclidDist_IndoorTolerance";
	public static final String 	Key_RemoveEuclidDist_ResetTimeout	= "RemoveEuclidDist_ResetTimeout";
	
	
	
	/**
	 * On by default, so a processor built with defaults filters out empty and weak reference
	 * points.
	 */
	public static final boolean 	Default_RemoveEmptyAndWeakRefPoints_On		= true;
	
	public static final boolean 	Default_RemoveEuclidDist_On					= false;
	/**
	 * Registered as a float and an int, so they must be read through getFloat and getInt
	 * respectively.
	 */
	public static final float		Default_RemoveEuclidDist_IndoorTolerance	= 500f;
	public static final int			Default_RemoveEuclidDist_ResetTimeout		= 20;
	
	
	
	
	/**
	 * Joins namespace and key with a colon, e.g. "RemoveEuclidDist_On" becomes
	 * "Location.Beacon.RefPointPool:RemoveEuclidDist_On".
	 */
	public static String addNameSpace(String key){
		return NAMESPACE_REF_POINT_POOL_SETTINGS + ":" + key;
	}
		
	/**
	 * Every getter below relies on this constructor having put its key; a missing put leaves that
	 * key without a default entry.
	 */
	public Beacon_RefPointPoolSettings() 
	{

		params.put(Key_RemoveEmptyAndWeakRefPoints_On, new SetEntry(Default_RemoveEmptyAndWeakRefPoints_On));
	

		params.put(Key_RemoveEuclidDist_On, new SetEntry(Default_RemoveEuclidDist_On));
		params.put(Key_RemoveEuclidDist_IndoorTolerance, new SetEntry(Default_RemoveEuclidDist_IndoorTolerance));
		params.put(Key_RemoveEuclidDist_ResetTimeout, new SetEntry(Default_RemoveEuclidDist_ResetTimeout));
		
	}
	

	
	
	public boolean getRemoveEmptyAndWeakRefPoints_On(){
		return getBoolean(Key_RemoveEmptyAndWeakRefPoints_On);
	}
	
	public boolean setRemoveEmptyAndWeakRefPoints_On(boolean b){
		return setBoolean(Key_RemoveEmptyAndWeakRefPoints_On, b);
	}
	
	
	
	
	public boolean setRemoveEuclidDist_On(boolean b){
		return setBoolean(Key_RemoveEuclidDist_On, b);
	}
	
	public boolean getRemoveEuclidDist_On(){
		return getBoolean(Key_RemoveEuclidDist_On);
	}
	

	public boolean setRemoveEuclidDist_IndoorTolerance(float tolerance){
		return setFloat(Key_RemoveEuclidDist_IndoorTolerance, tolerance);
	}
	public float getRemoveEuclidDist_IndoorTolerance(){
		return getFloat(Key_RemoveEuclidDist_IndoorTolerance);
	}

	public boolean setRemoveEuclidDist_ResetTimeout(int tolerance){
		return setInt(Key_RemoveEuclidDist_ResetTimeout, tolerance);
	}
	public int getRemoveEuclidDist_ResetTimeout(){
		return getInt(Key_RemoveEuclidDist_ResetTimeout);
	}
	
}
