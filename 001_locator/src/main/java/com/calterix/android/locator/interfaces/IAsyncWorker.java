package com.calterix.android.locator.interfaces;

import com.calterix.android.locator.base.GOinEvent;

/**
 * Work that runs on its own thread and fires its result event when done.
 */
public interface IAsyncWorker {
	void startAsync();
	GOinEvent getResultEvent();
}
