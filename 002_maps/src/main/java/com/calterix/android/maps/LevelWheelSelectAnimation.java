package com.calterix.android.maps;

/** 
 * This animation gets started when the user releases the level wheel and it is checked into the current level.
 * 
 */
class LevelWheelSelectAnimation extends MapBaseAnimation {
	
	/** Base constructor*/
	public LevelWheelSelectAnimation(MapView view, int currentFloorIndex, float startAngleInDegrees, float destAngleInDegress) {
		super(view);
		this.currentFloorIndex = currentFloorIndex;
		this.startAngleInDegrees = startAngleInDegrees;
		this.destAngleInDegress = destAngleInDegress;
	}
	
	/** Returns the current angle in degrees which interated during this animation */
	public float getCurrentOffset() {
		if (isRunning()) {
			// The angle moves linearly from start to destination in proportion to getTimePassed().
			// With start 47, destination 40 and 0.5 passed, it gives 43.5.
			return startAngleInDegrees + (super.getTimePassed() * (destAngleInDegress - startAngleInDegrees));
		} else {
			// Once the animation has stopped, the exact destination is returned so the last frame
			// lands on it.
			return destAngleInDegress;
		}
	}
	
	/** Returns the current level index of the level wheel (e.g. which level is highlighted in the right position)*/
	public int getCurrentLevelIndex() {
		return currentFloorIndex;
	}
	
	/** Assistent method to do the next animation steps, this needs to be called from the surrounding overlay */
	public void nextStep() {
		if (isRunning()) {
			getView().redraw();
		} else {
			// This flag makes the done event fire only once, even though nextStep is called from
			// several draw paths and from the touch handler.
			if (!finalStepDone) {
				getView().redraw();
				
				finalStepDone = true;
				eventAnimationDone.fireEvent(this, null);
			}
		}
	}
	
	/** Returns the animation done event */
	public MapEvent getEventAnimationDone() {
		return eventAnimationDone;
	}

	/** Sets the animation done event */
	public void setEventAnimationDone(MapEvent eventAnimationDone) {
		// Replacing the event drops any handlers registered on the previous one.
		this.eventAnimationDone = eventAnimationDone;
	}
	
	/** Current zero based floor / level index */
	private final int currentFloorIndex;
	
	/** Start angle in degrees */
	private final float startAngleInDegrees;
	
	/** Destination angle in degrees */
	private final float destAngleInDegress;

	/** Weather this the last step of this animation has been done */
	private boolean finalStepDone = false;
	
	/** Event that is fired, when the animation is done */
	private MapEvent eventAnimationDone = new MapEvent();

}
