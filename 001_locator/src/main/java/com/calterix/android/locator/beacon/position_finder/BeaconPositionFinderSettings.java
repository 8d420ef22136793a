/*
 * Holds the four tunable values of the beacon position finder in the params map inherited from
 * FunctionSettings. The constructor seeds that map with defaults, and typed accessors keyed by the
 * Key_ constants read and write it. These keys are the identifiers that BeaconPositionFinder
 * passes to doApplyAndReturnChanged, and addNameSpace prefixes them with the finder namespace.
 */
package com.calterix.android.locator.beacon.position_finder;

import com.calterix.android.locator.base.FunctionSettings;

public class BeaconPositionFinderSettings extends FunctionSettings {
	public static final String NAMESPACE_POSITION_FINDER_SETTINGS = "Location.Beacon.PositionFinder";
	public static final String Key_NormalDistribution_On = "NormalDistribution_On";
	public static final String Key_NormalDistribution_Factor = "NormalDistribution_Factor";
	public static final String Key_NormalDistribution_UseNegOn = "NormalDistribution_UseNegOn";
	public static final String Key_NormalDistribution_Mode= "NormalDistribution_Mode";

	/**
	 * Joins namespace and key with a colon, e.g. NormalDistribution_On becomes
	 * Location.Beacon.PositionFinder:NormalDistribution_On.
	 */
	public static String addNameSpace(String key) {
		return NAMESPACE_POSITION_FINDER_SETTINGS + ":" + key;
	}
	
	public static final boolean Default_NormalDistribution_UseNegOn = false;
	public static final boolean Default_NormalDistribution_On = true;
	public static final float Default_NormalDistribution_Factor = 1.0f;
	/**
	 * Mode 1, the positive-probability mode constant of the normal-distribution function.
	 */
	public static final int Default_NormalDistribution_Mode= BeaconFunctionNormalDistribution.MODE_POSITIVE_PROP;

	public boolean getNormalDistribution_On() {
		return getBoolean(Key_NormalDistribution_On);
	}
	public void setNormalDistribution_On(boolean value) {
		setBoolean(Key_NormalDistribution_On, value);
	}

	public boolean getNormalDistribution_UseNegOn() {
		return getBoolean(Key_NormalDistribution_UseNegOn);
	}

	public void setNormalDistribution_UseNegOn(boolean value) {
		setBoolean(Key_NormalDistribution_UseNegOn, value);
	}

	public float getNormalDistribution_Factor() {
		return getFloat(Key_NormalDistribution_Factor);
	}

	public void setNormalDistribution_Factor(float value) {
		setFloat(Key_NormalDistribution_Factor, value);
	}
	
	public int getNormalDistribution_Mode() {
		return getInt(Key_NormalDistribution_Mode);
	}
	public void setNormalDistribution_Mode(int value) {
		setInt(Key_NormalDistribution_Mode, value);
	}

		
	/**
	 * Each key read by the getters gets a default entry here, wrapped in a SetEntry of the
	 * matching type.
	 */
	public BeaconPositionFinderSettings() {
		params.put(Key_NormalDistribution_On, new SetEntry(Default_NormalDistribution_On));
		params.put(Key_NormalDistribution_Factor, new SetEntry(Default_NormalDistribution_Factor));
		params.put(Key_NormalDistribution_UseNegOn, new SetEntry(Default_NormalDistribution_UseNegOn));
		params.put(Key_NormalDistribution_Mode, new SetEntry(Default_NormalDistribution_Mode));
	}
}
