/*
 * Immutable snapshot of a GeoPosItem for outside callers: identity, level, position converted from
 * relative coordinates to latitude and longitude, and a copy of its properties.
 */
package com.calterix.android.maps;

import java.util.TreeMap;
import java.util.UUID;

public class POIInfo {
	private final int locationID;
	private final UUID uid;
	private final double latitude;
	private final double longitude;
	private final int level;
	private final TreeMap<String, String> propertiesByKey;

	/**
	 * Properties are copied into a TreeMap, so later changes to the item's map are not seen and
	 * keys iterate in sorted order; the getter hands out this internal map itself.
	 */
	protected POIInfo(GeoPosItem geoPosItem) {
		GeoPoint pos = MapTileSystem.relPointToLatLong(geoPosItem.getRelPos());

		this.uid = geoPosItem.getUid();
		this.level = geoPosItem.getLevel();
		this.latitude = pos.getLatitude();
		this.locationID = geoPosItem.getLocationID();
		this.longitude = pos.getLongitude();
		this.propertiesByKey = new TreeMap<String, String>();

		for (String key : geoPosItem.properties.keySet()) {
			propertiesByKey.put(key, geoPosItem.properties.get(key));
		}
	}

	public int getLocationID() {
		return locationID;
	}

	public UUID getUid() {
		return uid;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLevel() {
		return level;
	}

	public TreeMap<String, String> getPropertiesByKey() {
		return propertiesByKey;
	}
}
