package com.calterix.android.maps;

import static com.calterix.android.maps.MapTestHelper.showMapView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

	@Test
	public void mapViewInAnActivityDrawsAFrame() throws Exception {
		MapView mapView = showMapView(true);
		assertEquals("KEY", mapView.getApiKey());
		// the manifest requests INTERNET, so CheckPermissions shows no dialog
		assertNull(ShadowDialog.getLatestDialog());

		// onMyDraw swallows exceptions: an overlay added last is drawn only if the whole frame was
		final boolean[] drawn = { false };
		mapView.getOverlays().add(new Overlay() {
			public void onDraw(Canvas canvas, MapView mv, boolean drawCached) { drawn[0] = true; }
			public void onDrawFinished(Canvas canvas, MapView mv, boolean drawCached) { }
		});
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.onMyDraw(new Canvas(bitmap));

		assertTrue(drawn[0]);
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int background = 0;
		for (int pixel : pixels)
			if (pixel == Color.argb(255, 240, 235, 212))
				background++;
		assertTrue(background > pixels.length / 2);
	}

	@Test
	public void projectionMapsAPointToTheScreenAndBack() throws Exception {
		MapView mapView = showMapView(true);
		// zoom 20 (beyond float precision), turned and tilted
		mapView.setScale(Math.pow(0.5, 20));
		mapView.centre = MapTileSystem.latLongToRelPoint(48.35, 11.78);
		mapView.setRotationInDegrees(30);
		mapView.setPerspective(0.5);

		Projection projection = mapView.getProjection();
		GeoPoint pos = projection.fromPixels(100, 150);
		Point back = projection.toPixels(pos);
		assertEquals(100, back.x, 1);
		assertEquals(150, back.y, 1);

		// the same view gives the same hash, so the POI and 3D caches are reused
		RelProjection p1 = new RelProjection(mapView.centre, Math.pow(0.5, 20), 320, 480, 30);
		RelProjection p2 = new RelProjection(mapView.centre, Math.pow(0.5, 20), 320, 480, 30);
		assertEquals(p1.getProjectionHash(), p2.getProjectionHash());
	}

	@Test
	public void matrixDTurnsLikeCanvasAndInverts() {
		MatrixD m = new MatrixD();
		m.postRotate(30, 5, 7);
		Canvas canvas = new Canvas();
		canvas.rotate(30, 5, 7);
		float[] expected = { 3, 4 };
		canvas.getMatrix().mapPoints(expected);
		PointD pt = m.transformPoint(3, 4);
		assertEquals(expected[0], pt.x, 1e-4);
		assertEquals(expected[1], pt.y, 1e-4);

		m.postScale(2.7e8, 2.7e8, 160, 240);
		m.postTranslate(-3, 9);
		MatrixD inverse = new MatrixD();
		assertTrue(m.invert(inverse));
		double[] xy = { 0.5312345678, 0.3498765432 };
		double[] screen = m.transformPointsXY(xy);
		assertEquals(0.5312345678, xy[0], 0);
		PointD rel = inverse.transformPoint(screen[0], screen[1]);
		assertEquals(xy[0], rel.x, 1e-12);
		assertEquals(xy[1], rel.y, 1e-12);
	}

	@Test
	public void twoFingersZoomByTheirDistanceAndTurnByTheirAngle() throws Exception {
		MapView mapView = showMapView(true);
		double scale = mapView.scale;

		// spread from 200 px to 400 px apart: twice the size, one zoom level in
		twoFingers(mapView, 100, 300, 300, 300, 0, 300, 400, 300);
		assertEquals(scale / 2, mapView.scale, 1e-12);
		assertEquals(0, mapView.getRotationInDegrees(), 0);

		// turn by 45 degrees clockwise on the screen, the way the map turns
		float d = (float) (100 / Math.sqrt(2));
		twoFingers(mapView, 100, 300, 300, 300, 200 - d, 300 - d, 200 + d, 300 + d);
		assertEquals(scale / 2, mapView.scale, 1e-12);
		assertEquals(45, mapView.getRotationInDegrees(), 0.01);
	}

	@Test
	public void oneFingerDragPansTheMap() throws Exception {
		MapView mapView = showMapView(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
		GeoPoint grabbed = mapView.getProjection().fromPixels(100, 100);

		touch(mapView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(mapView, MotionEvent.ACTION_MOVE, 150, 130);
		// the frames that the loop thread draws after redraw()
		mapView.onMyDraw(canvas);
		touch(mapView, MotionEvent.ACTION_UP, 150, 130);
		mapView.onMyDraw(canvas);

		Point now = mapView.getProjection().toPixels(grabbed);
		assertEquals(150, now.x, 1);
		assertEquals(130, now.y, 1);
	}

	@Test
	public void geometryHelpers() {
		// rects crossing like a plus sign overlap, though no corner of one lies in the other
		RelRect wide = rect(0, 4, 10, 6);
		RelRect tall = rect(4, 0, 6, 10);
		assertTrue(wide.interescts(tall));
		assertTrue(tall.interescts(wide));
		assertFalse(wide.interescts(rect(20, 0, 30, 10)));

		// each neighbour is weighted by the path length to it: 60 to the left of the second point, 10 to the left of the third
		ArrayList<PointF> smooth = GeoMath.filter(new ArrayList<PointF>(List.of(new PointF(0, 0), new PointF(60, 0), new PointF(70, 0), new PointF(200, 0))));
		assertEquals((30 + 70 * 0.4375) / 1.0625, smooth.get(1).x, 1e-3);
		assertEquals((35 + 60 * 0.4375) / 0.9375, smooth.get(2).x, 1e-3);
	}

	private static RelRect rect(double left, double top, double right, double bottom) {
		RelRect rect = new RelRect();
		rect.left = left;
		rect.top = top;
		rect.right = right;
		rect.bottom = bottom;
		return rect;
	}

	@Test
	public void aHandlerMayUnregisterItselfWhileTheEventFires() {
		MapEvent event = new MapEvent();
		int[] calls = { 0 };
		event.register(new IMapEventHandler() {
			public void notify(Object sender, Object tag) { event.unregister(this); }
		});
		event.register((sender, tag) -> calls[0]++);
		event.fireEvent(this, null);
		assertEquals(1, calls[0]);
		assertEquals(1, event.count());
	}

	/** Puts two fingers down at (x1,y1), (x2,y2), moves them to (x3,y3), (x4,y4) and lifts them. */
	private static void twoFingers(MapView mapView, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(mapView, MotionEvent.ACTION_DOWN, x1, y1);
		touch(mapView, MotionEvent.ACTION_POINTER_DOWN | second, x1, y1, x2, y2);
		touch(mapView, MotionEvent.ACTION_MOVE, x3, y3, x4, y4);
		touch(mapView, MotionEvent.ACTION_POINTER_UP | second, x3, y3, x4, y4);
		touch(mapView, MotionEvent.ACTION_UP, x3, y3);
	}

	/** Hands a touch of fingers at x,y pairs to the MapView's parent, which passes it on as Android does. */
	private static void touch(MapView mapView, int action, float... xy) {
		((View) mapView.getParent()).dispatchTouchEvent(event(action, xy));
	}

	private static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int ind = 0; ind < count; ind++) {
			properties[ind] = new MotionEvent.PointerProperties();
			properties[ind].id = ind;
			coords[ind] = new MotionEvent.PointerCoords();
			coords[ind].x = xy[2 * ind];
			coords[ind].y = xy[2 * ind + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
