package com.calterix.android.locator.math;

/**
 * Conversions between WGS-84, the Web-Mercator world square of size 1 (CartesianPos) and a
 * location's local metres, which start 5000 m west and 5000 m north of its GpsRef, y pointing south.
 */
public class MapTileSystem {

	private static final double radiusEquator = 6378137;
	private static final double radiusPol = 6356752.314;
	private static final double MaxLatitude = 85.05112878;
	private static final int LOCATION_OFFSET_IN_METERS = 5000;

	public static CartesianPos latLongToCartesianPos(double latitude, double longitude) {
		latitude = Math.min(Math.max(latitude, -MaxLatitude), MaxLatitude);
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		double x = (longitude + 180) / 360;
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		return new CartesianPos(x, y);
	}

	public static Gps_Pos cartesianPosToLatLong(double x, double y) {
		double latitude = 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
		return new Gps_Pos(latitude, 360 * x - 180);
	}

	/**
	 * The position of local metres x/y of the map whose reference point is gpsRef.
	 */
	public static Gps_Pos locationPosToLatLong(float x, float y, Gps_Pos gpsRef) {
		double diameterPol = 2 * Math.PI * radiusPol;
		double diameterEquator = 2 * Math.PI * Math.cos(gpsRef.latitude * Math.PI / 180) * radiusEquator;
		double longitude = gpsRef.longitude + (x - LOCATION_OFFSET_IN_METERS) * 360 / diameterEquator;
		double latitude = gpsRef.latitude + (LOCATION_OFFSET_IN_METERS - y) * 360 / diameterPol;
		return new Gps_Pos(latitude, longitude);
	}
}
