/*
 * Tracks the elapsed fraction of a timed animation by wall-clock time and asks the view to redraw
 * while that fraction is below 1.
 */
package com.calterix.android.maps;

class MapBaseAnimation
{
	private MapView view;
	private long startTimestamp = 0;
	private long durationInMillis = 0;
	public MapView getView() {
		return view;
	}
	public void setView(MapView view) {
		this.view = view;
	}
	public MapBaseAnimation(MapView view) {
		this.view = view;
	}
	
	public void start(long durationInMillis)
	{
		startTimestamp = System.currentTimeMillis();
		this.durationInMillis = durationInMillis;
	}
	
	public float getTimePassed()
	{
		long diff = System.currentTimeMillis() - startTimestamp;
		// At 250 ms into 1000 ms this is 0.25; values above 1 are capped, and before start the
		// huge elapsed time gives 1.
		float result = (float) diff / (float) durationInMillis;
		if(result>1)
			result = 1;
		return result;
	}
	
	public boolean isRunning()
	{
		// Never started counts as not running.
		if(startTimestamp == 0)
			return false;
		
		if(getTimePassed()>=1)
			return false;
		
		return true;
	}
	
	public void redrawIfNeeded()
	{
		if(getTimePassed()<1)
			view.redraw();
	}
}
