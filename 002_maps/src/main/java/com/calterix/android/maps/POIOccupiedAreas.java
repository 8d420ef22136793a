package com.calterix.android.maps;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Verwaltet eine gewisse Anzahl von Screendimensionen und deren Freiheit zum
 * zeichnen des POI Labels
 */
class POIOccupiedAreas {
	private final ArrayList<RectF> rects = new ArrayList<RectF>();

	public POIOccupiedAreas() {

	}

	public void clear() {
		this.rects.clear();
	}

	/**
	 * True if the rect overlaps any excluded area. It is always false after clear().
	 */
	public boolean isExcluded(RectF rect) {
		for (RectF r : this.rects) {
			if (RectF.intersects(r, rect)) {
				return true;
			}
		}

		return false;
	}

	public void exclude(RectF rect) {
		// Stores the given reference, so changing the RectF afterwards changes the excluded area.
		this.rects.add(rect);
	}
}
