package com.calterix.android.maps;

/**
 * The <code>ImageTilesLoadResult</code> class is used to handle loading results from a background thread
 * @see ImageTilesCache
 */
class ImageTilesLoadResult {
	public ImageTilesKey key;
	/**
	 * Either a Bitmap or null. handleResult casts it to Bitmap.
	 */
	public Object obj;
	
	public ImageTilesLoadResult(ImageTilesKey key,Object result) {
		this.key=key;
		obj=result;
	}	
}
