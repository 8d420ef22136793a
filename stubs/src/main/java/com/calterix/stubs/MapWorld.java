package com.calterix.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stands in for what the outside map servers know: one site with its floors (each drawn in its own
 * colour on the tile images), buildings with their levels and level names, POIs of several kinds
 * and 3D areas with their colours. {@link MapServices} answers from it. Positions are given in
 * metres east (x) and north (y) of the site's centre; {@link #at(double, double)} turns them into
 * latitude and longitude.
 * <pre>
 * MapWorld world = new MapWorld(7, 48.137, 11.575);
 * world.floor(0, 0xE8D8B0);
 * world.building("Hall", "0;1", "EG;1.OG", -20, -10, 20, 10);
 * world.poi("TOILET", "WC", 0, 5, 3);
 * world.area3D(0, "255;90;90;90", "255;160;160;160", "255;220;220;220", -10, -5, 0, 5);
 * </pre>
 */
public class MapWorld {

	public static final String POIS = "POIS";
	public static final String AREAS_3D = "3DAREAS";
	public static final String BUILDINGS = "BUILDINGS";

	/** One geo item: a POI (one point) or an area (its corners), delivered in the tiles of one level of details. */
	public static class Item {
		public final UUID uid = UUID.randomUUID();
		/** the tile name it is delivered under: POIS, 3DAREAS or BUILDINGS */
		public final String tileName;
		public final int levelOfDetails;
		public final int level;
		/** latitude, longitude pairs */
		public final double[] latLon;
		public final Map<String, String> properties = new LinkedHashMap<String, String>();

		Item(String tileName, int levelOfDetails, int level, double[] latLon) {
			this.tileName = tileName;
			this.levelOfDetails = levelOfDetails;
			this.level = level;
			this.latLon = latLon;
		}

		public Item put(String key, String value) {
			properties.put(key, value);
			return this;
		}

		/** The middle of its corners (the point of a POI). */
		public double[] centre() {
			double lat = 0;
			double lon = 0;
			for (int i = 0; i < latLon.length; i += 2) {
				lat += latLon[i];
				lon += latLon[i + 1];
			}
			return new double[] { lat * 2 / latLon.length, lon * 2 / latLon.length };
		}
	}

	public final int locationId;
	public final double latitude;
	public final double longitude;
	/** the revision of the tiles and geo items (GetRevision, GetOfflineMaps) */
	public volatile int revision = 3;
	/** level -&gt; RGB of the tile images on that floor */
	public final Map<Integer, Integer> floors = new TreeMap<Integer, Integer>();
	public final List<Item> items = Collections.synchronizedList(new ArrayList<Item>());
	/** the query of every GetImage.aspx request, in order */
	public final List<String> imageRequests = Collections.synchronizedList(new ArrayList<String>());

	public MapWorld(int locationId, double latitude, double longitude) {
		this.locationId = locationId;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** Latitude and longitude of the point x metres east and y metres north of the centre. */
	public double[] at(double x, double y) {
		return new double[] { latitude + y / 111320.0, longitude + x / (111320.0 * Math.cos(Math.toRadians(latitude))) };
	}

	public MapWorld floor(int level, int rgb) {
		floors.put(level, rgb);
		return this;
	}

	/** The RGB of a floor, grey for a floor the site doesn't have. */
	public int floorColor(int level) {
		Integer rgb = floors.get(level);
		return rgb == null ? 0xB0B0B0 : rgb;
	}

	/** A POI of the given KIND; LOCATION POIs come with the overview (level of details 1), the others at 15. */
	public Item poi(String kind, String name, int level, double x, double y) {
		return add(new Item(POIS, kind.equals("LOCATION") ? 1 : 15, level, at(x, y)).put("KIND", kind).put("NAME", name));
	}

	/** A building from (x1,y1) to (x2,y2) with its levels ("0;1;2") and their names ("EG;1.OG;2.OG"). */
	public Item building(String name, String levels, String levelNames, double x1, double y1, double x2, double y2) {
		int first = Integer.parseInt(levels.split(";")[0]);
		return add(new Item(BUILDINGS, 12, first, rect(x1, y1, x2, y2)).put("NAME", name).put("LEVELS", levels).put("LEVELNAMES", levelNames));
	}

	/** A 3D area on a level from (x1,y1) to (x2,y2), its colours as "a;r;g;b". */
	public Item area3D(int level, String stroke, String side, String top, double x1, double y1, double x2, double y2) {
		return add(new Item(AREAS_3D, 14, level, rect(x1, y1, x2, y2)).put("STROKE3D", stroke).put("SIDE3D", side).put("TOP3D", top));
	}

	private Item add(Item item) {
		items.add(item);
		return item;
	}

	private double[] rect(double x1, double y1, double x2, double y2) {
		double[] a = at(x1, y1);
		double[] b = at(x2, y2);
		return new double[] { a[0], a[1], a[0], b[1], b[0], b[1], b[0], a[1] };
	}

	/** The items of a tile name at a level of details. */
	public List<Item> items(String tileName, int levelOfDetails) {
		List<Item> result = new ArrayList<Item>();
		synchronized (items) {
			for (Item item : items) {
				if (item.tileName.equals(tileName) && item.levelOfDetails == levelOfDetails) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Location 7, "Sample building" at 48.137, 11.575 (the locator's sample location): floors -1..2;
	 * the main building (levels 0;1;2 named EG;1.OG;2.OG) from 60 m west to 60 m east and 30 m south
	 * to 30 m north, a car park east of it (-1;0, UG;EG); POIs of most kinds on several floors; 3D
	 * areas on levels 0 and 1.
	 */
	public static MapWorld sample() {
		MapWorld world = new MapWorld(7, 48.137, 11.575);
		world.floor(-1, 0x9FB4C8).floor(0, 0xE8D8B0).floor(1, 0xB8DCA8).floor(2, 0xA8C8E8);
		world.building("Main building", "0;1;2", "EG;1.OG;2.OG", -60, -30, 60, 30);
		world.building("Car park", "-1;0", "UG;EG", 80, -30, 140, 30);
		world.poi("LOCATION", "Sample building", 0, 0, 0);
		world.poi("TERMINAL", "Terminal 1", 0, -30, 0);
		world.poi("GATE", "A1", 1, 40, 20);
		world.poi("PARKING", "P1", -1, 110, 0);
		world.poi("ENTRANCE", "Main entrance", 0, 0, -30).put("HIDEONMAP", "TRUE");
		world.poi("CHECKIN", "Check-in", 0, -20, -10);
		world.poi("SECURITYCHECK", "Security", 0, 10, -10);
		world.poi("TOILET", "WC", 0, 20, 10);
		world.poi("STAIRS", "Stairs", 0, 30, 0);
		world.poi("LIFT", "Lift", 0, 35, 0);
		world.poi("ESCALATOR", "Escalator", 1, -10, 15);
		world.poi("PASSCONTROL", "Passport control", 1, 10, 15);
		world.poi("SHOP", "Shop", 0, -45, 15).put("DRAWTEXT-ENG", "Shop").put("DRAWTEXT-GER", "Laden");
		world.poi("RESTAURANT", "Restaurant", 1, -40, -15);
		world.poi("CUSTOM", "Lounge", 2, 0, 0);
		world.area3D(0, "255;90;70;40", "255;200;150;90", "255;240;200;140", -55, 5, -35, 25);
		world.area3D(0, "255;40;70;110", "255;110;150;200", "255;170;200;240", 15, -25, 45, -5);
		world.area3D(1, "255;40;100;40", "255;110;180;110", "255;170;230;170", -30, 5, 0, 25);
		return world;
	}
}
