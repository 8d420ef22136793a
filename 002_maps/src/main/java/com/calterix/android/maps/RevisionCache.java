/*
 * Process-wide holder of the current tile revision number. It is read from shared preferences on
 * first use, refreshed from the tiles web service and written back when it changes. Every method
 * locks on the single instance; getInstance locks on the class.
 */
package com.calterix.android.maps;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Verwaltet die aktuell zu verwendende Revision
 */
class RevisionCache {
	private static RevisionCache instance;

	private long ts = 0;

	private int revision = 0;

	/**
	 * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
	 */
	private final long ValidTSDiff = 1000 * 60 * 60;

	private RevisionCache(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"com.calterix.android.maps", Context.MODE_PRIVATE);

		this.revision = settings.getInt("REVISION", 0);
	}

	public synchronized int getRevision() {
		return this.revision;
	}

	public synchronized static RevisionCache getInstance(Context context) {
		if (instance == null) {
			instance = new RevisionCache(context);
		}

		return instance;
	}

	/**
	 * ts starts at 0 and is only set by a successful updateRevision, so the first call after
	 * start-up returns true even when a stored revision exists, because currentTimeMillis − 0
	 * exceeds one hour.
	 */
	public synchronized boolean mustUpdate() {
		if (this.revision <= 0) {
			return true;
		}

		if (System.currentTimeMillis() - ts > ValidTSDiff) {
			return true;
		}

		return false;
	}

	public synchronized boolean hasValidRevision() {
		if (this.revision <= 0) {
			return false;
		} else {
			return true;
		}
	}

	private synchronized void storeToFile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"com.calterix.android.maps", Context.MODE_PRIVATE);

		settings.edit().putInt("REVISION", this.revision).commit();

	}

	/**
	 * The web call runs while the lock is held, so getRevision and mustUpdate on other threads
	 * wait for it. A non-positive answer leaves ts unchanged, so mustUpdate keeps asking for an
	 * update. An unchanged revision refreshes ts but skips the write.
	 */
	public synchronized void updateRevision(Context context, String apiKey) {
		TilesWebService tilesWebService = new TilesWebService();

		int newRevision = tilesWebService
				.getRevision(apiKey);

		if (newRevision <= 0) {
			// # 1. nicht gesetzt, nichts machen
			return;
		}

		// ## 2. zeitpunkt setzen
		this.ts = System.currentTimeMillis();

		// ## 3. revision setzen
		if (newRevision == this.revision) {
			// # es gibt bkeine Änderungen, nichts machen
			return;
		} else {
			this.revision = newRevision;
			// ## 4. speichern
			this.storeToFile(context);
		}
	}
}
