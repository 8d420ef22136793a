/*
 * Scores how well a stored reference point matches a live scan. Scanned access points are taken
 * strongest first, skipping any the reference route map does not know. For each one, the normal
 * density of the reference strength around the scanned strength is divided by the peak density at
 * the reference strength. These ratios are multiplied and their geometric mean returned.
 * getProbability memoizes densities in 101×101 tables and reconfigures the one shared
 * NormalDistribution on every cache miss.
 */
package com.calterix.android.locator.wifi.position_finder;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.NormalDistribution;
import com.calterix.android.locator.wifi.AccessPointInfo;
import com.calterix.android.locator.wifi.Wifi_MacAdrRouteHelper;
import com.calterix.android.locator.wifi.Wifi_RefPointCompact;
import com.calterix.android.locator.wifi.Wifi_ReferenceRouteMap;
import com.calterix.android.locator.wifi.Wifi_Scan;

import java.util.Set;
import java.util.TreeMap;

public class Wifi_FunctionNormalDistribution
extends Wifi_PositionFinderFunction
{


	private NormalDistribution normalDistribution;
	
	/**
	 * These are caches indexed by [expected][measured] strength in percent, 0..100.
	 */
	private boolean [][] fAvailable = new boolean[101][101];
	/**
	 * Only entries whose flag in fAvailable is set hold a computed value; the zero defaults are
	 * not densities.
	 */
	private float [][] f =  new float[101][101];
	
	public static final int MODE_POSITIVE_PROP = 1;
	public static final int MODE_NEGATIVE_PROP = 2;
	public static final int MODE_AVERAGE_PROP = 3;
	
	private boolean useNegCriterium;
	
	
	private int mode;
	
	public Wifi_FunctionNormalDistribution()
	{
		super("NormalDistributionFunction");
		mode=MODE_AVERAGE_PROP;
		init();
	}
	
	public void setMode(int value)
	{
		mode=value;
	}
	
	
	public void setUseNegCriterium(boolean value)
	{
		this.useNegCriterium = value;
	}
	
	protected void init()
	{
		normalDistribution = new NormalDistribution();
	}
	

	
	/**
	 * Spread grows linearly from 2 at expected 0 to 10 at expected 30 and stays 10 above; e.g.
	 * expected 15 gives q 0.5 and sigma 2 + 8 × 0.5 = 6.
	 */
	protected double getSigma(double expected)
	{
		double sigmaMin = 2.0;
		double sigmaMax = 10.0;
		
		double q = expected/30.0;
		if (q>1) {
			q=1.0;
		}
		
		return sigmaMin + (sigmaMax - sigmaMin)*q;
	}
	
	

	private final double PROP_AP_ALREADY_EXISTS = 0.8;
	private final double PROP_SEEN_IF_AP_EXISTS=0.8;
	private final double PROP_AP_IN_SCAN = PROP_SEEN_IF_AP_EXISTS*PROP_SEEN_IF_AP_EXISTS;
	
	
	/**
	 * scan scale is from 0..10; rises linearly from 0.5 at 0 to 1.0 at 10 and above.
	 */
	protected double getNegProbability(double x)
	{
		double max=10;
		if (x>=max) {
			return 1.0;
		}
		// E.g. x = 4 gives 0.5 + 0.5 × 4 / 10 = 0.7.
		return 0.5 + 0.5*(x)/max;
	}
	

	
	@Override
	public void restart() {
	}
	
	/**
	 * Both arguments must lie in 0..100 to index the caches. Each pair is computed once; because
	 * getSigma depends only on the expected value, cached entries never go stale.
	 */
	protected double getProbability(int expectedValue, int value)
	{
		if (fAvailable[expectedValue][value])
		{
			return f[expectedValue][value];
		}
		else
		{
			double sigma = getSigma(expectedValue);
			normalDistribution.setExpectedValue(expectedValue);
			normalDistribution.setSigma(sigma);
			double currentProb = normalDistribution.f(value);
			fAvailable[expectedValue][value]=true;
			f[expectedValue][value] = (float) currentProb;
			return f[expectedValue][value];
		}
		
	}

	
	public double calcCompact(Wifi_RefPointCompact refPoint, Wifi_Scan wifiScan)
	{		
		TreeMap<Long,Integer> scanAccessPointSignalStrengthByMacAdr = wifiScan.getScanCompcact().getSignalStrengthByMacAddresses();
		
		double posResult=1;
		double countResults=0;
		
		int useAPCount=5;
		
        
		TreeMap<Long,Integer> refAccessPointSignalStrengthByMacAdr = refPoint.getRefScan().getSignalStrengthByMacAddresses();
		
		// access points sorted by quality 1, strongest first
		
		AccessPointInfo[] scanApInfos;
		
			scanApInfos = wifiScan.getSortedAccessPointInfosByQuality1MaxFirst().toArray(new AccessPointInfo[0]);
		
		AccessPointInfo scanedApInfo;
		
		
		// only access points known to the reference route map are considered
		Wifi_ReferenceRouteMap wifiRefRouteMap = LocationServiceBundleDataProvider.getInstance().getWifiRefRouteMap();
		Set<MacAddress> allMacAdr=null;
		// If the route map or its helper is absent, allMacAdr stays null and no access point is
		// filtered out.
		if (wifiRefRouteMap!=null) {
			Wifi_MacAdrRouteHelper macAdrHelper = wifiRefRouteMap.getMacAdrRouteHelper();
			if (macAdrHelper!=null) {
				allMacAdr = macAdrHelper.getAllMacAdresses();
			}
		}
		
		for (int i=0; i < scanApInfos.length; i++)
		{
			scanedApInfo = scanApInfos[i];
			
			MacAddress macAdr = scanedApInfo.getMacAddress();
			if (allMacAdr!=null) {
				if (!allMacAdr.contains(macAdr)) {
					continue;
				}
			}
			
			
			long scanedAPMacAdr = scanedApInfo.getMacAddress().getLongVal();
			
			
			// An access point missing from the reference point is scored as strength 0 rather than
			// skipped.
			int signalStrengthInRefPoint=0;
			if (refAccessPointSignalStrengthByMacAdr.containsKey(scanedAPMacAdr))
			{
				signalStrengthInRefPoint = refAccessPointSignalStrengthByMacAdr.get(scanedAPMacAdr).intValue();
			}
			// The compact scan map must hold every access point in the sorted list.
			int signalStrengthInScan = scanAccessPointSignalStrengthByMacAdr.get(scanedAPMacAdr).intValue();
			
			// probability of measuring the reference strength given the scanned strength
			double currentProb;
			
			currentProb = getProbability(signalStrengthInScan, signalStrengthInRefPoint);
			
			
			countResults++;			
			
			// The floor keeps one far-off access point from zeroing the whole product.
			if (currentProb < 0.001) // at least 0.001
			{
				currentProb=0.001;
			}
			

			double currentX=posResult;
			
			// relative to the density at the reference strength itself
			double currentY = currentProb / getProbability(signalStrengthInRefPoint, signalStrengthInRefPoint);
			
			// E.g. scan 30, reference 20: sigma 10 gives 0.0399 × e^-0.5 ≈ 0.0242, and the peak at
			// 20 with sigma 7.33 is ≈ 0.0544, so the factor is ≈ 0.445. Because the two sigmas
			// differ, a factor can exceed 1.
			posResult = currentX * currentY;
			
			// Post-decrement from 5 makes the test true only after the sixth counted access point,
			// so at most six enter the product.
			if ((useAPCount--)<=0)
			{
				break;
			}
			
		}
		
		// With no counted access point the score defaults to 0.9.
		double logPosResult=0.9;
		if (countResults>0)
		{
			// geometric mean of the per access point factors
			double expo = 1.0/countResults;
			logPosResult = Math.pow(posResult,expo);
		}
		
		return logPosResult;
	}

}
