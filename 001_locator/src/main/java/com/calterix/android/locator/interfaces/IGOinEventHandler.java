package com.calterix.android.locator.interfaces;

/**
 * Receives the events a GOinEvent fires.
 */
public interface IGOinEventHandler {
	void notify(Object sender, Object tag);
}
