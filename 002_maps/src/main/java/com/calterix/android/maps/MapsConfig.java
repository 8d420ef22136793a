package com.calterix.android.maps;

/**
 * Where the tile server is.
 */
public class MapsConfig {
	private static volatile String serverURL = "http://tilesservices.webservices.example";

	/**
	 * The base URL of the tile server, without a trailing slash; by default the same host OfflineMaps uses.
	 */
	public static String getServerURL() {
		return serverURL;
	}

	/**
	 * Points the tiles service and the tile images at another server, e.g. "http://127.0.0.1:8080".
	 */
	public static void setServerURL(String url) {
		serverURL = url;
	}
}
