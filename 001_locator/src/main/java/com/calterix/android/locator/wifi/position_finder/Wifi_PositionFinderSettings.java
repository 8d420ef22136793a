package com.calterix.android.locator.wifi.position_finder;

import com.calterix.android.locator.base.FunctionSettings;

/**
 * Settings for the {@link Wifi_PositionFinder} class
 */
class Wifi_PositionFinderSettings extends FunctionSettings
{
	/**
	 * namespace for settings map
	 */
	public static final String NAMESPACE_POSITION_FINDER_SETTINGS = "Location.Wifi.PositionFinder";
	/**
	 * {@link #getNormalDistribution_On()}
	 */
	public static final String Key_NormalDistribution_On = "NormalDistribution_On";
	/**
	 * {@link #getNormalDistribution_Factor()}
	 */
	public static final String Key_NormalDistribution_Factor = "NormalDistribution_Factor";
	/**
	 * {@link #getNormalDistribution_UseNegOn()}
	 */
	public static final String Key_NormalDistribution_UseNegOn = "NormalDistribution_UseNegOn";
	/**
	 * {@link #getNormalDistribution_Mode()}
	 */
	public static final String Key_NormalDistribution_Mode = "NormalDistribution_Mode";
	
	/**
	 * returns the key prefixed with the namespace (#NAMESPACE_POSITION_FINDER_SETTINGS + ":" + name)
	 */
	public static String addNameSpace(String name)	{    	
		// For example, "NormalDistribution_On" becomes
		// "Location.Wifi.PositionFinder:NormalDistribution_On".
		return  NAMESPACE_POSITION_FINDER_SETTINGS + ":" + name;
	}
	
	/**
	 * default value for {@link #getNormalDistribution_UseNegOn()}
	 */
	public final static boolean Default_NormalDistribution_UseNegOn=true;	
	/**
	 * default value for {@link #getNormalDistribution_On()}
	 */
	public final static boolean Default_NormalDistribution_On=true;	
	/**
	 * default value for {@link #getNormalDistribution_Factor()}
	 */
	public final static float Default_NormalDistribution_Factor=1;
	/**
	 * default value for {@link #getNormalDistribution_Mode()}
	 */
	public final static int Default_NormalDistribution_Mode=Wifi_FunctionNormalDistribution.MODE_POSITIVE_PROP;
	
	
	/**
	 * NormalDistribution function is enabled
	 */
	public boolean getNormalDistribution_On()
	{
		// The params map is keyed by the bare key, without the namespace prefix.
		return getBoolean(Wifi_PositionFinderSettings.Key_NormalDistribution_On);
	}
	
	/**
	 * NormalDistribution function is enabled
	 */
	public void setNormalDistribution_On(boolean value)
	{
		setBoolean(Wifi_PositionFinderSettings.Key_NormalDistribution_On,value);
	}	
	
	
	/**
	 * NormalDistribution must use the negative criterium
	 */
	public boolean getNormalDistribution_UseNegOn()
	{
		return getBoolean(Wifi_PositionFinderSettings.Key_NormalDistribution_UseNegOn);
	}
	
	/**
	 * NormalDistribution must use the negative criterium
	 */
	public void setNormalDistribution_UseNegOn(boolean value)
	{
		setBoolean(Wifi_PositionFinderSettings.Key_NormalDistribution_UseNegOn,value);
	}


	/**
	 * factor for the normal distribution
	 */
	public float getNormalDistribution_Factor()
	{
		// A factor of 0 on the only enabled function makes the weighted mean in
		// Wifi_PositionFinder 0/0.
		return getFloat(Wifi_PositionFinderSettings.Key_NormalDistribution_Factor);
	}
	
	/**
	 * factor for the normal distribution
	 */
	public void setNormalDistribution_Factor(float value)
	{
		setFloat(Wifi_PositionFinderSettings.Key_NormalDistribution_Factor,value);
	}




	/**
	 * mode for the normal distribution. can be MODE_POSITIVE_PROP, MODE_NEGATIVE_PROP  or MODE_AVERAGE_PROP
	 */
	public int getNormalDistribution_Mode()
	{
		// Expected values are the MODE_ constants 1..3 of Wifi_FunctionNormalDistribution. No
		// range check is done here.
		return getInt(Wifi_PositionFinderSettings.Key_NormalDistribution_Mode);
	}
	
	/**
	 * mode for the normal distribution. can be MODE_POSITIVE_PROP, MODE_NEGATIVE_PROP  or MODE_AVERAGE_PROP
	 */
	public void setNormalDistribution_Mode(int value)
	{
		setInt(Wifi_PositionFinderSettings.Key_NormalDistribution_Mode,value);
	}


	
	/**
	 * creates and initializes 
	 */
	public Wifi_PositionFinderSettings()
	{
		// Every key gets its default entry at construction. A new setting needs both a key
		// constant and an entry here, with a default of the matching type.
		params.put(Key_NormalDistribution_On,new SetEntry(Default_NormalDistribution_On));
		params.put(Key_NormalDistribution_Factor,new SetEntry(Default_NormalDistribution_Factor));
		params.put(Key_NormalDistribution_UseNegOn,new SetEntry(Default_NormalDistribution_UseNegOn));
		params.put(Key_NormalDistribution_Mode,new SetEntry(Default_NormalDistribution_Mode));
	}
}
