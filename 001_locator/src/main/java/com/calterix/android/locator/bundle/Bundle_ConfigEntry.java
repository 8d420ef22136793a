/*
 * Describes one bundle's start configuration: name, version, admin-only flag, start flag, minimum
 * device level and an optional language filter. needLoadForStart combines these with the caller's
 * admin state, device level and active language to decide whether the bundle should be loaded at
 * start.
 */
package com.calterix.android.locator.bundle;

class Bundle_ConfigEntry {

	/**
	 * Device levels are ordered ints, so needLoadForStart compares them numerically.
	 */
	public static final int DEVICE_LEVEL_UNKNOWN	= 0; 
	public static final int DEVICE_LEVEL_LOW		= 1;
	public static final int DEVICE_LEVEL_MID		= 2;
	public static final int DEVICE_LEVEL_HIGH		= 3;

	private String name;
	private boolean adminOnly;
	private boolean needToStart;

	private int minDeviceLevel = DEVICE_LEVEL_UNKNOWN;  // 0: None 1: low 2: mid 3: high 
	private int version;

	// optional filters:
	private String langFilter;
	
	
	public String getLangFilter() {
		return langFilter;
	}

	/**
	 * Checks in order: start flag, then admin, then device level, then language; the first failing
	 * check returns false. The language check applies only when langFilter is non-empty and
	 * ignores case, so "DE" matches "de". With minDeviceLevel 2 and deviceLevel 1, the result is
	 * false.
	 */
	public boolean needLoadForStart(
			boolean isAdminOn, 
			int deviceLevel,  
			String activeLang)
	{
		if(needToStart == false){
			return false;			 // stop if bundle is set to inactive
		}
		if(adminOnly == true && isAdminOn==false){
			return false; 			 // stop if bundle is admin only
		}
		if(minDeviceLevel > deviceLevel){
			return false;			 // stop if min device level is too high
		}
		
		// filters:
		if(langFilter.length() > 0 && langFilter.equalsIgnoreCase(activeLang) == false){
			return false;			 // stop if language differ
		}

		
		return true;
	}
	
	public void setLangFilter(String langFilter) {
		this.langFilter = langFilter;
	}

	
	/**
	 * Defaults give needToStart false, so a fresh entry is never loaded until
	 * setNeedToStart(true); langFilter starts empty, which means no language filter.
	 */
	public Bundle_ConfigEntry(){
		name = "";
		adminOnly = false;
		needToStart = false;
		minDeviceLevel = DEVICE_LEVEL_UNKNOWN;
		version = 1;
		langFilter = "";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAdminOnly() {
		return adminOnly;
	}
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	public void setAdminOnly(boolean adminOnly) {
		this.adminOnly = adminOnly;
	}

	public boolean isNeedToStart() {
		return needToStart;
	}

	public void setNeedToStart(boolean needToStart) {
		this.needToStart = needToStart;
	}

	public int getMinDeviceLevel() {
		return minDeviceLevel;
	}

	public void setMinDeviceLevel(int minDeviceLevel) {
		this.minDeviceLevel = minDeviceLevel;
	}
	
	
	
}
