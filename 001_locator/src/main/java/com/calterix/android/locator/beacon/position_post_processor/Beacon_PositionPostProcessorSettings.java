/*
 * Holds the settings for beacon position post-processing as typed entries in the inherited params
 * map. The entries are keyed by bare names, and each one is seeded with a default in the
 * constructor. Each setting is a key constant, a default constant and a getter/setter pair that
 * reads or writes params through the inherited typed accessors. addNameSpace builds the qualified
 * form of a key under this group's namespace. The typed accessor used for a key must match the
 * type of the default registered for it.
 */
package com.calterix.android.locator.beacon.position_post_processor;

import com.calterix.android.locator.base.FunctionSettings;

class Beacon_PositionPostProcessorSettings extends FunctionSettings{

	/**
	 * Used only as the prefix in addNameSpace; keys in params never carry it.
	 */
	public static final String 	NAMESPACE_BEACON_POSITION_POST_PROCESSOR_SETTINGS	= "Location.Beacon.Position.PostProcessor";
	
	
	/**
	 * Key strings are the literal names stored in params and passed to the inherited
	 * getBoolean/getInt/getFloat; renaming a string changes which entry code and applied settings
	 * address.
	 */
	public static final String 	Key_CalcAccuracy_On					= "CalcAccuracy_On";
	public static final String 	Key_GPSAffinity_On					= "GPSAffinity_On";
	public static final String 	Key_ExcludedRefPoints_On			= "ExcludedRefPoints_On";
	public static final String 	Key_SpaceInterpolation_On			= "SpaceInterpolation_On";
	public static final String	Key_SpaceInterpolation_Value		= "SpaceInterpolation_Value";
	public static final String	Key_FloorChange_On					= "FloorChange_On";
	public static final String 	Key_QualityBarriere_On				= "QualityBarriere_On";

	public static final String 	Key_TimeInterpolation_On		= "TimeInterpolation_On";
	public static final String 	Key_TimeInterpolation_DFactor	= "TimeInterpolation_DFactor";
	public static final String 	Key_TimeInterpolation_PFactor	= "TimeInterpolation_PFactor";


	
	
	
	/**
	 * Every boolean default here is false except Default_TimeInterpolation_On, so a fresh instance
	 * enables only time interpolation.
	 */
	public static final boolean	Default_CalcAccuracy_On					= false;
	
	public static final boolean	Default_GPSAffinity_On					= false;
	
	public static final boolean	Default_ExcludedRefPoints_On			= false;
	
	public static final boolean	Default_SpaceInterpolation_On			= false;
	/**
	 * Registered as an int, so it must be read through getInt, as getSpaceInterpolation_Value
	 * does.
	 */
	public static final int		Default_SpaceInterpolation_Value		= 5;
	
	public static final boolean	Default_FloorChange_On					= false;

	public static final boolean Default_QualityBarriere_On				= false;

	public static final boolean	Default_TimeInterpolation_On			= true;
	/**
	 * Both factors are registered as floats and are read and written only through
	 * getFloat/setFloat.
	 */
	public static final float	Default_TimeInterpolation_DFactor		= 0.1f;
	public static final float	Default_TimeInterpolation_PFactor		= 0.15f;
	
	
	
	
	
	
	
	
	
	
	/**
	 * Joins namespace and key with a colon, e.g. "CalcAccuracy_On" becomes
	 * "Location.Beacon.Position.PostProcessor:CalcAccuracy_On".
	 */
	public static String addNameSpace(String key){
		return NAMESPACE_BEACON_POSITION_POST_PROCESSOR_SETTINGS + ":" + key;
	}
		
