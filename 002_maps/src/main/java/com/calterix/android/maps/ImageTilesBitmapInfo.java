/*
 * Holds a tile bitmap with its creation times and its size in pixels.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.os.SystemClock;

class ImageTilesBitmapInfo
{
	public final Bitmap bitmap;
	public long created;
	public int tactID = 0;
	public long timestamp;
	public final int size;
	public String debugInfo = "";

	public ImageTilesBitmapInfo( Bitmap bitmap )
	{
		// Wall-clock time, whereas timestamp uses elapsedRealtime, which is unaffected by clock
		// changes.
		this.created = System.currentTimeMillis();
		this.bitmap = bitmap;
		// A null bitmap still counts as 10000 pixels.
		if ( bitmap != null )
			size = bitmap.getWidth() * bitmap.getHeight();
		else
			size = 10000;
		timestamp = SystemClock.elapsedRealtime();
	}
}
