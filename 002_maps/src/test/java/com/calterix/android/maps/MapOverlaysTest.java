/*
 * Each test starts a StubServer on a fresh sample MapWorld, shows a MapView at a level and zoom of
 * that world, then drives the view with taps, touches and setters and checks the drawn Bitmap.
 * Positions are given in metres around the world's origin through world.at, and the checks read
 * single pixels at such positions or count pixels of a known colour. Frames are drawn by hand:
 * drawUntil redraws until a check on the frame holds, and the same check is then asserted on the
 * frame it returns. Animations run on the wall clock, so animate sleeps between draws.
 */
package com.calterix.android.maps;

import static com.calterix.android.maps.MapTestHelper.count;
import static com.calterix.android.maps.MapTestHelper.draw;
import static com.calterix.android.maps.MapTestHelper.drawUntil;
import static com.calterix.android.maps.MapTestHelper.pixelAt;
import static com.calterix.android.maps.MapTestHelper.screenAt;
import static com.calterix.android.maps.MapTestHelper.showAt;
import static com.calterix.android.maps.MapTestHelper.showMapView;
import static com.calterix.android.maps.MapTestHelper.tap;
import static com.calterix.android.maps.MapTestHelper.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;

import com.calterix.stubs.MapWorld;
import com.calterix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The overlays of a MapView with the replacement server's map world: POIs, 3D, floors, routes, pin, annotation, my location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOverlaysTest {

	/**
	 * The colours each kind of item is recognised by in a frame; Color.rgb gives alpha 255, so
	 * these compare equal to opaque pixels read with getPixel.
	 */
	private static final int TOILET = 0xFF5C6BC0;
	private static final int TERMINAL = Color.rgb(237, 157, 91);
	private static final int GATE = Color.rgb(39, 49, 111);
	private static final int LOCATION = Color.rgb(215, 35, 25);

	/**
	 * JUnit builds a new instance for each test, so a POI that one test adds with world.poi never
	 * reaches another.
	 */
	private final MapWorld world = MapWorld.sample();
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// Started before each test with this world and stopped after it, so each test gets its own
		// server.
		server = MapTestHelper.startServer(world);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Draws the frames of an animation that takes ms of the wall clock and the frame after it. */
	private static Bitmap animate(MapView mapView, long ms) throws InterruptedException {
		// The first draw starts the animation; the sleep adds 50 ms of slack past ms, e.g. 1250 ms
		// for a 1200 ms animation, before the frames after its end are drawn.
		draw(mapView);
		Thread.sleep(ms + 50);
		draw(mapView);
		return draw(mapView);
	}

	/**
	 * Moves to the level and zoom, then returns the first frame that passes check.
	 */
	private Bitmap showPOIs(MapView mapView, int level, int zoom, Predicate<Bitmap> check) throws InterruptedException {
		showAt(mapView, world, level, zoom);
		return drawUntil(mapView, check);
	}

	@Test
	public void poiKindsShowFromTheirZoomLevels() throws Exception {
		MapView mapView = showMapView(false);
		mapView.setDisplayPOIs(true);
		// locations at every zoom, terminals at 15 to 17, gates from 17, icons from 18
		Bitmap zoom12 = showPOIs(mapView, 0, 12, f -> pixelAt(f, mapView, world, 0, 0) == LOCATION);
		// At zoom 12 the location shows at the origin but no terminal pixel does.
		assertEquals(LOCATION, pixelAt(zoom12, mapView, world, 0, 0));
		assertEquals(0, count(zoom12, TERMINAL));
		// Terminal icons are checked by count rather than by position, needing more than 20 pixels
		// of their colour.
		Bitmap zoom16 = showPOIs(mapView, 0, 16, f -> count(f, TERMINAL) > 20);
		assertTrue(count(zoom16, TERMINAL) > 20);
		assertEquals(0, count(zoom16, TOILET));
		// Gates are checked on level 1 at zoom 17.
		Bitmap zoom17 = showPOIs(mapView, 1, 17, f -> count(f, GATE) > 20);
		assertTrue(count(zoom17, GATE) > 20);
		// At zoom 18 the toilet icon sits at (20, 10) and terminals are gone again.
		Bitmap zoom18 = showPOIs(mapView, 0, 18, f -> pixelAt(f, mapView, world, 20, 10) == TOILET);
		assertEquals(TOILET, pixelAt(zoom18, mapView, world, 20, 10));
		assertEquals(0, count(zoom18, TERMINAL));
	}

	@Test
	public void tapsOnPOIsReachTheListenerAndALocationZoomsToItOnItsFloor() throws Exception {
		// Hall B is added to this test's world before the view is shown, so it arrives with the
		// other POIs.
		world.poi("LOCATION", "Hall B", 1, 0, -20);
		MapView mapView = showMapView(false);
		List<POIInfo> clicks = new ArrayList<POIInfo>();
		mapView.setOnPOIClickListener(poi -> clicks.add(poi));
		mapView.setDisplayPOIs(true);
		showPOIs(mapView, 0, 19, f -> pixelAt(f, mapView, world, 20, 10) == TOILET);
		Point toilet = screenAt(mapView, world, 20, 10);
		// The toilet is tapped first and the empty spot second, so the listener's list holds them
		// in that order.
		tap(mapView, toilet.x, toilet.y);
		Point nothing = screenAt(mapView, world, -20, 20);
		tap(mapView, nothing.x, nothing.y);
		assertEquals(2, clicks.size());
		assertEquals("WC", clicks.get(0).getPropertiesByKey().get("NAME"));
		assertEquals(world.locationId, clicks.get(0).getLocationID());
		// A tap that hits no POI still reaches the listener, with null.
		assertNull(clicks.get(1));

		// Hall B is on floor 1 and is drawn on floor 0 too
		drawUntil(mapView, frame -> pixelAt(frame, mapView, world, 0, -20) == LOCATION);
		Point hall = screenAt(mapView, world, 0, -20);
		// A tap on a location does not reach the listener; it starts an animation instead.
		tap(mapView, hall.x, hall.y);
		animate(mapView, 300);
		assertEquals(2, clicks.size());
		// The animation ends at zoom 16 on the location's own floor 1, with Hall B at the screen
		// centre within one pixel of rounding.
		assertEquals(16, mapView.getZoomLevel());
		assertEquals(1, mapView.getLevel());
		Point centre = screenAt(mapView, world, 0, -20);
		assertEquals(mapView.getWidth() / 2, centre.x, 1);
		assertEquals(mapView.getHeight() / 2, centre.y, 1);
	}

	@Test
	public void the3DButtonExtrudesTheAreasInTheirColours() throws Exception {
		MapView mapView = showMapView(false);
		showAt(mapView, world, 0, 18);
		mapView.setDisplayButton3D(true);
		// at once, before the areas have come
		tap(mapView, 40, mapView.getHeight() - 32);
		animate(mapView, 1000);
		// the area from 15 to 45 m east and 25 to 5 m south on floor 0: its top and its walls
		int top = Color.rgb(170, 200, 240);
		int side = Color.rgb(110, 150, 200);
		Bitmap frame = drawUntil(mapView, f -> count(f, top) > 500 && count(f, side) > 50);
		assertTrue(mapView.isUse3D());
		// After the 1000 ms animation the perspective has reached its full value of 1.
		assertEquals(1, mapView.getPerspective(), 0);
		assertTrue(count(frame, top) > 500);
		assertTrue(count(frame, side) > 50);

		// off and on again without moving the map
		tap(mapView, 40, mapView.getHeight() - 32);
		animate(mapView, 1200);
		tap(mapView, 40, mapView.getHeight() - 32);
		animate(mapView, 1200);
		frame = drawUntil(mapView, f -> count(f, top) > 500);
		assertTrue(count(frame, top) > 500);
	}

	@Test
	public void theLevelWheelShowsTheLevelsOfTheNearestBuildingAndDraggingItChangesTheFloor() throws Exception {
		MapView mapView = showMapView(false);
		showAt(mapView, world, 0, 18);
		mapView.setDisplayButtonLevelWheel(true);
		// The nearest building is found only after data has loaded, so the test waits for it to be
		// non-null.
		Bitmap frame = drawUntil(mapView, f -> mapView.getBuilding() != null);
		// Three levels, 0 to 2, with their names, as built by levels.
		assertEquals("0;1;2 EG;1.OG;2.OG", levels(mapView.getBuilding()));
		int floor0 = pixelAt(frame, mapView, world, 0, 0);
		// the wheel's box with "EG" at the right edge
		assertTrue(count(Bitmap.createBitmap(frame, mapView.getWidth() - 60, mapView.getHeight() / 2 - 30, 60, 60), Color.rgb(116, 116, 116)) > 20);

		// drag the wheel up by one level
		int x = mapView.getWidth() - 20;
		int y = mapView.getHeight() / 2;
		// Down, move 75 px up, then up, with a draw between the steps so the wheel follows the
		// finger.
		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		draw(mapView);
		touch(mapView, MotionEvent.ACTION_MOVE, x, y - 75);
		draw(mapView);
		touch(mapView, MotionEvent.ACTION_UP, x, y - 75);
		// The floor has changed once level 1 is set and the pixel at the origin differs from floor
		// 0's.
		frame = drawUntil(mapView, f -> mapView.getLevel() == 1 && pixelAt(f, mapView, world, 0, 0) != floor0);
		assertEquals(1, mapView.getLevel());
		assertTrue(pixelAt(frame, mapView, world, 0, 0) != floor0);

		// the car park east of it is nearest
		mapView.centre = MapTileSystem.latLongToRelPoint(world.at(110, 0)[0], world.at(110, 0)[1]);
		drawUntil(mapView, f -> levels(mapView.getBuilding()).startsWith("-1"));
		assertEquals("-1;0 UG;EG", levels(mapView.getBuilding()));
	}

	/**
	 * Numbers and names, each joined by ';' and separated by a space, e.g. levels 0, 1, 2 named
	 * EG, 1.OG, 2.OG give "0;1;2 EG;1.OG;2.OG".
	 */
	private static String levels(MapBuilding building) {
		String numbers = "";
		String names = "";
		for (MapLevel level : building.getLevels()) {
			numbers += (numbers.isEmpty() ? "" : ";") + level.getLevel();
			names += (names.isEmpty() ? "" : ";") + level.getName();
		}
		return numbers + " " + names;
	}

	/**
	 * A route point element at world metres (x, y); kind adds a level-change-kind attribute, e.g.
	 * pos(0, 0, 1, "UP") gives level="1" level-change-kind="UP".
	 */
	private String pos(double x, double y, int level, String kind) {
		double[] latLon = world.at(x, y);
		return "<pos lat=\"" + latLon[0] + "\" lon=\"" + latLon[1] + "\" level=\"" + level + "\"" + (kind == null ? "" : " level-change-kind=\"" + kind + "\"") + "/>";
	}

	@Test
	public void routePartsShrinkOnEachFloorAndKeepTheFloorChange() {
		// a lift: the same position on levels 0 and 1
		List<Route_Point> points = Route_Point.parseTiles("<route>" + pos(-40, 0, 0, null) + pos(-20, 0, 0, null) + pos(0, 0, 0, null)
				+ pos(0, 0, 0, null) + pos(0, 0, 1, "UP") + pos(0, 20, 1, null) + "</route>");
		String levels = "";
		for (Route_Point point : points)
			levels += point.getLevel() + (point.getLevelChangeKind() == Route_PointLevelChangeKind.Up ? "Up " : " ");
		// the middle of the straight leg and the repeated point go, the floor change stays
		assertEquals("0 0 1Up 1 ", levels);
		// a malformed number gives no route at all
		assertNull(Route_Point.parseTiles("<route>" + pos(0, 0, 0, null).replace("level=\"0\"", "level=\"x\"") + "</route>"));
	}

	@Test
	public void theRouteShowsOnEachFloorItPassesInTheDrawOptionsColours() throws Exception {
		MapView mapView = showMapView(false);
		showAt(mapView, world, 0, 18);
		int routeColor = Color.rgb(200, 0, 200);
		// The colour is set before the route, and its RGB must show unchanged in the frame.
		mapView.getDrawOptions().routeColor = routeColor;
		// up the stairs at 20 m west, then north and east on floor 1
		mapView.setRoute("<route>" + pos(-40, -20, 0, null) + pos(-20, -20, 0, null) + pos(-20, -20, 1, "UP") + pos(-20, 20, 1, null)
				+ pos(20, 20, 1, null) + "</route>");
		// The highlighted part is the last leg on floor 1, from (-20, 20) to (20, 20).
		mapView.setHighlightedRoutePart("<route>" + pos(-20, 20, 1, null) + pos(20, 20, 1, null) + "</route>");
		mapView.setRouteInfo("Take the stairs");
		Bitmap floor0 = drawUntil(mapView, f -> pixelAt(f, mapView, world, -30, -20) == routeColor);
		// (-30, -20) lies midway on the floor-0 leg from (-40, -20) to (-20, -20).
		assertEquals(routeColor, pixelAt(floor0, mapView, world, -30, -20));
		assertTrue(count(floor0, 0xFFF9A825) > 20);
		// the banner at the top
		int banner = floor0.getPixel(mapView.getWidth() - 20, 40);
		// The route info banner shows near the top right, in a colour whose blue exceeds its red
		// by more than 50.
		assertTrue(Color.blue(banner) > Color.red(banner) + 50);

		mapView.setLevel(1);
		Bitmap floor1 = draw(mapView);
		// (-20, 0) lies on the floor-1 leg in the route colour, and (0, 20) on the highlighted leg
		// in the highlight colour; floor 0's marker colour is gone here and another one shows.
		assertEquals(routeColor, pixelAt(floor1, mapView, world, -20, 0));
		assertEquals(mapView.getDrawOptions().routeHightlightedColor, pixelAt(floor1, mapView, world, 0, 20));
		assertTrue(count(floor1, 0xFF2E7D32) > 20);
		assertEquals(0, count(floor1, 0xFFF9A825));
	}

	@Test
	public void thePinAndTheAnnotationShowOnTheirFloorAndATapOnTheAnnotationReachesTheListener() throws Exception {
		MapView mapView = showMapView(false);
		showAt(mapView, world, 0, 18);
		List<Object> clicks = new ArrayList<Object>();
		mapView.setOnAnnotationClickListener(tag -> clicks.add(tag));
		double[] pin = world.at(-20, 20);
		mapView.setMapPin(new MapPin(pin[0], pin[1], 0));
		double[] note = world.at(0, -20);
		mapView.setMapAnnotation(new MapAnnotation(note[0], note[1], 0, "Gate A1", "Boarding 10:40", "A1"));
		Point pinAt = screenAt(mapView, world, -20, 20);
		Point panel = screenAt(mapView, world, 0, -20);
		// A point 100 px right of and 35 px above the annotation's position, inside its white
		// panel.
		panel.offset(100, -35);
		// The pin's colour shows 13 px above its position.
		Bitmap frame = drawUntil(mapView, f -> f.getPixel(pinAt.x, pinAt.y - 13) == 0xFFD32F2F);
		assertEquals(0xFFD32F2F, frame.getPixel(pinAt.x, pinAt.y - 13));
		assertEquals(Color.WHITE, frame.getPixel(panel.x, panel.y));

		tap(mapView, panel.x, panel.y);
		// The tap hands over the annotation's tag, "A1", and nothing else.
		assertEquals(List.of("A1"), clicks);

		mapView.setLevel(1);
		frame = draw(mapView);
		// Both pin and annotation are on level 0, so neither is drawn on level 1.
		assertTrue(frame.getPixel(pinAt.x, pinAt.y - 13) != 0xFFD32F2F);
		assertTrue(frame.getPixel(panel.x, panel.y) != Color.WHITE);
	}

	@Test
	public void myLocationShowsAndTheButtonsTrackItAndTurnTheMapBack() throws Exception {
		MapView mapView = showMapView(false);
		showAt(mapView, world, 0, 17);
		int buttonX = mapView.getWidth() - 40;
		int buttonY = mapView.getHeight() - 32;
		// the hidden button takes no tap
		tap(mapView, buttonX, buttonY);
		assertEquals(MapTrackingMode.None, mapView.getTrackingMode());
		mapView.setDisplayButtonMyPostion(true);
		double[] here = world.at(-30, 20);
		mapView.setMyLocation(new MyLocation(here[0], here[1], 0, 3, true, 30));
		Bitmap frame = drawUntil(mapView, f -> pixelAt(f, mapView, world, -30, 20) == 0xFF1E88E5);
		assertEquals(0xFF1E88E5, pixelAt(frame, mapView, world, -30, 20));

		// the my-location button: the map follows the location, then turns to its heading (each
		// user animation 1.2 s after the one before)
		tap(mapView, buttonX, buttonY);
		assertEquals(MapTrackingMode.Position, mapView.getTrackingMode());
		frame = animate(mapView, 1200);
		assertEquals(19, mapView.getZoomLevel());
		Point centre = screenAt(mapView, world, -30, 20);
		assertEquals(mapView.getWidth() / 2, centre.x, 1);
		assertEquals(mapView.getHeight() / 2, centre.y, 1);
		assertEquals(0xFF1E88E5, frame.getPixel(centre.x, centre.y));
		// A second tap gives PositionAndCompass, and the map turns to 60 degrees.
		tap(mapView, buttonX, buttonY);
		assertEquals(MapTrackingMode.PositionAndCompass, mapView.getTrackingMode());
		frame = animate(mapView, 1200);
		assertEquals(60, mapView.getRotationInDegrees(), 0.01);

		// the compass button turns it back to the north
		int compassColor = 0xFF37474F;
		// The compass shows in the box at (0, 60), 70 x 80 px, only while the map is turned.
		assertTrue(count(Bitmap.createBitmap(frame, 0, 60, 70, 80), compassColor) > 20);
		// A tap on the compass ends tracking, turns the map back to 0 degrees and hides the
		// compass.
		tap(mapView, 33, 100);
		assertEquals(MapTrackingMode.None, mapView.getTrackingMode());
		frame = animate(mapView, 1000);
		assertEquals(0, mapView.getRotationInDegrees(), 0.01);
		assertEquals(0, count(Bitmap.createBitmap(frame, 0, 60, 70, 80), compassColor));
	}
}
