/*
 * Keeps a SQLite table of (MAC, location) pairs: fillLocation records which MACs were seen at a
 * location, and findLocation counts how many of a scan's MACs each location holds and returns the
 * best one. Both methods are synchronized on the helper, so a fill and a lookup never interleave.
 */
package com.calterix.android.locator.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Set;

/**
 * The local database of which MAC addresses belong to which location.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "locator.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "mac_location";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The two-column primary key lets one MAC belong to several locations but stores each pair
		// only once.
		db.execSQL("CREATE TABLE " + TABLE + " (mac INTEGER NOT NULL, location_id INTEGER NOT NULL, "
				+ "PRIMARY KEY (mac, location_id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Adds the MACs to the location; those another call added stay.
	 */
	public synchronized void fillLocation(int locationID, Set<MacAddress> macs) {
		SQLiteDatabase db = getWritableDatabase();
		// If an insert throws, endTransaction runs without setTransactionSuccessful and none of
		// the rows is kept.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (MacAddress mac : macs) {
				values.put("mac", mac.getLongVal());
				values.put("location_id", locationID);
				// CONFLICT_IGNORE skips a pair that is already stored, so refilling with the same
				// MACs adds nothing.
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The location that most of the MACs belong to, or -1.
	 */
	public synchronized int findLocation(MacAddress[] macs) {
		if (macs == null || macs.length == 0) {
			return -1;
		}
		StringBuilder marks = new StringBuilder();
		String[] args = new String[macs.length];
		for (int i = 0; i < macs.length; i++) {
			// One placeholder per MAC: three MACs give "?,?,?". The values are passed as decimal
			// strings.
			marks.append(i == 0 ? "?" : ",?");
			args[i] = Long.toString(macs[i].getLongVal());
		}
		Cursor cursor = getReadableDatabase().rawQuery("SELECT location_id, COUNT(*) AS hits FROM " + TABLE
				+ " WHERE mac IN (" + marks + ") GROUP BY location_id ORDER BY hits DESC LIMIT 1", args);
		try {
			// When no MAC matches, there is no row and the result is -1.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}
}
