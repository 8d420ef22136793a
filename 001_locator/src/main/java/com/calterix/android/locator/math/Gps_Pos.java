package com.calterix.android.locator.math;

/**
 * A WGS-84 position in degrees.
 */
public class Gps_Pos {

	public double latitude;
	public double longitude;

	public Gps_Pos(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
