package com.calterix.android.maps;

/**
 * How a cached entry of the POI overlay is drawn.
 */
enum POIOverlayCachedItemKind {
	POI, Terminal, Gate, Image
}
