package com.calterix.android.locator.interfaces;

/**
 * Told when a setting changes: key and its new value as text.
 */
public interface ISettingsChanged {
	void notifySettingsChanged(String key, String value);
}
