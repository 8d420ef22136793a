/*
 * Per-item drawing state for a POI overlay: the item, its kind, an optional image and mutable
 * flags for position marker, text and marker colour.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;

class POIOverlayCachedItem {
	/**
	 * GeoItem
	 */
	public final GeoItem geoItem;

	/**
	 * Type eines einzelnen relativen POI's, den es zu zeichnen gilt.
	 * 
	 */
	public final POIOverlayCachedItemKind kind;

	public Bitmap image;

	public boolean showPosition = false;

	public boolean showText = false;

	public int posColor = 0;
	
    public final boolean clickable;

    public POIOverlayCachedItem(POIOverlayCachedItemKind kind, GeoItem geoItem, Bitmap image, boolean clickable) {
        super();
        this.geoItem = geoItem;
        this.kind = kind;
        
        this.image = image;
        this.clickable = clickable;
    }
    /**
     * Leaves image null, so drawing code must cope with a missing bitmap, and always marks the
     * item clickable.
     */
    public POIOverlayCachedItem(POIOverlayCachedItemKind kind, GeoItem geoItem) {
        super();
        this.geoItem = geoItem;
        this.kind = kind;
        
        this.clickable = true;
    }

}
