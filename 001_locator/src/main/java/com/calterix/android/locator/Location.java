package com.calterix.android.locator;

import android.os.Bundle;

/**
 * Immutable position fix. Copies share no extras bundle with the original, because copy() clones
 * it.
 */
public class Location {
	private final double latitude;
    private final double longitude;
    private final long timestamp;
    private final int level;
    private final float accuracyInMeters;
    private final int posSourceKind;
    private final double orientationInDegree;
    private final Bundle bundle;
    
    public Location(double latitude, double longitude, int level, double orientationInDegree, float accuracyInMeters, int posSourceKind, long time, Bundle bundle) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = time;
        this.accuracyInMeters = accuracyInMeters;
        this.posSourceKind = posSourceKind;
        // Because of this mapping, a stored level is never -1000, so copy() passing it back
        // through this constructor keeps it unchanged.
        if (level == -1000) {
        	// A level of -1000 means no level was set; it is reported as zero.
        	this.level = 0;
        }
        else {
        	this.level = level;
        }
        this.orientationInDegree = orientationInDegree;
        this.bundle = bundle;
    }
	
    /**
     * Placeholder with timestamp 0, so isValid() reports false for it until a real fix replaces
     * it.
     */
    protected Location() {
    	this.latitude = 0;
        this.longitude = 0;
        this.timestamp = 0;
        this.accuracyInMeters = 0;
        this.posSourceKind = 0;
        this.level = 0;
        this.orientationInDegree = 0;
        this.bundle = null;
    }

    @Override
    public Object clone() {
    	return copy();
    }
    
    /**
     * The bundle is cloned so that putting keys into a copy's extras does not alter this
     * location's extras.
     */
    private Location copy() {
    	if (bundle == null) {
    		return new Location(this.latitude, this.longitude, this.level, this.orientationInDegree, this.accuracyInMeters, this.posSourceKind,	this.timestamp, null);
    	}
    	else {
    		return new Location(this.latitude, this.longitude, this.level, this.orientationInDegree, this.accuracyInMeters, this.posSourceKind,	this.timestamp, (android.os.Bundle) this.bundle.clone());
    	}
    }
    
    public int getPosSourceKind() {
    	return this.posSourceKind;    	
    }
    
    public float getAccuracyInMeters() {
    	return this.accuracyInMeters;
    }
    
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public long getTime() {
		return timestamp;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * Validity rests only on the timestamp: a fix whose time stamp is 0 counts as no fix.
	 */
	public boolean isValid() {
		return this.timestamp != 0;
	}

	public double getOrientationInDegree() {
		return orientationInDegree;
	}
	
	/**
	 * Get additional data in the Extras bundle.
	 * Following keys may be available in the bundle (may be null):
	 * "QUALITY" : position quality.
	 * "LEVEL_QUALITY" : quality estimation for the level/floor.
	 * "RAW_DATA" : raw data as string.
	 * "LOCATION_ID" : location ID, present if it is not zero.
	 * @return bundle
	 */
	public Bundle getExtras() {
		// Null when the service reply carried none of these extras.
		return bundle;
	}
}
