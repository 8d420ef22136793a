/*
 * Tests MapView against the stub map server, drawing frames and reading their pixels to see which
 * tiles, floors and buttons appear. Each test gets a fresh MapWorld and a server started before it
 * and stopped after it. Tiles load on other threads, so the tests draw repeatedly with drawUntil
 * and then assert again, because drawUntil returns its last frame even when the check never
 * passed. The world's imageRequests record the query of every tile request, which the tests search
 * for keys, levels and overlays. breaksOffOnce runs a second local server whose first answer is
 * cut off, to show that the bitmap, item and web-service caches keep no half-received download.
 */
package com.calterix.android.maps;

import static com.calterix.android.maps.MapTestHelper.count;
import static com.calterix.android.maps.MapTestHelper.draw;
import static com.calterix.android.maps.MapTestHelper.drawUntil;
import static com.calterix.android.maps.MapTestHelper.finishAnimations;
import static com.calterix.android.maps.MapTestHelper.pixelAt;
import static com.calterix.android.maps.MapTestHelper.showAt;
import static com.calterix.android.maps.MapTestHelper.showMapView;
import static com.calterix.android.maps.MapTestHelper.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;
import com.calterix.stubs.MapWorld;
import com.calterix.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewServerTest {

	/**
	 * Colour of the empty map where no tile has been drawn yet; Color.rgb gives alpha 255, so it
	 * compares equal to opaque frame pixels.
	 */
	private static final int BACKGROUND = Color.rgb(240, 235, 212);

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty imageRequests
	 * list.
	 */
	private final MapWorld world = MapWorld.sample();
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// Must run before showMapView, because starting the server sets the proxy and MapsConfig's
		// server URL that the MapView's tile requests use.
		server = MapTestHelper.startServer(world);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The map shows the main building (around the centre) apart from its surroundings (45 m north), in the tiles' colours. */
	private boolean showsTheBuilding(Bitmap frame, MapView mapView) {
		int inside = pixelAt(frame, mapView, world, 0, 0);
		int outside = pixelAt(frame, mapView, world, 0, 45);
		// Either spot still in the background colour means its tile has not loaded; requiring the
		// two to differ also tells the building from its surroundings.
		return inside != BACKGROUND && outside != BACKGROUND && inside != outside;
	}

	private static int differentPixels(Bitmap a, Bitmap b) {
		int count = 0;
		// Only every fourth pixel in each direction is compared, so for a 320 by 480 frame there
		// are 80 × 120 = 9600 samples, and the thresholds of 200 below count samples, not pixels.
		// Both frames come from the same view, so they have the same size.
		for (int y = 0; y < a.getHeight(); y += 4)
			for (int x = 0; x < a.getWidth(); x += 4)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					count++;
		return count;
	}

	@Test
	public void frameShowsTheServersTilesForTheFloorAndItsButtons() throws Exception {
		MapView mapView = showMapView(false);
		// Floor 0 at zoom 18, that is scale 0.5^18.
		showAt(mapView, world, 0, 18);
		mapView.setDisplayButton3D(true);
		int button3D = Color.rgb(0x3F, 0x51, 0xB5);
		// More than 500 pixels in the 3D button's colour shows the button was drawn, not just a
		// stray pixel.
		Bitmap floor0 = drawUntil(mapView, frame -> showsTheBuilding(frame, mapView) && count(frame, button3D) > 500);
		assertTrue(showsTheBuilding(floor0, mapView));
		assertTrue(count(floor0, button3D) > 500);

		mapView.setLevel(1);
		// Floor 0's frame is kept, so the wait ends only once the centre pixel has changed to
		// floor 1's tile colour.
		Bitmap floor1 = drawUntil(mapView, frame -> showsTheBuilding(frame, mapView)
				&& pixelAt(frame, mapView, world, 0, 0) != pixelAt(floor0, mapView, world, 0, 0));
		assertNotEquals(pixelAt(floor0, mapView, world, 0, 0), pixelAt(floor1, mapView, world, 0, 0));
		assertTrue(new ArrayList<String>(world.imageRequests).stream().anyMatch(q -> q.endsWith("&level=1&apikey=KEY")));
	}

	@Test
	public void zoomingPanningAndAnimateToChangeWhatIsDrawn() throws Exception {
		MapView mapView = showMapView(false);
		Bitmap before = drawUntil(mapView, frame -> frame.getPixel(10, 10) != BACKGROUND);
		// The animation runs for 300 ms of wall clock, so finishAnimations must run before the
		// zoom level is read.
		assertTrue(mapView.animateTo(new GeoPoint(world.latitude, world.longitude, 0), 18));
		finishAnimations(mapView);
		assertEquals(18, mapView.getZoomLevel());
		Bitmap site = drawUntil(mapView, frame -> showsTheBuilding(frame, mapView));
		assertTrue(showsTheBuilding(site, mapView));
		assertTrue(differentPixels(before, site) > 200);

		// Zooms out by one level around the view's centre, from 18 to 17.
		mapView.zoomOutFixing(mapView.getWidth() / 2, mapView.getHeight() / 2);
		finishAnimations(mapView);
		assertEquals(17, mapView.getZoomLevel());
		Bitmap zoomed = drawUntil(mapView, frame -> showsTheBuilding(frame, mapView));
		assertTrue(showsTheBuilding(zoomed, mapView));
		assertTrue(differentPixels(site, zoomed) > 200);

		// drag the map 60 px to the left and 40 px up
		int x = mapView.getWidth() / 2;
		int y = mapView.getHeight() / 2;
		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		touch(mapView, MotionEvent.ACTION_MOVE, x - 60, y - 40);
		// A frame is drawn between the move and the lift, as the loop thread would after the move.
		draw(mapView);
		touch(mapView, MotionEvent.ACTION_UP, x - 60, y - 40);
		Bitmap panned = drawUntil(mapView, frame -> showsTheBuilding(frame, mapView));
		assertTrue(showsTheBuilding(panned, mapView));
		// Whatever lay under the finger at the start lies 60 px left and 40 px up after the drag.
		assertEquals(zoomed.getPixel(x, y), panned.getPixel(x - 60, y - 40));
		assertTrue(differentPixels(zoomed, panned) > 200);
	}

	@Test
	public void offlineMapsDownloadLoadAndDrawWithoutTheServer() throws Exception {
		MapView mapView = showMapView(false);
		Activity activity = (Activity) mapView.getContext();
		// Filled by the delegate, which runs on the main looper; an empty list means the download
		// has not ended yet.
		final List<Boolean> ends = new ArrayList<Boolean>();
		OfflineMaps offlineMaps = new OfflineMaps(activity);
		offlineMaps.setApiKey("OFFLINE");
		// Zoom 18 is included so that the offline files cover the view shown after the server is
		// stopped.
		offlineMaps.setMaxZoomLevel(18);
		offlineMaps.setDelegate(new IOfflineMapsListener() {
			public void onOfflineMapsDownload(OfflineMaps om, float progress) {
			}

			public void onOfflineMapsDownloaded(OfflineMaps om, boolean success) {
				// every file has been written when the end is reported
				File[] files = new File(activity.getCacheDir(), "OfflineMaps/Rev" + world.revision).listFiles();
				assertEquals(offlineRequests(), files.length);
				for (File file : files)
					assertTrue(decodes(file));
				ends.add(success);
			}
		});
		offlineMaps.download();
		// Polls for up to 200 × 50 ms, about 10 s, idling the main looper so that the delegate's
		// posted callbacks run.
		for (int i = 0; i < 200 && ends.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one end was reported, and it was a success.
		assertEquals(List.of(true), ends);
		assertTrue(offlineRequests() > 50);
		// From here on, every tile drawn must come from the files that the download wrote.
		server.stop();

		OfflineMaps loaded = new OfflineMaps(activity);
		loaded.setApiKey("OFFLINE");
		// A second instance with the same api key reads back what the first one downloaded.
		assertTrue(loaded.load());
		mapView.setOfflineMaps(loaded);
		showAt(mapView, world, 0, 18);
		Bitmap floor0 = drawUntil(mapView, frame -> showsTheBuilding(frame, mapView));
		assertTrue(showsTheBuilding(floor0, mapView));
		mapView.setLevel(2);
		Bitmap floor2 = drawUntil(mapView, frame -> showsTheBuilding(frame, mapView)
				&& pixelAt(frame, mapView, world, 0, 0) != pixelAt(floor0, mapView, world, 0, 0));
		assertNotEquals(pixelAt(floor0, mapView, world, 0, 0), pixelAt(floor2, mapView, world, 0, 0));
	}

	@Test
	public void serverOverlaysAndTheExtraTileUrlReachTheTileRequests() throws Exception {
		// the MapView of an Activity shown before, then the one from a layout with its apikey
		MapView before = showMapView(false);
		// The first MapView draws before the second Activity is shown.
		draw(before);
		MapView mapView = showMapView(true);
		mapView.getServerOverlays().add("wifi");
		mapView.getServerOverlays().add("rooms");
		mapView.setSeverTileExtURL("&style=plain");
		drawUntil(mapView, frame -> frame.getPixel(10, 10) != BACKGROUND);
		List<String> requests = new ArrayList<String>(world.imageRequests);
		// The query ends with level, apikey, the overlays joined by | in the order added, then the
		// extra URL appended as given.
		assertTrue(requests.stream().anyMatch(q -> q.endsWith("&level=0&apikey=KEY&overlay=wifi|rooms&style=plain")));
	}

	@Test
	public void downloadsThatBreakOffAreNotKeptInTheCache() throws Exception {
		Activity activity = (Activity) showMapView(false).getContext();
		// Fetches a real tile's bytes from the stub server, so the full answer decodes to a known
		// image.
		byte[] png = new URL(MapsConfig.getServerURL() + "/GetImage.aspx?levelofdetails=1&tilex=1&tiley=0&level=0&apikey=KEY").openStream().readAllBytes();
		String imageUrl = breaksOffOnce(png) + "/image.png";
		// The first request receives half the body and a closed connection and gives null; the
		// second gets the full answer, and its bitmap matches the whole image, so the broken first
		// answer left nothing behind in the cache.
		assertNull(BitmapTools.getCachedBitmap(activity, 0, imageUrl));
		assertTrue(BitmapTools.getCachedBitmap(activity, 0, imageUrl).sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));

		// the overview tile with the site's LOCATION POI
		byte[] pois = new URL(MapsConfig.getServerURL() + "/GeoItems/POIS/1/1/0").openStream().readAllBytes();
		String itemsUrl = breaksOffOnce(pois) + "/items";
		GeoItemProvider provider = new GeoItemProvider(showMapView(false), "POIS", new int[] { 1 }, null);
		assertNull(provider.getCachedGeoItems(itemsUrl, 0));
		assertEquals("Sample building", provider.getCachedGeoItems(itemsUrl, 0).getItems()[0].getProperty("NAME"));

		String answer = "<GetRevisionResponse><GetRevisionResult>3</GetRevisionResult></GetRevisionResponse>";
		BaseWebService service = new BaseWebService(breaksOffOnce(answer.getBytes(StandardCharsets.UTF_8)), "urn:test");
		// A broken answer gives the empty string; the next call returns the full answer.
		assertEquals("", service.call(activity, "GetRevision", "<apiKey>KEY</apiKey>", 0));
		assertEquals(answer, service.call(activity, "GetRevision", "<apiKey>KEY</apiKey>", 0));
	}

	@Test
	public void indentedAnswersUnknownItemsAndTurkishHashesAreRead() throws Exception {
		// The XML is indented, so the parsers must skip the whitespace between elements.
		String tiles = "<Tiles>\n  <Tile>\n    <LocationID>7</LocationID>\n    <TileName>POIS</TileName>\n    <Revision>3</Revision>\n"
				+ "    <DownloadURL>http://host/GeoItems/POIS/1/1/0</DownloadURL>\n  </Tile>\n</Tiles>";
		TileInfo tile = new TilesWebService().parseTiles(tiles).get(0);
		assertEquals(7, tile.getLocationID());
		assertEquals("http://host/GeoItems/POIS/1/1/0", tile.getUrl());
		OfflineMapsResult offline = new OfflineMapsResultParser().parse("<GetOfflineMapsResult>\n  <Revision>3</Revision>\n  <Tiles>\n"
				+ "    <string>0#0#0#0</string>\n    <string>0#1#1#0</string>\n  </Tiles>\n</GetOfflineMapsResult>");
		assertEquals(3, offline.revision);
		assertEquals(List.of("0#0#0#0", "0#1#1#0"), offline.tiles);

		// an item of a kind this version doesn't know can't be skipped: the stream fails
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Serializer ser = new Serializer(out);
		ser.writeObjectHashID(HashTools.GetHash("GeoItems"));
		ser.writeVersion((short) 1);
		ser.writeCount(1);
		ser.writeObjectHashID(HashTools.GetHash("GeoLineItem"));
		ser.close();
		// A header announcing one item, followed by the hash of a kind that GeoItems doesn't read,
		// makes deserialize return false.
		assertFalse(new GeoItems().deserialize(new Deserializer(new ByteArrayInputStream(out.toByteArray()))));

		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("tr", "TR"));
			assertEquals(HashTools.GetHash("geoitem"), HashTools.GetHash("GeoItem"));
		} finally {
			// Restored in finally so that later tests run with the usual locale even when the
			// assertion fails.
			Locale.setDefault(locale);
		}
	}

	/**
	 * A server at 127.0.0.1 that answers every request with body, chunked, except that the first
	 * answer breaks off halfway: the connection closes.
	 */
	private static String breaksOffOnce(byte[] body) throws IOException {
		// Port 0 picks a free port; binding to loopback keeps the server local to the test.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// i counts accepted connections, and only connection 0 is cut off.
			for (int i = 0;; i++) {
				try (Socket connection = socket.accept()) {
					// the whole request is read first, so that closing sends no reset
					InputStream in = connection.getInputStream();
					String request = "";
					int b;
					// Reads one character at a time until the blank line ending a GET's headers, a
					// SOAP body's closing Envelope>, or the end of the stream.
					while (!(request.startsWith("GET") && request.endsWith("\r\n\r\n")) && !request.endsWith("Envelope>") && (b = in.read()) >= 0)
						request += (char) b;
					OutputStream o = connection.getOutputStream();
					// The chunk header always announces the whole body in hex: for a 1000-byte
					// body it is 3e8, yet on the first connection only 500 bytes follow before the
					// socket closes.
					o.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
					o.write(body, 0, i == 0 ? body.length / 2 : body.length);
					// The chunk's closing CRLF, the zero-size last chunk and the final blank line
					// are sent only after a complete body.
					o.write((i == 0 ? "" : "\r\n0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					// Any I/O error, such as a failing accept, ends the thread.
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	private long offlineRequests() {
		// Counts the image requests made with the OFFLINE key, that is, those of the offline
		// download.
		return new ArrayList<String>(world.imageRequests).stream().filter(q -> q.endsWith("&apikey=OFFLINE")).count();
	}

	private static boolean decodes(File file) {
		// False when the file can't be read or BitmapFactory returns null for its bytes.
		try {
			byte[] png = Files.readAllBytes(file.toPath());
			return BitmapFactory.decodeByteArray(png, 0, png.length) != null;
		} catch (IOException e) {
			return false;
		}
	}
}
