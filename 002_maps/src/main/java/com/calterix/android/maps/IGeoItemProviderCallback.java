/*
 * Callbacks for GeoItemProvider, which calls OnLoaded on the UI thread.
 */
package com.calterix.android.maps;

import java.util.ArrayList;

interface IGeoItemProviderCallback
{
	public void OnLoaded( ArrayList<GeoItem> items );
	
	public void OnCancel();
	
	public void OnError();
}
