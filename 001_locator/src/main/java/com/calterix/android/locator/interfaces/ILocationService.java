/*
 * Integer command codes and string parameter keys for a location service, held as constants so
 * that every class refers to the same values. The command codes fall into three numeric groups:
 * 1–15, 100–104 and 200–201. The keys are string names for the parameters those commands send or
 * return, such as position, level, quality, Wi-Fi and beacon scans, and virtual-walk data.
 */
package com.calterix.android.locator.interfaces;

public interface ILocationService {
	/**
	 * No two command codes share a value. A new code must use a value not yet taken, or two
	 * commands would become indistinguishable.
	 */
	public static final int CMD_GET_LOCATION = 1;
	public static final int CMD_GET_AREA = 2;
	public static final int CMD_TRIGGER_WIFI = 3;
	public static final int CMD_SET_LOCATION_ID = 4;
	public static final int CMD_GET_LOCATION_ID = 5;
	public static final int CMD_START_VIRTUAL_WALK = 6;
	public static final int CMD_STOP_VIRTUAL_WALK = 7;
	public static final int CMD_SUSPEND_VIRTUAL_WALK = 8;
	public static final int CMD_RESUME_VIRTUAL_WALK = 9;
	public static final int CMD_START_WALK_SIMULATION = 10;
	public static final int CMD_STOP_WALK_SIMULATION = 11;
    public static final int CMD_GET_WIFI_SCAN_STATE = 12;
    public static final int CMD_REFRESH_WIFI_SCAN_STATE = 13;
    public static final int CMD_GET_RAW_DATA = 15;

    public static final int CMD_WORK_ON = 200;
    public static final int CMD_WORK_OFF = 201;
    
	/**
	 * The scan and recorder commands use a separate block starting at 100, so they cannot collide
	 * with the 1–15 block even if that block grows.
	 */
	public static final int CMD_START_GET_SCANS = 100;
	public static final int CMD_START_GET_SCANS_AFTER = 101;
	public static final int CMD_START_GET_SCANS_BOTH = 102;
	public static final int CMD_CREATE_VIRTUAL_WALK_FROM_RECORDER = 103;
    public static final int CMD_START_GET_BEACON_SCANS = 104;

	/**
	 * A key is matched by its string value, not by the name of its constant. In some constants the
	 * two differ, so changing a value changes the key.
	 */
	public static final String PAR_REQUEST_TIME_STAMP = "PAR_REQUEST_TIME_STAMP";
	public static final String PAR_LOCATION_ID = "PAR_LOCATION_ID";
	public static final String PAR_TIME_STAMP = "PAR_TIME_STAMP";
	public static final String PAR_LATITUDE = "PAR_LATITUDE";
	public static final String PAR_LONGITUDE = "PAR_LONGITUDE";
	public static final String PAR_LEVEL = "PAR_LEVEL";
	public static final String PAR_ORIENTATION = "PAR_ORIENTATION";
	public static final String PAR_ACCURACY = "PAR_ACCURACY";
	public static final String PAR_QUALITY = "PAR_QUALITY";
	public static final String PAR_SLOPE = "PAR_SLOPE";
	public static final String PAR_LEVEL_QUALITY = "PAR_LEVEL_QUALITY";
    public static final String PAR_SOURCE_KIND = "PAR_SOURCE_KIND";
    public static final String PAR_VIRTUAL_WALK = "PAR_VIRTUAL_WALK";
    public static final String PAR_TIME_ACCELERATION = "PAR_TIME_ACCELERATION";
    public static final String PAR_WIFI_SCAN_LIST = "PAR_WIFI_SCAN_LIST";
    public static final String PAR_BEACON_SCAN_LIST = "PAR_BEACON_SCAN_LIST";
    public static final String PAR_WIFI_AREA_LIST = "PAR_WIFI_AREA_LIST";
    public static final String PAR_WIFI_AREA_LIST_NR ="PAR_WIFI_AREA_LIST_N";
    public static final String PAR_WIFI_TRIGGER_DURATION = "PAR_WIFI_TRIGGER_DURATION";
    public static final String PAR_WIFI_LAST_SCAN_TIMESTAMP = "PAR_WIFI_LAST_WIFI_SCAN_TIMESTAMP";
    public final static String PAR_WIFI_SCAN_ALIVE = "PAR_WIFI_LAST_WIFI_SCAN_ALIVE";
    public final static String PAR_SET_USER_CALIB_DATA = "PAR_SET_USER_CALIB_DATA";
    public static final String PAR_CREATE_VIRTUAL_WALK_FROM_RECORDER = "PAR_CREATE_VIRTUAL_WALK_FROM_RECORDER";
    public static final String PAR_RAW_DATA = "PAR_RAW_DATA";
    /**
     * It holds the plain key "API_KEY", unlike the PAR_ keys above.
     */
    public final static String SHARED_PREFERNCE_API_KEY = "API_KEY";
}
