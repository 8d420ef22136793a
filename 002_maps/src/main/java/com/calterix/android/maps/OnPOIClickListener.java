package com.calterix.android.maps;

/**
 * Told about a tap on the map: the POI hit, or null if the tap hit none.
 */
public interface OnPOIClickListener
{
	void onPOIClick(POIInfo poi);
}
