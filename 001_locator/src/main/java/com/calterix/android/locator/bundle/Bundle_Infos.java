/*
 * Holds an ordered list of bundle infos, adding to the end and reading by index.
 */
package com.calterix.android.locator.bundle;

import java.util.ArrayList;

class Bundle_Infos {

	private ArrayList<Bundle_Info> bundleInfos = new ArrayList<Bundle_Info>();

	public Bundle_Infos()
	{

	}
	

	public int getCount() {
		
		
		if(bundleInfos == null){
			return 0;
		}
		return bundleInfos.size();
	}
	
	/**
	 * Returns null for an index out of range instead of throwing, so callers must check for null.
	 */
	public Bundle_Info get(int i) {
		
		if(i < 0) return null;
		if(i >= bundleInfos.size()) return null;
		
		return bundleInfos.get(i);
	}
	

	public void add(Bundle_Info bundleInfo) {
		bundleInfos.add(bundleInfo);
	}
	
	
	

}
