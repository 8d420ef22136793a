/*
 * Acts as a command inbox for the walk simulation: only insert does work, while query, update,
 * delete and getType return null or 0. LocatorService looks up this provider's authority by its
 * class name in the manifest. insert either switches the scan provider singletons between live and
 * simulated input, or parses one walk item and pushes it into the provider for its sensor type.
 * Switching the source and feeding an item therefore take separate insert calls.
 */
package com.calterix.android.locator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.calterix.android.locator.beacon.Beacon_ActScanResultProvider;
import com.calterix.android.locator.gps.Gps_ActScanResultProvider;
import com.calterix.android.locator.magnetic.Magnetic_ActScanResultProvider;
import com.calterix.android.locator.orientation.Orientation_ActScanResultProvider;
import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;
import com.calterix.android.locator.walksimu.Beacon_WalkItem;
import com.calterix.android.locator.walksimu.Gps_WalkItem;
import com.calterix.android.locator.walksimu.Magnetic_WalkItem;
import com.calterix.android.locator.walksimu.Orientation_WalkItem;
import com.calterix.android.locator.walksimu.Pressure_WalkItem;
import com.calterix.android.locator.walksimu.SimuWalkItem;
import com.calterix.android.locator.walksimu.Wifi_WalkItem;
import com.calterix.android.locator.wifi.Wifi_ActScanResultProvider;

import java.util.HashMap;

public class WalkItemsProvider extends ContentProvider {

	/**
	 * Used only to register the walkitems path in sUriMatcher; insert does not consult the matcher
	 * or the Uri.
	 */
	public static final String AUTHORITY = "com.calterix.android.locator.WalkItemsProvider";

	private static final UriMatcher sUriMatcher;
	private static final String NOTES_TABLE_NAME = "walkitems";

	private static final int NOTES = 1;
	private static HashMap<String, String> notesProjectionMap;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI(AUTHORITY, NOTES_TABLE_NAME, NOTES);
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {

		return 0;
	}

	public String getType(Uri uri) {

		return null;
	}

