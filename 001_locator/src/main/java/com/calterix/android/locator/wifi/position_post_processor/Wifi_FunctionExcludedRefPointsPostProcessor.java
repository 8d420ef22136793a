/*
 * Keeps a five-slot ring of per-call quality scores and empties the result list when their average
 * falls below 0.5. Each apply call scores the best up to three results by the share of (1 -
 * result) weight that falls on reference points not of kind USE_NO_POS, stores that score at
 * currentInd, and averages the stored scores. restart clears the history, and apply resets
 * currentInd and countHistory when the position provider holds no old position.
 */
package com.calterix.android.locator.wifi.position_post_processor;

import com.calterix.android.locator.base.RouteKind;
import com.calterix.android.locator.wifi.Wifi_Position;
import com.calterix.android.locator.wifi.Wifi_PositionProvider;

import java.util.ArrayList;

/**
 * Drops the results if the averaged share of usable reference points among the best results
 * falls below a barrier.
 *
 */
class Wifi_FunctionExcludedRefPointsPostProcessor extends Wifi_PositionPostProcessorFunction {

	private int currentInd = 0;
	private int countHistory = 0; 

	private double[] history;
	private final int MAX_EXCLUDED_REFPOINTS_HISTORY = 5;
	
	private void resetHistory() {
		for (int i = 0; i < MAX_EXCLUDED_REFPOINTS_HISTORY; i++)
			history[i] = 0;
	}
	
	public Wifi_FunctionExcludedRefPointsPostProcessor() {
		super("ExcludedRefPointsPostProcessor");
		history = new double[MAX_EXCLUDED_REFPOINTS_HISTORY];
		
		resetHistory();
		
		currentInd = 0;
	}

	/**
	 * Averages only the first countHistory slots until five calls have been stored, after which
	 * all five slots count; because currentInd starts at 0 and advances with countHistory, those
	 * first slots are exactly the filled ones.
	 */
	protected double calcAverage() {		
		double result = 0;
		double counter = 0;
		
		for (int ind=0; ind<countHistory && ind<MAX_EXCLUDED_REFPOINTS_HISTORY; ind++) {
			result += history[ind];
			counter++;
		}
		
		return result / counter;		
	}
		
	@Override
	public ArrayList<Wifi_Position> apply(ArrayList<Wifi_Position> source) {		
		Wifi_Position lastPosition = Wifi_PositionProvider.getInstance().getWifiOldPosition();
		if ((lastPosition == null) && (calcAverage() != 0)) {
			currentInd = 0;
			countHistory = 0;
		}
		
		if (source.size() == 0)
			return source;

		int countInnterpolationPoints = 3;
		
		int countPossibleLocations = source.size();		
		double currentQuality = 0.0;
		
		double fac = 0.0;
		for (int ind=0; ind<countPossibleLocations && ind<countInnterpolationPoints; ind++) {
			Wifi_Position location = source.get(ind);
			fac += 1 - location.getResult();
		}
		
		// Results whose ref point is USE_NO_POS add no share; e.g. results 0.2, 0.4, 0.6 give fac
		// 1.8, and skipping the second gives quality (0.8 + 0.4) / 1.8 ≈ 0.67. When all of them
		// are 1 the shares are equal.
		int countUsed = Math.min(countPossibleLocations, countInnterpolationPoints);
		for (int ind=0; ind<countPossibleLocations && ind<countInnterpolationPoints; ind++) {
			Wifi_Position location = source.get(ind);
			if (location.getRefPoint().getRefPointKind() == RouteKind.USE_NO_POS)
				continue;
			
			double percentage = (fac != 0) ? (1 - location.getResult()) / fac : 1.0 / countUsed;
			currentQuality += percentage;
		}
		
		history[currentInd] = currentQuality;
		currentInd = (currentInd + 1) % MAX_EXCLUDED_REFPOINTS_HISTORY;
		
		countHistory++;		
		double quality = calcAverage();
		// E.g. stored scores 1.0, 0.0 and 0.2 average 0.4, so this call returns an empty list even
		// if its own score is high.
		if (quality < 0.5) {
			source = new ArrayList<Wifi_Position>();
		}
		return source;
	}

	@Override
	public void restart() {
		resetHistory();
		currentInd = 0;
		countHistory = 0;
	}

}
