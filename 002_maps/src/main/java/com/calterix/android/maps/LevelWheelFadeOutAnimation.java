package com.calterix.android.maps;

/** 
 * This animation gets started when the level wheel is grayed out; its done event ends the fade.
 * 
 */
class LevelWheelFadeOutAnimation extends MapBaseAnimation {

	/** Base constructor*/
	public LevelWheelFadeOutAnimation(MapView view) {
		super(view);
	}

	/** Assistent method to do the next animation steps, this needs to be called from the surrounding overlay */
	public void nextStep() {
		if (isRunning()) {
			getView().redraw();
		} else if (!finalStepDone) {
			// The done event fires only once.
			getView().redraw();

			finalStepDone = true;
			eventAnimationDone.fireEvent(this, null);
		}
	}

	/** Returns the animation done event */
	public MapEvent getEventAnimationDone() {
		return eventAnimationDone;
	}

	/** Weather this the last step of this animation has been done */
	private boolean finalStepDone = false;

	/** Event that is fired, when the animation is done */
	private final MapEvent eventAnimationDone = new MapEvent();
}