	/**
	 * Switches the scan sources between real scans and simulation ("CMD"), or
	 * feeds a simulated walk item ("WALK_ITEM") into the matching provider.
	 */
	public Uri insert(Uri uri, ContentValues values) {

		// Read before branching, but it goes unused when CMD is present, because the CMD branch
		// returns first; a ContentValues holding both keys only runs the command.
		String walkItemAsString = values.getAsString("WALK_ITEM");
		if (values.containsKey("CMD")) {
			// A command other than SIMU_ON or SIMU_OFF passes both checks and changes nothing.
			String cmd = values.getAsString("CMD");

			// scan source 1: real scan, 2: simulation / remote playback
			if (cmd.equalsIgnoreCase("SIMU_ON")) {
				// Each provider switches only away from its live source, so repeating SIMU_ON
				// leaves providers already in simulation untouched.
				if (Wifi_ActScanResultProvider.getInstance().getActiveScanSource() == Wifi_ActScanResultProvider.SCAN_SOURCE_REAL) {
					Wifi_ActScanResultProvider.getInstance().switchToSimulation();
				}

				if (Pressure_ActScanResultProvider.getInstance().getActiveScanSource() == Pressure_ActScanResultProvider.SCAN_SOURCE_SENSOR) {
					Pressure_ActScanResultProvider.getInstance().switchToServerScan();
				}
				// GPS switches without a source check, so every SIMU_ON and SIMU_OFF switches it
				// again.
				Gps_ActScanResultProvider.getInstance().switchToServerScan();
				if (Orientation_ActScanResultProvider.getInstance().getActiveScanSource() == Orientation_ActScanResultProvider.SCAN_SOURCE_SENSOR) {
					Orientation_ActScanResultProvider.getInstance().switchToServerScan();
				}
				if (Magnetic_ActScanResultProvider.getInstance().getActiveScanSource() == Magnetic_ActScanResultProvider.SCAN_SOURCE_SENSOR) {
					Magnetic_ActScanResultProvider.getInstance().switchToServerScan();
				}
				// The beacon provider is touched only when its singleton exists, here and when
				// walk items are fed.
				if (Beacon_ActScanResultProvider.getInstance() != null) {
					if (Beacon_ActScanResultProvider.getInstance().getActiveScanSource() == Beacon_ActScanResultProvider.SCAN_SOURCE_REAL) {
						Beacon_ActScanResultProvider.getInstance().switchToSimulation();
					}
				}

			}

			if (cmd.equalsIgnoreCase("SIMU_OFF")) {
				if (Wifi_ActScanResultProvider.getInstance().getActiveScanSource() == Wifi_ActScanResultProvider.SCAN_SOURCE_SIMULATION) {
					Wifi_ActScanResultProvider.getInstance().switchToRealScan();
				}

				if (Pressure_ActScanResultProvider.getInstance().getActiveScanSource() == Pressure_ActScanResultProvider.SCAN_SOURCE_SIMULATION) {
					Pressure_ActScanResultProvider.getInstance().switchToSensorScan();
				}
				Gps_ActScanResultProvider.getInstance().switchToGpsSignalScan();
				if (Orientation_ActScanResultProvider.getInstance().getActiveScanSource() == Orientation_ActScanResultProvider.SCAN_SOURCE_SIMULATION) {
					Orientation_ActScanResultProvider.getInstance().switchToSensorScan();
				}
				if (Magnetic_ActScanResultProvider.getInstance().getActiveScanSource() == Magnetic_ActScanResultProvider.SCAN_SOURCE_SIMULATION) {
					Magnetic_ActScanResultProvider.getInstance().switchToSensorScan();
				}

				if (Beacon_ActScanResultProvider.getInstance() != null) {
					if (Beacon_ActScanResultProvider.getInstance().getActiveScanSource() == Beacon_ActScanResultProvider.SCAN_SOURCE_SIMULATION) {
						Beacon_ActScanResultProvider.getInstance().switchToRealScan();
					}
				}

			}

			// Always null, as is the return at the end, so callers never receive a row Uri.
			return null;

		}

		if (values.containsKey("WALK_ITEM")) {
			// The parsed item's runtime class picks the target. The checks are independent, and an
			// item that matches none of them, or a null result, is dropped.
			SimuWalkItem simuWalkItem = SimuWalkItem.parseServerWalkItem(walkItemAsString);
			if (simuWalkItem instanceof Wifi_WalkItem) {
				// Wi-Fi and beacon items go to putSimulationScan; the pressure, GPS, magnetic and
				// orientation items go to putServerScan.
				Wifi_ActScanResultProvider.getInstance().putSimulationScan((Wifi_WalkItem) simuWalkItem);
			}

			if (simuWalkItem instanceof Beacon_WalkItem) {
				if (Beacon_ActScanResultProvider.getInstance() != null) {
					Beacon_ActScanResultProvider.getInstance().putSimulationScan((Beacon_WalkItem) simuWalkItem);
				}
			}

			if (simuWalkItem instanceof Pressure_WalkItem) {
				Pressure_ActScanResultProvider.getInstance().putServerScan((Pressure_WalkItem) simuWalkItem);
			}

			if (simuWalkItem instanceof Gps_WalkItem) {
				Gps_ActScanResultProvider.getInstance().putServerScan((Gps_WalkItem) simuWalkItem);
			}

			if (simuWalkItem instanceof Magnetic_WalkItem) {
				Magnetic_ActScanResultProvider.getInstance().putServerScan((Magnetic_WalkItem) simuWalkItem);
			}

			if (simuWalkItem instanceof Orientation_WalkItem) {
				Orientation_ActScanResultProvider.getInstance().putServerScan((Orientation_WalkItem) simuWalkItem);
			}
		}

		return null;
	}

	@Override
	public boolean onCreate() {

		// Does no setup here; the providers are singletons fetched on each insert.
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		return null;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		return 0;
	}

}
