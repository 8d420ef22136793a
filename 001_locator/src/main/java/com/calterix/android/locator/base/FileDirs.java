/*
 * Singleton holding the root data directory; getLocationDir builds a per-location path under it
 * while holding the same lock as setRootDir.
 */
package com.calterix.android.locator.base;

import java.io.File;

public class FileDirs {
	
	// Singleton
	
	private static FileDirs instance = null;

	public static FileDirs getInstance(){
		if (instance == null){
			instance = new FileDirs();
		}
		return instance;
	}
	
	// Member
	
	private File rootDir = null;
	public synchronized File getRootDir(){ return rootDir; }
	public synchronized void setRootDir(File value){ rootDir = value; }
	
	
	public synchronized File getLocationDir(int locationID){
		Integer locIdObj = new Integer(locationID);		
		// For locationID 7 this gives rootDir/Location_7; the File is only a path, and nothing is
		// created on disk.
		String locString = "Location_"+locIdObj.toString();		
		return new File(rootDir, locString);
	}

}
