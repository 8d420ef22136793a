/*
 * Ranks reference points by how well each matches a scan. init builds the list of scoring
 * functions from a settings object. It runs lazily from defaults on the first getPossiblePositions
 * call, or whenever notifySettingsChanged gets a change reported by doApplyAndReturnChanged. Each
 * reference point is wrapped in compact form and scored as the factor-weighted average of all
 * function results. The positions are returned sorted best first.
 */
package com.calterix.android.locator.wifi.position_finder;

import com.calterix.android.locator.interfaces.ISettingsChanged;
import com.calterix.android.locator.wifi.Wifi_Position;
import com.calterix.android.locator.wifi.Wifi_RefPoint;
import com.calterix.android.locator.wifi.Wifi_RefPointCompact;
import com.calterix.android.locator.wifi.Wifi_Scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Wifi_PositionFinder 
implements ISettingsChanged
{
	@Override
	public void notifySettingsChanged(String key, String value) {
			// A settings change arriving before any init starts from the constructor defaults of
			// Wifi_PositionFinderSettings.
			if (settings==null) {
				settings = new Wifi_PositionFinderSettings();
			}
			// Rebuilding creates new function objects, so the old ones and their density caches
			// are discarded.
			if (settings.doApplyAndReturnChanged(key, value))
			{
				init(settings);
			}			
	}
	private boolean isInitDone=false;
	private ArrayList<Wifi_PositionFinderFunction> functions;
	private Wifi_PositionFinderSettings settings;

	
	/**
	 * Produces the same values the settings constructor sets as defaults: enabled, negative
	 * criterion on, factor 1, positive-probability mode.
	 */
	private Wifi_PositionFinderSettings buildSettingsByAppConfigAndDefault()
	{
		Wifi_PositionFinderSettings resultSettings = new Wifi_PositionFinderSettings();
		
		boolean normalDistributionOn = true;
		resultSettings.setNormalDistribution_On(normalDistributionOn);
		
		boolean normalDistributionUseNegOn=true;
		resultSettings.setNormalDistribution_UseNegOn(normalDistributionUseNegOn);
		
		float factor = Wifi_PositionFinderSettings.Default_NormalDistribution_Factor;
		int mode = Wifi_FunctionNormalDistribution.MODE_POSITIVE_PROP;
		resultSettings.setNormalDistribution_Mode(mode);
		resultSettings.setNormalDistribution_Factor(factor);
		
		return resultSettings;
	}
	
	/**
	 * comparator to sort wifi positions
	 * => max value first
	 */
	private class WifiPositionComparator
	implements Comparator<Wifi_Position>
	{
		@Override
		public int compare(Wifi_Position wifiPos1, Wifi_Position wifiPos2) {
			
			double result1=wifiPos1.getResult();
			double result2=wifiPos2.getResult();
			// The reversed sign order puts larger results first; equal results compare as 0.
			if (result1<result2) {
				return 1;
			} 
			if (result1>result2) {
				return -1;
			}
			return 0;
		}
	}
	private final WifiPositionComparator wifiPositionComparator = new WifiPositionComparator();

	

	protected void init(Wifi_PositionFinderSettings settings)
	{
		functions  = new ArrayList<Wifi_PositionFinderFunction>();
		
		// With the function switched off the list stays empty.
		if (settings.getNormalDistribution_On())
		{
			Wifi_FunctionNormalDistribution normalDistributionFunction = new Wifi_FunctionNormalDistribution();
			normalDistributionFunction.setFactor(settings.getNormalDistribution_Factor());
			
			normalDistributionFunction.setUseNegCriterium(settings.getNormalDistribution_UseNegOn());
			normalDistributionFunction.setMode(settings.getNormalDistribution_Mode());
			functions.add(normalDistributionFunction);
		}
		
		this.settings = settings;
		
		isInitDone=true;
	}

	

	protected double calcFunctionResultCompact(Wifi_RefPointCompact refPointCompact, Wifi_Scan scan)
	{
		double functionFactors = 0.0;
		double functionValues=0.0;
		for (Wifi_PositionFinderFunction function : functions) {
			double functionValue = function.calcCompact(refPointCompact, scan);
			// E.g. one function with factor 1 and value 0.7 yields 0.7 / 1 = 0.7; factors set each
			// function's weight, not the range of the final score.
			functionValues += functionValue*function.getFactor();
			functionFactors += function.getFactor();
		}
		return functionValues/functionFactors;
	}
	

	public ArrayList<Wifi_Position> getPossiblePositions(ArrayList<Wifi_RefPoint> refPoints, Wifi_Scan scan)
	{
		
		// Settings applied by a notification that changed nothing leave this flag false, so they
		// are replaced here by freshly built defaults.
		if (!isInitDone)
		{
			init(buildSettingsByAppConfigAndDefault());
		}
		ArrayList<Wifi_Position> result = new ArrayList<Wifi_Position>();
		
		for (Wifi_RefPoint refPoint : refPoints) {
			
			Wifi_RefPointCompact refPointCompact = new Wifi_RefPointCompact(refPoint);
			
			Wifi_Position resultItem = new Wifi_Position();
			resultItem.setResult(this.calcFunctionResultCompact(refPointCompact, scan));
			resultItem.setRefPoint(refPoint);
			result.add(resultItem);
		}

		// sort descending by resultItem.getResult() (highest first)
		Collections.sort(result,this.wifiPositionComparator);
	
		return result;
	}
	
	
	public String [] dumpSettings()
	{
		// Before any settings exist, an empty array is returned.
		if (settings!=null) {
			return settings.dumpSettings();
		}
		return new String[0];
	
	}

}
