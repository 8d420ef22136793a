package com.calterix.android.maps;

/**
 * Where the tile server is.
 */
class MapsConfig {
	/**
	 * The base URL of the tile server, without a trailing slash; the same host OfflineMaps uses.
	 */
	public static String getServerURL() {
		return "http://tilesservices.webservices.example";
	}
}
