/*
 * Scores how well a beacon scan matches one reference point. For each scanned beacon that the
 * reference route map knows, the scanned signal strength becomes the mean of a normal curve whose
 * width grows with that strength. The reference point's strength for the same beacon is evaluated
 * on that curve. The result is divided by the value the reference strength gets on a curve
 * centered on itself. calc multiplies these ratios and reduces them to their geometric mean. Curve
 * values are cached per integer pair, so the arrays bound the usable strengths to 0 through 100.
 */
package com.calterix.android.locator.beacon.position_finder;

import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.beacon.BeaconInfo;
import com.calterix.android.locator.beacon.Beacon_MacAdrRouteHelper;
import com.calterix.android.locator.beacon.Beacon_RefPoint;
import com.calterix.android.locator.beacon.Beacon_ReferenceRouteMap;
import com.calterix.android.locator.beacon.Beacon_Scan;
import com.calterix.android.locator.bundle.LocationServiceBundleDataProvider;
import com.calterix.android.locator.math.NormalDistribution;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

class BeaconFunctionNormalDistribution extends BeaconPositionFinderFunction {

	public static final int MODE_POSITIVE_PROP = 1;
	public static final int MODE_NEGATIVE_PROP = 2;
	public static final int MODE_AVERAGE_PROP = 3;

	private NormalDistribution normalDistribution;
	
	// cache of already computed probabilities, indexed by [expectedValue][value]
	private boolean fAvailable[][] = new boolean[101][101];
	private float f[][] = new float[101][101];
	
	private boolean useNegCriterium;
	
	private final double PROP_AP_ALREADY_EXISTS = 0.80;
	private final double PROP_SEEN_IF_AP_EXISTS = 0.80;
	private final double PROP_AP_IN_SCAN = 0.80 * 0.80;
	private int mode = MODE_AVERAGE_PROP;
	
	public BeaconFunctionNormalDistribution() {
		super("NormalDistributionFunction");
		init();
	}

	public void setMode(int value) {
		this.mode = value;
	}

	public void setUseNegCriterium(boolean value) {
		this.useNegCriterium = value;
	}

	protected void init() {
		normalDistribution = new NormalDistribution();
	}
	
	/**
	 * Maps a signal strength linearly onto a sigma between 2 and 10, saturating at 30. For
	 * example, 15 gives half the range, so 2 + 0.5 * 8 = 6, and any strength from 30 upward gives
	 * 10.
	 */
	protected double getSigma(double signalStrength) {
		final double minSigma = 2;
		final double maxSigma = 10;
		double percentage = signalStrength/30;
		if(percentage > 1) percentage = 1;
		return minSigma + percentage * (maxSigma - minSigma);
	}
	
	/**
	 * Rises linearly from 0.5 at strength 0 to 1 at strength 10 and stays at 1 above that, e.g. 5
	 * gives 0.5 + 0.5 * 5 / 10 = 0.75.
	 */
	protected double getNegProbability(double signalStrength) {
		final double maxValueSignalStrength = 10;
		if(signalStrength >= maxValueSignalStrength) return 1;
		return 0.5 + 0.5 * signalStrength/ maxValueSignalStrength;
	}

	@Override
	public void restart() {
		
	}
	
	/**
	 * Evaluates f of the shared NormalDistribution at value, centered on expectedValue with the
	 * sigma from getSigma. Each pair is computed once and later served as its float copy from the
	 * cache. The shared instance is reconfigured on every cache miss, so the two setters must run
	 * right before f.
	 */
	protected double getProbability(int expectedValue, int value) {
		try {
			if(fAvailable[expectedValue][value] == false) {
				double sigma = getSigma(expectedValue);
				normalDistribution.setExpectedValue(expectedValue);
				normalDistribution.setSigma(sigma);
				double currentProb = normalDistribution.f(value);
				
				fAvailable[expectedValue][value] = true;
				f[expectedValue][value] = (float)currentProb;
			}
				
			return f[expectedValue][value];
		} catch (Exception e) {
			return 0;
		}
		
	}

	@Override
	public double calc(Beacon_RefPoint refPoint, Beacon_Scan beaconScan) {
		// Strengths of the current scan, keyed by the long form of each MAC address, looked up for
		// every beacon visited below.
		TreeMap<Long, Integer> scanAccessPointSignalStrengthByMacAdr = beaconScan.getScanCompcact().getSignalStrengthByMacAddresses();
		double posResult = 1;
		double countResults = 0;
		int maxAccessPointsToCompare = 5;
		TreeMap<Long, Integer> refBeaconSignalStrengthByMacAdr = refPoint.getRefScan().getScanCompcact().getSignalStrengthByMacAddresses();
		
		Beacon_ReferenceRouteMap beaconRefRouteMap = LocationServiceBundleDataProvider.getInstance().getBeaconRefRouteMap();
		
		// When the route map or its helper is missing, allMacAdr stays null and no scanned beacon
		// is filtered out.
		Set<MacAddress> allMacAdr = null;
		if(beaconRefRouteMap != null) {
			Beacon_MacAdrRouteHelper macAdrHelper = beaconRefRouteMap.getMacAdrRouteHelper();
			if(macAdrHelper != null) {
				allMacAdr = macAdrHelper.getAllMacAdresses();
			}
		}
		// Beacons are visited strongest quality first, so the comparison limit below keeps the
		// best ones.
		ArrayList<BeaconInfo> sortedScanedBeaconInfos = beaconScan.getSortedBeaconInfosByQuality1MaxFirst();
		for(BeaconInfo scanedBeaconInfo : sortedScanedBeaconInfos) {
			MacAddress macAdr = scanedBeaconInfo.getMacAddress();
			if(allMacAdr != null && !allMacAdr.contains(macAdr)) {
				//mac address is not part of the reference route map, we don't compare it ...
				continue;
			}
			long scanedAPMacAdr = scanedBeaconInfo.getMacAddress().getLongVal();
			// A beacon absent from the reference scan is compared against strength 0.
			int signalStrengthInRefPoint=0;
			if(refBeaconSignalStrengthByMacAdr.containsKey(scanedAPMacAdr)) {
				signalStrengthInRefPoint = refBeaconSignalStrengthByMacAdr.get(scanedAPMacAdr);
			}
			int signalStrengthInScan = scanAccessPointSignalStrengthByMacAdr.get(scanedAPMacAdr);

			double currentProb = 1;
			
			{
				currentProb = getProbability(signalStrengthInScan, signalStrengthInRefPoint);
				countResults ++;
				// Clamping keeps one badly matching beacon from driving the whole product to zero.
				if(currentProb < 0.001) currentProb = 0.001;
				// Normalizes by the value the reference strength scores on a curve centered on
				// itself, so equal scan and reference strengths contribute a ratio of 1.
				posResult *= currentProb / getProbability(signalStrengthInRefPoint, signalStrengthInRefPoint);
				
			}
			// The counter starts at 5 and is checked before it is decremented, so the loop breaks
			// after the sixth compared beacon.
			if(maxAccessPointsToCompare <= 0 )  {
				break;
			}
			maxAccessPointsToCompare --; //we limit the count of access points to compare.
			
		}
				
		// With no compared beacon the score defaults to 0.9. Otherwise the n-th root turns the
		// product into a geometric mean, e.g. ratios 0.5 and 0.8 give sqrt(0.4) ≈ 0.63.
		double logPosResult = 0.9;
		if(countResults > 0) {
			double expo = 1.0d / countResults;
			logPosResult = Math.pow(posResult, expo);
		}
		return logPosResult;
	}

}
