/*
 * Records one installed bundle and compares it by name, ignoring case, with a configuration entry
 * or with server bundle info.
 */
package com.calterix.android.locator.bundle;

class Bundle_InstalledBundle
{
	public int locationID = 0;
	public String bundleName = "NONE";
	public int bundleVersion = -1;
	public int bundleRevision = -1;
	public long timeStamp = 0; 
	
	public boolean isInstalled(Bundle_ConfigEntry bc)
	{
		if (bundleName.equalsIgnoreCase(bc.getName())==false)
			return false;
		
		return true;
	}
	
	public boolean isUpdateAvailable(Bundle_Info bi)
	{
		if (bundleName.equalsIgnoreCase(bi.getBundleName())==false)
			return false;
		
		if (bundleVersion!=bi.getBundleVersion())
			return false;
		
		// An update is reported only for the same name and version with a different revision. For
		// example, installed version 7 revision 2 against server 7 revision 3 gives true, but
		// server version 8 gives false.
		if (bundleRevision!=bi.getBundleRevision())
			return true;
		
		return false;
	}
	
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("Name=");
		str.append(bundleName);
		str.append(" Vers=");
		str.append(bundleVersion);
		str.append("Rev=");
		str.append(bundleRevision);
		str.append("time");
		str.append(timeStamp);
		return str.toString();
	}
}
