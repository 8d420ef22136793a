package com.calterix.android.maps;

/**
 * An overlay that shares the screen areas taken per frame, so labels and icons don't overlap.
 */
interface IOccupiedAreas {
	void setOccupiedAreas(POIOccupiedAreas occupiedAreas);
}
