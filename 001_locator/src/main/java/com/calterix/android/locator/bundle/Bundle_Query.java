/*
 * Holds one bundle request (name, version, location ID) and renders it as a BundleQuery XML
 * element.
 */
package com.calterix.android.locator.bundle;

class Bundle_Query
{
	
	public int locationID;
	public int bundleVersion;
	public String bundleName;
	
	public Bundle_Query(String bundleName, int bundleVersion, int locationID)
	{
		this.bundleName=bundleName;
		this.bundleVersion=bundleVersion;
		this.locationID=locationID;		
	}

	public String toXml()
	{
		// For example, name Maps, version 7 and location 3 give LocationID 3, then BundleName
		// Maps, then BundleVersion 7, in that order inside BundleQuery.
		StringBuilder sb = new StringBuilder();
		sb.append("<BundleQuery>");
		sb.append("<LocationID>");
		sb.append(locationID);
		sb.append("</LocationID>");
		sb.append("<BundleName>");
		sb.append(bundleName);
		sb.append("</BundleName>");
		sb.append("<BundleVersion>");
		sb.append(bundleVersion);
		sb.append("</BundleVersion>");
		sb.append("</BundleQuery>");
		return sb.toString();
	}
}
