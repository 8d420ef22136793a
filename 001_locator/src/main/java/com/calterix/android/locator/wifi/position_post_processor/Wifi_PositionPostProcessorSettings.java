/*
 * Holds the tunable parameters of the Wi-Fi position post-processing step as key/value entries in
 * the params map inherited from FunctionSettings. The constructor seeds every key with its
 * default, the typed getters read an entry back by its plain key, and the setters pass a new value
 * to the base class and return its boolean result. Keys are stored without a namespace;
 * addNameSpace builds the prefixed form when a caller needs it. Each key is read and written only
 * through the accessor whose type matches its default.
 */
package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.base.FunctionSettings;

/**
 * Moves parameter and functionality for the settings of the Wifi_PostProcessor to a settings class
 * 
 * 
 */
class Wifi_PositionPostProcessorSettings extends FunctionSettings {

	// collect all keys in one namespace used for this function controller
	public static final String NAMESPACE_WIFI_POSITION_POST_PROCESSOR_SETTINGS =
		"Location.Wifi.Position.PostProcessor";

	// xml key and defaultValue
	public static final String Key_CalcAccuracy_On = "CalcAccuracy_On";
	/**
	 * Seven of the entries are boolean flags; of these only GPSAffinity_On and
	 * TimeInterpolation_On default to true, and the rest start off.
	 */
	public static final boolean Default_CalcAccuracy_On = false;
	public static final String Key_GPSAffinity_On = "GPSAffinity_On";
	public static final boolean Default_GPSAffinity_On = true;
	public static final String Key_ExcludedRefPoints_On = "ExcludedRefPoints_On";
	public static final boolean Default_ExcludedRefPoints_On = false;
	public static final String Key_SpaceInterpolation_On = "SpaceInterpolation_On";
	public static final boolean Default_SpaceInterpolation_On = false;
	public static final String Key_SpaceInterpolation_Value = "SpaceInterpolation_Value";
	/**
	 * This is the only int entry: it is seeded as an int and accessed only through getInt and
	 * setInt.
	 */
	public static final int Default_SpaceInterpolation_Value = 5;
	public static final String Key_FloorChange_On = "FloorChange_On";
	public static final boolean Default_FloorChange_On = false;
	public static final String Key_QualityBarriere_On = "QualityBarriere_On";
	public static final boolean Default_QualityBarriere_On = false;
	public static final String Key_TimeInterpolation_On = "TimeInterpolation_On";
	public static final boolean Default_TimeInterpolation_On = true;
	public static final String Key_TimeInterpolation_DFactor = "TimeInterpolation_DFactor";
	/**
	 * The two time-interpolation factors are the only float entries, defaulting to 0.10 and 0.15.
	 */
	public static final float Default_TimeInterpolation_DFactor = 0.10f;
	public static final String Key_TimeInterpolation_PFactor = "TimeInterpolation_PFactor";
	public static final float Default_TimeInterpolation_PFactor = 0.15f;

	/**
	 * Build a full key for the settings hashmap by adding the namespace of this function
	 */
	public static String addNameSpace(final String key) {
		// For example, addNameSpace(Key_FloorChange_On) yields
		// "Location.Wifi.Position.PostProcessor:FloorChange_On", while the params map itself is
		// filled with the unprefixed keys.
		return NAMESPACE_WIFI_POSITION_POST_PROCESSOR_SETTINGS + ":" + key;
	}

	// ---------------------------------------------------------------------------------------//
	// setter and getter of parameter values //
	// ---------------------------------------------------------------------------------------//

	public boolean getCalcAccuracy_On() {
		// Each getter looks up its entry by the plain key that the constructor seeded.
		return getBoolean(Key_CalcAccuracy_On);
	}

	/**
	 * Each setter returns whatever the matching base-class setter returns for that key.
	 */
	public boolean setCalcAccuracy_On(boolean value) {
		return setBoolean(Key_CalcAccuracy_On, value);
	}

	public boolean getGPSAffinity_On() {
		return getBoolean(Key_GPSAffinity_On);
	}

	public boolean setGPSAffinity_On(boolean value) {
		return setBoolean(Key_GPSAffinity_On, value);
	}

	public boolean getExcludedRefPoints_On() {
		return getBoolean(Key_ExcludedRefPoints_On);
	}

	public boolean setExcludedRefPoints_On(boolean value) {
		return setBoolean(Key_ExcludedRefPoints_On, value);
	}

	public boolean getSpaceInterpolation_On() {
		return getBoolean(Key_SpaceInterpolation_On);
	}

	public boolean setSpaceInterpolation_On(boolean value) {
		return setBoolean(Key_SpaceInterpolation_On, value);
	}

	public int getSpaceInterpolation_Value() {
		return getInt(Key_SpaceInterpolation_Value);
	}

	public boolean setSpaceInterpolation_Value(int value) {
		// Takes an int, matching the int default seeded for this key.
		return setInt(Key_SpaceInterpolation_Value, value);
	}

	public boolean getFloorChange_On() {
		return getBoolean(Key_FloorChange_On);
	}

	public boolean setFloorChange_On(boolean value) {
		return setBoolean(Key_FloorChange_On, value);
	}

	public boolean getTimeInterpolation_On() {
		return getBoolean(Key_TimeInterpolation_On);
	}

	public boolean setTimeInterpolation_On(boolean value) {
		return setBoolean(Key_TimeInterpolation_On, value);
	}

	public float getTimeInterpolation_DFactor() {
		return getFloat(Key_TimeInterpolation_DFactor);
	}

	public boolean setTimeInterpolation_DFactor(float value) {
		// Takes a float, because the key was seeded with a float default.
		return setFloat(Key_TimeInterpolation_DFactor, value);
	}

	public float getTimeInterpolation_PFactor() {
		return getFloat(Key_TimeInterpolation_PFactor);
	}

	public boolean setTimeInterpolation_PFactor(float value) {
		return setFloat(Key_TimeInterpolation_PFactor, value);
	}

	public boolean getQualityBarriere_On() {
		return getBoolean(Key_QualityBarriere_On);
	}

	public boolean setQualityBarriere_On(boolean value) {
		return setBoolean(Key_QualityBarriere_On, value);
	}

	/**
	 * Constructor
	 */
	public Wifi_PositionPostProcessorSettings() {

		// string value pairs
		params.put(Key_CalcAccuracy_On, new SetEntry(Default_CalcAccuracy_On));
		// The static type of each default constant selects which SetEntry constructor overload
		// Java calls, so the boolean, int and float entries each keep their own type.
		params.put(Key_GPSAffinity_On, new SetEntry(Default_GPSAffinity_On));
		params.put(Key_ExcludedRefPoints_On, new SetEntry(Default_ExcludedRefPoints_On));
		params.put(Key_SpaceInterpolation_On, new SetEntry(Default_SpaceInterpolation_On));
		params.put(Key_SpaceInterpolation_Value, new SetEntry(Default_SpaceInterpolation_Value));
		params.put(Key_FloorChange_On, new SetEntry(Default_FloorChange_On));
		params.put(Key_QualityBarriere_On, new SetEntry(Default_QualityBarriere_On));
		params.put(Key_TimeInterpolation_On, new SetEntry(Default_TimeInterpolation_On));
		params.put(Key_TimeInterpolation_DFactor, new SetEntry(Default_TimeInterpolation_DFactor));
		// That makes ten entries in all, one for each key constant declared above.
		params.put(Key_TimeInterpolation_PFactor, new SetEntry(Default_TimeInterpolation_PFactor));
	}
}
