package com.calterix.android.maps;

/**
 * Measures the time since the marker was last set; a new marker counts as set long ago.
 */
class TimeMarker {
	private long marker = 0;

	public long getTimePassed() {
		return System.currentTimeMillis() - marker;
	}

	public void setTimeMarker() {
		marker = System.currentTimeMillis();
	}
}
