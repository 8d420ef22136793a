package com.calterix.android.locator.math;

/**
 * implements the probability density function of the normal
 * distribution
 */
public class NormalDistribution {

	/** sqrt(2 * PI) */
	private static final double MATH_SQRT_2PI = Math.sqrt(2 * Math.PI);
	/** Euler's number */
	private static final double e = 2.71828182845904523536028747135266250;
	/** sigma value */
	private double sigma = 0.0;
	/** expected value */
	private double expectedValue = 0.0;

	/**
	 * calculates and returns the probability density for the actual settings
	 * and x
	 *
	 * @param x the x
	 * @return the double
	 */
	public double f(double x) {
		// Sigma must be positive. With sigma 0, the prefix is infinite and the result is not a
		// finite density.
		double functionPrefix = (1.0 / (sigma * MATH_SQRT_2PI));
		double help = (x - expectedValue) / sigma;
		double exp = -0.5 * help * help;
		// At x == expectedValue this is the peak, 1/(sigma*sqrt(2*PI)), about 0.199 for sigma 2.
		return functionPrefix * Math.pow(e, exp);
	}

	/**
	 * sets a new sigma value
	 *
	 * @param sigma the new sigma
	 */
	public void setSigma(double sigma) {
		this.sigma = sigma;
	}

	/**
	 * sets a new expected value
	 *
	 * @param expectedValue the new expected value
	 */
	public void setExpectedValue(double expectedValue) {
		this.expectedValue = expectedValue;
	}
}
