package com.calterix.android.locator.bundle;

/**
 * One key/value property of a bundle, as the update service lists it.
 */
class Bundle_Property {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
