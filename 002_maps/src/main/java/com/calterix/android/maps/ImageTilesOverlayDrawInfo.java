package com.calterix.android.maps;

import android.graphics.PointF;

/**
 * One tile to draw: its screen corners, its bitmap (null while not yet in the cache) and its level.
 */
class ImageTilesOverlayDrawInfo {
	public PointF upperLeft;
	public PointF upperRight;
	public PointF lowerLeft;
	public PointF lowerRight;
	public PointF centre;
	public ImageTilesBitmapInfo bitmapInfo;
	public int levelOfDetails;
	public boolean mustDraw = false;
}
