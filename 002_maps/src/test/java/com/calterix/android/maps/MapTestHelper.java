package com.calterix.android.maps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calterix.stubs.MapServices;
import com.calterix.stubs.MapWorld;
import com.calterix.stubs.StubServer;

import java.time.Duration;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

/**
 * What the maps tests share: the replacement server with a map world, a MapView in an Activity,
 * and frames drawn with onMyDraw.
 */
class MapTestHelper {

	/** Starts the replacement server with the world's map services, as the run's proxy and as MapsConfig's tile server. */
	static StubServer startServer(MapWorld world) throws Exception {
		StubServer server = new StubServer(0);
		MapServices.register(server, world);
		server.start();
		server.useAsProxy();
		MapsConfig.setServerURL("http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** A MapView with the apikey "KEY", made from code or from a layout's attributes, shown in an Activity and laid out. */
	static MapView showMapView(boolean fromLayout) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// an install grants the permissions that the manifest requests
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(activity.getApplication()).grantPermissions(info.requestedPermissions);
		MapView mapView = fromLayout ? new MapView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.apikey, "KEY").build())
				: new MapView(activity, "KEY");
		activity.setContentView(mapView);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mapView.getWidth() > 0 && mapView.getHeight() > 0);
		return mapView;
	}

	/** Runs what was posted to the main looper, then draws a frame as the loop thread does. */
	static Bitmap draw(MapView mapView) {
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap frame = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.onMyDraw(new Canvas(frame));
		return frame;
	}

	/** Draws frames until check accepts one (tiles and images load on their own threads), for about 10 s at most. */
	static Bitmap drawUntil(MapView mapView, Predicate<Bitmap> check) throws InterruptedException {
		for (int i = 0;; i++) {
			Bitmap frame = draw(mapView);
			if (check.test(frame) || i == 200)
				return frame;
			Thread.sleep(50);
		}
	}

	/** Runs the animations started to their end (they take 300 ms of the wall clock). */
	static void finishAnimations(MapView mapView) throws InterruptedException {
		draw(mapView);
		Thread.sleep(350);
		draw(mapView);
	}

	/** Shows the world's centre on a floor at a zoom level at once. */
	static void showAt(MapView mapView, MapWorld world, int level, int zoom) {
		mapView.centre = MapTileSystem.latLongToRelPoint(world.latitude, world.longitude);
		mapView.setScale(Math.pow(0.5, zoom));
		mapView.setLevel(level);
	}

	/** The screen point of the point x metres east and y metres north of the world's centre. */
	static Point screenAt(MapView mapView, MapWorld world, double x, double y) {
		double[] latLon = world.at(x, y);
		return mapView.getProjection().toPixels(new GeoPoint(latLon[0], latLon[1]));
	}

	/** The colour drawn where the point x metres east and y metres north of the world's centre is. */
	static int pixelAt(Bitmap frame, MapView mapView, MapWorld world, double x, double y) {
		Point pt = screenAt(mapView, world, x, y);
		return frame.getPixel(pt.x, pt.y);
	}

	/** How many pixels of the frame have the colour. */
	static int count(Bitmap frame, int color) {
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		int count = 0;
		for (int pixel : pixels)
			if (pixel == color)
				count++;
		return count;
	}

	/** Hands a touch at x, y to the MapView's parent, which passes it on as Android does. */
	static void touch(MapView mapView, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		((View) mapView.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A single tap at x, y, confirmed once the double tap timeout has passed. */
	static void tap(MapView mapView, float x, float y) {
		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		touch(mapView, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}
}
