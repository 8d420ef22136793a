package com.calterix.android.maps;

import android.graphics.Color;

/**
 * How the route is drawn. Only the RGB of the colours is used; the alpha comes from the draw pass.
 */
public class MapDrawOptions
{
	/** Smooth the route before drawing it */
	public boolean filterRoute = true;

	/** Draw a flag at the end of the route */
	public boolean routeDrawDestFlag = true;

	/** Draw a stairs icon where the route leaves the shown level */
	public boolean routeDrawFloorChanges = true;

	public int routeColor = Color.argb(255, 53, 115, 196);

	public int routeHightlightedColor = Color.argb(255, 240, 115, 25);
}