	/**
	 * Registers all ten keys with their defaults, so every getter below finds an entry on a new
	 * instance; a key added without a put here has no default entry.
	 */
	public Beacon_PositionPostProcessorSettings() 
	{

		params.put(Key_CalcAccuracy_On, new SetEntry(Default_CalcAccuracy_On));
	
		params.put(Key_GPSAffinity_On, 			new SetEntry(Default_GPSAffinity_On));
	

		params.put(Key_ExcludedRefPoints_On, 	new SetEntry(Default_ExcludedRefPoints_On));
		
		params.put(Key_SpaceInterpolation_On, 	new SetEntry(Default_SpaceInterpolation_On));
		params.put(Key_SpaceInterpolation_Value,new SetEntry(Default_SpaceInterpolation_Value));
		
		params.put(Key_FloorChange_On, 		new SetEntry(Default_FloorChange_On));

		params.put(Key_QualityBarriere_On, 		new SetEntry(Default_QualityBarriere_On));

		params.put(Key_TimeInterpolation_On, 		new SetEntry(Default_TimeInterpolation_On));
		params.put(Key_TimeInterpolation_DFactor, 	new SetEntry(Default_TimeInterpolation_DFactor));
		params.put(Key_TimeInterpolation_PFactor, 	new SetEntry(Default_TimeInterpolation_PFactor));
		
	}
	


	/**
	 * Each getter/setter pair passes its own key constant and returns whatever the inherited
	 * accessor returns.
	 */
	public boolean getCalcAccuracy_On(){
		return getBoolean(Key_CalcAccuracy_On);
	}
	public boolean setCalcAccuracy_On(boolean b) {
		return setBoolean(Key_CalcAccuracy_On, b);
	}
	
	
	
	public boolean getGPSAffinity_On(){
		return getBoolean(Key_GPSAffinity_On);
	}
	public boolean setGPSAffinity_On(boolean b) {
		return setBoolean(Key_GPSAffinity_On, b);
	}
	
	public boolean getExcludedRefPoints_On(){
		return getBoolean(Key_ExcludedRefPoints_On);
	}
	public boolean setExcludedRefPoints_On(boolean b) {
		return setBoolean(Key_ExcludedRefPoints_On, b);
	}
	
	
	
	
	
	public boolean getSpaceInterpolation_On() {
		return getBoolean(Key_SpaceInterpolation_On);
	}
	public boolean setSpaceInterpolation_On(boolean b) {
		return setBoolean(Key_SpaceInterpolation_On, b);
	}
	
	/**
	 * Reads the int entry seeded with 5 unless a setter or applied setting replaced it.
	 */
	public int getSpaceInterpolation_Value() {
		return getInt(Key_SpaceInterpolation_Value);
	}
	public boolean setSpaceInterpolation_Value(int val) {
		return setInt(Key_SpaceInterpolation_Value, val);
	}

	

	public boolean getFloorChange_On(){
		return getBoolean(Key_FloorChange_On);
	}
	public boolean setFloorChange_On(boolean b){
		return setBoolean(Key_FloorChange_On, b);
	}

	
	

	/**
	 * Only the boolean in this group that defaults to true.
	 */
	public boolean getTimeInterpolation_On(){
		return getBoolean(Key_TimeInterpolation_On);
	}
	public boolean setTimeInterpolation_On(boolean b){
		return setBoolean(Key_TimeInterpolation_On, b);
	}

	/**
	 * DFactor defaults to 0.1f and PFactor to 0.15f.
	 */
	public float getTimeInterpolation_DFactor() {
		return getFloat(Key_TimeInterpolation_DFactor);
	}
	public boolean setTimeInterpolation_DFactor(float val) {
		return setFloat(Key_TimeInterpolation_DFactor, val);
	}
	public float getTimeInterpolation_PFactor() {
		return getFloat(Key_TimeInterpolation_PFactor);
	}
	public boolean setTimeInterpolation_PFactor(float val) {
		return setFloat(Key_TimeInterpolation_PFactor, val);
	}
	


	public boolean getQualityBarriere_On() {
		return getBoolean(Key_QualityBarriere_On);
	}
	public boolean setQualityBarriere_On(boolean b) {
		return setBoolean(Key_QualityBarriere_On, b);
	}

}
