package com.calterix.stubs;

import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.math.MathLocator;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stands in for the outside map servers, answering from a {@link MapWorld}: TilesService.asmx
 * (GetRevision, GetTilesByBoundingBox), the GeoItems streams its DownloadURLs name, GetImage.aspx
 * (tile images drawn on request: the floor's colour, a lighter shade on every other tile, a tile
 * border and the buildings that have the floor), MapServices.asmx GetOfflineMaps, and the UI
 * images by name from the images host (the PNGs in this module's resources, images/).
 * <p>
 * The tile server answers at its host through the proxy and also directly at this server's own
 * address, e.g. {@code MapsConfig.setServerURL("http://127.0.0.1:8080")}.
 */
public class MapServices {

	static final String TILES_HOST = "tilesservices.webservices.example";
	static final String IMAGES_HOST = "images.maps-vendor.example";
	static final String GEO_PATH = "/GeoItems/";

	private final MapWorld world;

	private MapServices(MapWorld world) {
		this.world = world;
	}

	public static void register(StubServer server, MapWorld world) {
		MapServices services = new MapServices(world);
		for (String host : new String[] { TILES_HOST, "127.0.0.1", "localhost" }) {
			server.register(host, "/TilesService.asmx", services::tilesService);
			server.register(host, GEO_PATH, services::geoItems);
			server.register(host, "/GetImage.aspx", services::image);
			server.register(host, "/MapServices.asmx", services::mapServices);
		}
		server.register(IMAGES_HOST, "/", services::uiImage);
	}

	private void tilesService(HttpExchange exchange) throws IOException {
		String request = StubServer.readBody(exchange);
		if (StubServer.soapMethod(request).equals("GetRevision")) {
			StubServer.sendSoap(exchange, request, String.valueOf(world.revision));
			return;
		}
		String tileName = StubServer.texts(request, "tileName").get(0);
		int lod = number(request, "levelOfDetails");
		int x1 = number(request, "tileX1");
		int y1 = number(request, "tileY1");
		int x2 = number(request, "tileX2");
		int y2 = number(request, "tileY2");
		// the tiles of the box that hold items, each listed once (the parsers want no whitespace between elements)
		Set<String> tiles = new LinkedHashSet<String>();
		for (MapWorld.Item item : world.items(tileName, lod)) {
			int[] tile = tile(item.centre(), lod);
			if (tile[0] >= Math.min(x1, x2) && tile[0] <= Math.max(x1, x2) && tile[1] >= Math.min(y1, y2) && tile[1] <= Math.max(y1, y2)) {
				tiles.add(tile[0] + "/" + tile[1]);
			}
		}
		StringBuilder result = new StringBuilder();
		for (String tile : tiles) {
			result.append("<Tile><LocationID>").append(world.locationId).append("</LocationID><TileName>").append(tileName)
					.append("</TileName><Revision>").append(world.revision).append("</Revision><DownloadURL>http://")
					.append(StubServer.escape(exchange.getRequestHeaders().getFirst("Host"))).append(GEO_PATH)
					.append(tileName).append('/').append(lod).append('/').append(tile).append("</DownloadURL></Tile>");
		}
		StubServer.sendSoap(exchange, request, result.toString());
	}

	private static int number(String request, String tag) {
		return Integer.parseInt(StubServer.texts(request, tag).get(0));
	}

	/** The tile x, y of a latitude, longitude at a level of details (2^lod tiles a side, y from the north). */
	static int[] tile(double[] latLon, int lod) {
		double[] rel = rel(latLon[0], latLon[1]);
		return new int[] { (int) (rel[0] * (1 << lod)), (int) (rel[1] * (1 << lod)) };
	}

	/** x, y of a latitude, longitude in the world square of size 1 (Mercator, y from the north) */
	private static double[] rel(double latitude, double longitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return new double[] { (longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) };
	}

	/** GET /GeoItems/&lt;tile name&gt;/&lt;lod&gt;/&lt;x&gt;/&lt;y&gt;: the tile's items as a GeoItems stream */
	private void geoItems(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring(GEO_PATH.length()).split("/");
		int lod = Integer.parseInt(parts[1]);
		String tile = parts[2] + "/" + parts[3];
		List<MapWorld.Item> items = world.items(parts[0].toUpperCase(), lod);
		items.removeIf(item -> {
			int[] t = tile(item.centre(), lod);
			return !tile.equals(t[0] + "/" + t[1]);
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Serializer ser = new Serializer(out);
		ser.writeObjectHashID(MathLocator.GetHash("GeoItems"));
		ser.writeVersion((short) 1);
		ser.writeCount(items.size());
		for (MapWorld.Item item : items) {
			if (item.latLon.length == 2) {
				ser.writeObjectHashID(MathLocator.GetHash("GeoPosItem"));
				ser.writeVersion((short) 1);
				ser.writeDouble(item.latLon[0]);
				ser.writeDouble(item.latLon[1]);
				ser.writeInt(item.level);
			} else {
				ser.writeObjectHashID(MathLocator.GetHash("GeoAreaItem"));
				ser.writeVersion((short) 1);
				ser.writeCount(item.latLon.length / 2);
				for (double value : item.latLon) {
					ser.writeDouble(value);
				}
				ser.writeInt(item.level);
			}
			ser.writeObjectHashID(MathLocator.GetHash("GeoItem"));
			ser.writeVersion((short) 1);
			ser.writeUUID(item.uid);
			ser.writeCount(item.properties.size());
			for (Map.Entry<String, String> property : item.properties.entrySet()) {
				ser.writeUnicodeString(property.getKey());
				ser.writeUnicodeString(property.getValue());
			}
		}
		ser.close();
		StubServer.send(exchange, 200, "application/octet-stream", out.toByteArray());
	}

	/** GET ?levelofdetails=z&amp;tilex=x&amp;tiley=y&amp;level=floor&amp;apikey=K[&amp;overlay=a|b][...] */
	private void image(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		world.imageRequests.add(query);
		Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		int z = Integer.parseInt(params.get("levelofdetails"));
		int x = Integer.parseInt(params.get("tilex"));
		int y = Integer.parseInt(params.get("tiley"));
		int level = Integer.parseInt(params.get("level"));

		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color floor = new Color(world.floorColor(level));
		g.setColor((x + y) % 2 == 0 ? floor : mix(floor, Color.WHITE, 4));
		g.fillRect(0, 0, 256, 256);
		Color dark = mix(floor, Color.BLACK, 2);
		g.setColor(dark);
		g.drawRect(0, 0, 255, 255);
		for (MapWorld.Item building : world.items(MapWorld.BUILDINGS, 12)) {
			if (!(";" + building.properties.get("LEVELS") + ";").contains(";" + level + ";")) {
				continue;
			}
			Polygon polygon = new Polygon();
			for (int i = 0; i < building.latLon.length; i += 2) {
				double[] rel = rel(building.latLon[i], building.latLon[i + 1]);
				polygon.addPoint((int) Math.round((rel[0] * (1L << z) - x) * 256), (int) Math.round((rel[1] * (1L << z) - y) * 256));
			}
			g.setColor(mix(floor, dark, 2));
			g.fillPolygon(polygon);
			g.setColor(dark);
			g.drawPolygon(polygon);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		StubServer.send(exchange, 200, "image/png", out.toByteArray());
	}

	/** a, moved 1/part of the way to b */
	private static Color mix(Color a, Color b, int part) {
		return new Color(a.getRed() + (b.getRed() - a.getRed()) / part, a.getGreen() + (b.getGreen() - a.getGreen()) / part,
				a.getBlue() + (b.getBlue() - a.getBlue()) / part);
	}

	/**
	 * GetOfflineMaps: the revision and, for every floor, the tiles "floor#z#x#y" that cover the
	 * site's items at z = 0 .. maxZoomLevel-1 (GetImage's levelofdetails, one less than the map's zoom).
	 */
	private void mapServices(HttpExchange exchange) throws IOException {
		String request = StubServer.readBody(exchange);
		int maxZoomLevel = Math.min(number(request, "maxZoomLevel"), 20);
		double[] min = { 90, 180 };
		double[] max = { -90, -180 };
		synchronized (world.items) {
			for (MapWorld.Item item : world.items) {
				for (int i = 0; i < item.latLon.length; i++) {
					min[i % 2] = Math.min(min[i % 2], item.latLon[i]);
					max[i % 2] = Math.max(max[i % 2], item.latLon[i]);
				}
			}
		}
		StringBuilder result = new StringBuilder("<Revision>").append(world.revision).append("</Revision><Tiles>");
		for (int level : world.floors.keySet()) {
			for (int z = 0; z < maxZoomLevel; z++) {
				// the north-west corner has the smallest tile numbers
				int[] from = tile(new double[] { max[0], min[1] }, z);
				int[] to = tile(new double[] { min[0], max[1] }, z);
				for (int x = from[0]; x <= to[0]; x++) {
					for (int y = from[1]; y <= to[1]; y++) {
						result.append("<string>").append(level).append('#').append(z).append('#').append(x).append('#').append(y).append("</string>");
					}
				}
			}
		}
		StubServer.sendSoap(exchange, request, result.append("</Tiles>").toString());
	}

	/** GET /&lt;name&gt;.png: a UI image */
	private void uiImage(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		InputStream in = name.matches("[\\w.]+") ? MapServices.class.getResourceAsStream("/images/" + name) : null;
		if (in == null) {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		try (InputStream png = in) {
			StubServer.send(exchange, 200, "image/png", png.readAllBytes());
		}
	}
}
