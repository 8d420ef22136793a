/*
 * Checks MapTileSystem's conversions between GPS, world and local metre positions. It also checks
 * GeoMath's path length and resampling, and MathLocator's signal, hash and channel helpers, using
 * fixed numbers.
 */
package com.calterix.android.locator.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Locale;

public class MapTileSystemTest {

	@Test
	public void worldPositionsConvertBackToLatLong() {
		CartesianPos world = MapTileSystem.latLongToCartesianPos(48.137154, 11.576124);
		Gps_Pos back = MapTileSystem.cartesianPosToLatLong(world.x, world.y);
		assertEquals(48.137154, back.latitude, 1e-9);
		assertEquals(11.576124, back.longitude, 1e-9);
	}

	@Test
	public void localMetresStartFiveKilometresWestAndNorthOfTheReference() {
		Gps_Pos ref = new Gps_Pos(48.137154, 11.576124);
		// Local position (5000, 5000) is the reference point itself.
		Gps_Pos atRef = MapTileSystem.locationPosToLatLong(5000, 5000, ref);
		assertEquals(ref.latitude, atRef.latitude, 1e-9);
		assertEquals(ref.longitude, atRef.longitude, 1e-9);

		// 100 m east and 100 m south, y pointing south
		Gps_Pos moved = MapTileSystem.locationPosToLatLong(5100, 5100, ref);
		// Latitude uses the polar radius and longitude the equatorial radius times cos(latitude).
		// 100 m south gives about -0.000901 degrees, negative because y points south.
		assertEquals(-100 * 360 / (2 * Math.PI * 6356752.314), moved.latitude - ref.latitude, 1e-9);
		assertEquals(100 * 360 / (2 * Math.PI * Math.cos(Math.toRadians(ref.latitude)) * 6378137),
				moved.longitude - ref.longitude, 1e-9);
	}

	@Test
	public void pathsAreLengthenedAndResampled() {
		Pos2D[] path = { new Pos2D(0, 0), new Pos2D(30, 0), new Pos2D(30, 10) };
		assertEquals(40, GeoMath.getLength(path), 1e-4);
		assertEquals(0, GeoMath.getLength(new Pos2D[] { path[0] }), 0);

		// Step 10 along the 40 m path gives points at 0, 10, 20 and 30 m on x, then the corner end
		// (30, 10).
		ArrayList<Pos2D> points = GeoMath.detail(path, 10);
		assertEquals(5, points.size());
		assertEquals(20, points.get(2).getX(), 1e-4);
		assertEquals(30, points.get(4).getX(), 1e-4);
		assertEquals(10, points.get(4).getY(), 1e-4);
	}

	@Test
	public void signalPercentagesStayInTheFindersRanges() {
		assertEquals(0, MathLocator.transformWifiSignalStrengthToPercentage(-120));
		assertEquals(99, MathLocator.transformWifiSignalStrengthToPercentage(-20));
		assertEquals(100, MathLocator.transformBeaconSignalStrengthToPercentage(-10));
		assertEquals(6498, MathLocator.GetHash("A"));
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("tr", "TR"));
			assertEquals(MathLocator.GetHash("scanitem"), MathLocator.GetHash("ScanItem"));
		} finally {
			Locale.setDefault(locale);
		}
		// 2412 MHz is channel 1 of the 2.4 GHz band; 5180 MHz is channel 36 of the 5 GHz band.
		assertEquals(1, MathLocator.frequToChannel(2412));
		assertEquals(36, MathLocator.frequToChannel(5180));
	}
}
