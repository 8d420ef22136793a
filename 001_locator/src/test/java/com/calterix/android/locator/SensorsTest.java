/*
 * Feeds the device's GPS and sensors through Robolectric shadows and checks what the running
 * LocatorService makes of them. It covers the heading on a GPS position, the GPS listener across
 * exit and init, and that a stale fix is not published. It also checks heights from pressure with
 * the DevelopInterface readings, and the raw data XML with one entry per source. Sensors are added
 * to the shadow SensorManager before the service starts, and each event goes to the listeners
 * registered when it is sent.
 */
package com.calterix.android.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calterix.android.locator.base.DevelopInterface;
import com.calterix.android.locator.gps.Gps_PositionProvider;
import com.calterix.android.locator.math.MapTileSystem;
import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;
import com.calterix.android.locator.world.World_Position;
import com.calterix.android.locator.world.World_PositionProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The device's GPS and sensors, fed through Robolectric, reach the running LocatorService. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	/** Rotation vector of a device turned 90 degrees clockwise from north (-90 degrees about z). */
	private static final float[] HEADING_EAST = {0f, 0f, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5)};

	private SensorManager sensorManager() {
		return (SensorManager) rig.app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Gives the device a sensor of the type; call before rig.start(). */
	private Sensor addSensor(int type) {
		// Added before the service starts because a scanner looks up its sensor only when it
		// starts: Orientation_Scanner, for one, calls getDefaultSensor only in
		// startOrientationScan.
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values) {
		// Reaches only the listeners registered for this sensor; with none registered the event is
		// lost.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	private static void awaitNextSecond() throws InterruptedException {
		// Spins until the wall-clock second changes, so the next reading falls into a new second.
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(10);
		}
	}

	@Test
	public void gpsPositionCarriesTheHeading() throws Exception {
		Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
		Locator locator = rig.boundLocator();
		send(rotation, HEADING_EAST);
		rig.gpsFix(48.137, 11.575, 8f);
		rig.await("a position", () -> locator.getLocation().isValid());
		// The orientation sent before the fix travels with the GPS position, and HEADING_EAST
		// yields 90 degrees.
		assertEquals(90.0, locator.getLocation().getOrientationInDegree(), 1e-3);
	}

	@Test
	public void exitRemovesTheGpsListenerAndInitRegistersItAgain() throws Exception {
		rig.start();
		android.location.LocationManager alm = (android.location.LocationManager) rig.app().getSystemService(Context.LOCATION_SERVICE);
		java.util.function.BooleanSupplier gps = () -> !shadowOf(alm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty();
		// Each request runs the main looper, so the listener check right after it sees the effect
		// of exit or init.
		rig.request(LocatorService.MSG_EXIT_SERVICE, null, false);
		assertFalse(gps.getAsBoolean());
		rig.request(LocatorService.MSG_INIT_SERVICE, null, false);
		assertTrue(gps.getAsBoolean());
		rig.request(LocatorService.MSG_EXIT_SERVICE, null, false);
		Thread.sleep(6000); // the GPS watchdog's first ticks, 5 s after the start
		assertFalse(gps.getAsBoolean());
	}

	@Test
	public void staleGpsFixIsNotPublished() throws Exception {
		rig.start();
		android.location.Location stale = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		stale.setLatitude(10);
		stale.setLongitude(20);
		stale.setTime(System.currentTimeMillis() - 25000);
		shadowOf((android.location.LocationManager) rig.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(stale);
		// The GPS provider still counts the 25-second-old fix as its first tact; the sleep then
		// lets the world loop pass over it.
		rig.await("the stale GPS position", () -> Gps_PositionProvider.getInstance().getTactID() == 1);
		Thread.sleep(600); // three passes of the world loop

		rig.gpsFix(48.137, 11.575, 8f);
		World_PositionProvider world = World_PositionProvider.getInstance();
		rig.await("a world position", () -> world.getTactID() > 0);
		World_Position pos = world.getPosition();
		// Tact 1 shows the world provider published only the fresh fix, and the stale one never
		// raised it.
		assertEquals(1, world.getTactID());
		// The world position holds cartesian map coordinates, converted back to latitude for the
		// check.
		assertEquals(48.137, MapTileSystem.cartesianPosToLatLong(pos.x, pos.y).latitude, 1e-6);
	}

	@Test
	public void pressureGivesHeightsAndDevelopInterfaceReadings() throws Exception {
		Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
		addSensor(Sensor.TYPE_ACCELEROMETER);
		rig.start();
		DevelopInterface dev = DevelopInterface.getInstance();
		rig.gpsFix(48.137, 11.575, 8f);
		rig.await("the GPS fix", () -> dev.getGps() != null);
		assertEquals(11.575, dev.getGps().getLongitude(), 1e-9);

		// the first reading and 50 more calibrate the offset
		for (int i = 0; i < 51; i++) {
			send(pressure, 1000f);
		}
		// a height per second: three at the offset, then climbing by 0.5 hPa (the outlier filter
		// averages the last five readings)
		for (int s = 0; s < 3; s++) {
			send(pressure, 1000f);
			awaitNextSecond();
		}
		for (int i = 0; i < 5; i++) {
			// Five readings of 999.5 within one second fill the five-reading average, so the
			// following seconds see the full 0.5 hPa drop.
			send(pressure, 999.5f);
		}
		awaitNextSecond();
		send(pressure, 999.5f);
		awaitNextSecond();
		send(pressure, 999.5f);

		// heights in dm: 0, 0, 0, 24 (mean of 999.9 .. 999.5), 41
		assertEquals(4.1f, Pressure_ActScanResultProvider.getInstance().getPressureLevelWatcher().getActMeasuredRelHeightInMeter(), 1e-5);
		assertEquals(2.8f, dev.getHeightSlope(), 1e-5);
		assertEquals(999.5f, dev.getPressure(), 0);
		// The same drop without rounding to decimetres: 0.5 times 8.2297 gives 4.11485 m.
		assertEquals(0.5f * 8.2297f, dev.getActPressureRelHeightInMeter(), 1e-4);
		String[] poles = dev.getPoleDump();
		assertEquals(17, poles.length);
		assertEquals("4.0m       1.0        zRel : -1000.0", poles[16]);
		assertEquals(0, dev.passiveTimeInSeconds());
	}

	@Test
	public void rawDataCarriesEachSource() throws Exception {
		Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
		Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
		Locator locator = rig.boundLocator();

		rig.wifiScan(LocatorTestRig.ap("Net1", "00:11:22:33:44:55", -60));
		send(pressure, 1013.25f);
		// The magnetic value is the vector's length: the square root of 9 + 16 + 144 = 169 is 13.
		send(magnetic, 3f, 4f, 12f);
		send(rotation, HEADING_EAST);

		assertTrue(locator.serviceStartGetRawData());
		rig.await("reply 15", () -> locator.getRawData() != null);
		// Timestamps match any digits, the sources must appear in the order scan, pressure,
		// magnetic, orientation, and the orientation value is captured.
		Matcher m = Pattern.compile("<measure><scan timestamp=\"\\d+\"><ap [^>]*mac=\"00:11:22:33:44:55\"[^>]*/></scan>"
				+ "<pressure timestamp=\"\\d+\" value=\"1013.25\"/>"
				+ "<magnetic timestamp=\"\\d+\" value=\"13.0\"/>"
				+ "<orientation timestamp=\"\\d+\" value=\"([0-9.]+)\"/></measure>").matcher(locator.getRawData());
		assertTrue(locator.getRawData(), m.matches());
		// 90 degrees from HEADING_EAST, as in gpsPositionCarriesTheHeading.
		assertEquals(90.0, Double.parseDouble(m.group(1)), 1e-3);
	}
}
