package com.calterix.android.maps;

/**
 * A thread that carries an object for the runnable it runs.
 */
class TaggedThread extends Thread {
	private final Object tag;

	public TaggedThread(Runnable runnable, Object tag) {
		super(runnable);
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
