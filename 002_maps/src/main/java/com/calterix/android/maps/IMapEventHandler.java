package com.calterix.android.maps;

import com.calterix.android.locator.interfaces.IGOinEventHandler;

/**
 * Receives the events a MapEvent fires; the same handler as the locator's.
 */
interface IMapEventHandler extends IGOinEventHandler {
}
