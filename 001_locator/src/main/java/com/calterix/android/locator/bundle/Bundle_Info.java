/*
 * Holds the metadata for one bundle (location ID, name, version, revision, size, state and
 * download URL) plus a list of key/value properties. Properties are looked up by key, ignoring
 * case. isValid treats the bundle as usable only when its state string is exactly "Found".
 */
package com.calterix.android.locator.bundle;

import java.util.ArrayList;

class Bundle_Info {
	
	/**
	 * Compared with equals, so the case must match exactly.
	 */
	static final String TAG_OK = "Found";
	private ArrayList<Bundle_Property> properties = new ArrayList<Bundle_Property>();
	
	/**
	 * Marks the location ID, version and revision as not yet set; size starts at 0 instead.
	 */
	public static final int UNDEF = -1;

	private int locationID;
	private String bundleName;
	private int bundleVersion;
	private int bundleRevision;
	private int bundleSize;
	private String bundleState;
	private String downloadURL;


	// constructor
	public Bundle_Info() {
		// Name, state and URL start as empty strings, so the getters never return null on a fresh
		// object.
		setLocationID(UNDEF);
		
		setBundleName("");
		setBundleVersion(UNDEF);
		setBundleRevision(UNDEF);
		setBundleSize(0);
		
		setBundleState("");
		setDownloadURL("");
	}
	
	/**
	 * A fresh instance has an empty state and is therefore not valid.
	 */
	public boolean isValid(){
		return bundleState.equals(TAG_OK);
	}
	
	public void addProperty(Bundle_Property property){
		properties.add(property);
	}
	
	/**
	 * Returns the first property whose key matches ignoring case; a later duplicate key is never
	 * reached, and the default is returned when nothing matches.
	 */
	public String getProperty(String key, String defaultValue){
		for(Bundle_Property property: properties){
			if(property.getKey().equalsIgnoreCase(key)){
				return property.getValue();
			}
		}
		return defaultValue;
	}
	
	public void clearProperties(){
		properties.clear();
	}
	
	// ***********************************************************************************
	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}
	public String getBundleName() {
		return bundleName;
	}
	// ***********************************************************************************
	public void setLocationID(int locationID) {
		this.locationID = locationID;
	}
	public int getLocationID() {
		return locationID;
	}
	// ***********************************************************************************
	public void setBundleVersion(int bundleVersion) {
		this.bundleVersion = bundleVersion;
	}
	public int getBundleVersion() {
		return bundleVersion;
	}
	// ***********************************************************************************
	public void setBundleRevision(int bundleRevision) {
		this.bundleRevision = bundleRevision;
	}
	public int getBundleRevision() {
		return bundleRevision;
	}
	// ***********************************************************************************
	public void setBundleSize(int bundleSize) {
		this.bundleSize = bundleSize;
	}
	public int getBundleSize() {
		return bundleSize;
	}
	// ***********************************************************************************
	public void setBundleState(String bundleState) {
		this.bundleState = bundleState;
	}
	public String getBundleState() {
		return bundleState;
	}
	// ***********************************************************************************
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}
	public String getDownloadURL() {
		return downloadURL;
	}
	
	
}
