package com.calterix.android.maps;

import android.graphics.Canvas;

/**
 * The layer of map tile images, drawn below all overlays.
 */
interface IImageTilesOverlay {
	void draw(Canvas canvas, MapView mapView, double scale, RelProjection relProjection);

	void onDetach(MapView mapView);

	void setOfflineMaps(OfflineMaps offlineMaps);
}
