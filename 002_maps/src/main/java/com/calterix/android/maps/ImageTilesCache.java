package com.calterix.android.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Display;

import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * The <code>ImageTilesCache</code> class holds additional information, which bitmap tiles has been already loaded or must still be loaded.
 * The caller is not blocked, if a bitmap is not immediately available.
 */
class ImageTilesCache {
	
	/**
	 * MapView in which the ImageTilesCache is used<p>.
	 * A reference to the MapView is needed to query the server and offline maps for bitmaps.</p>
	 */
	private MapView mapView;

	/**
	 * Offline map object with which additional bitmaps could be queried.</p> 
	 * Can be null, if no offline map information is available.</p>
	 */
	private OfflineMaps offlineMaps;
	
	/**
	 * Sets the offline map with which additional bitmaps can be queried
	 * @param offlineMaps Offline map information
	 */
	public void setOfflineMaps(OfflineMaps offlineMaps)
	{
		// Switching sources flushes every cached tile and pending request, so tiles from the
		// previous source are never mixed with the new one; the redraw then requests them again.
		this.offlineMaps = offlineMaps;
		reset();
		Invalidate();
	}
	
	private void Invalidate() {
		mapView.redraw();
	}
	
	private TreeMap<ImageTilesKey,ImageTilesBitmapInfo> loadedBitmaps;
	private ImageTilesQueue<ImageTilesKey> needLoad;
	
	private LoadThread loadThread;
	final Object lockMaps = new Object();
	
	/**
	 * List of valid levels of detail
	 */
	private HashSet<Integer> validLevelOfDetails = new HashSet<Integer>();
	
	/**
	 * Replaces the whole set. Keys requested for any other level get a result with a null bitmap
	 * in startLoad.
	 */
	public void setValidLevelOfdetails(int[] levelODetails) {
		synchronized(validLevelOfDetails)
		{
			validLevelOfDetails.clear();
			for(int levelODetail:levelODetails) {
				validLevelOfDetails.add(levelODetail);
			}
		}
	}
	
	/**
	 * Indicates, if the tiles should be downloaded for the given level of details 
	 * @param levelOfDetails
	 * @return
	 */
	public boolean isValidLevelOfDetails(int levelOfDetails) {
		synchronized(validLevelOfDetails)
		{
			return validLevelOfDetails.contains(levelOfDetails);
		}
	}
	/**
	 * Creates a new ImageTilesCache 
	 * @param mapView MapView
	 */
	public ImageTilesCache(MapView mapView) {
		// The context must be an Activity, or this cast throws.
		Activity act = (Activity)mapView.getContext();
		Display display = act.getWindowManager().getDefaultDisplay(); 
		int w = display.getWidth(); 
		int h = display.getHeight(); 
		// The limit scales with the square of the longer screen side, with a floor of 1000. For
		// example 1920x1080 gives 1920*1920*5 = 18,432,000 and a small screen gives 1000*1000*5 =
		// 5,000,000.
		int size = Math.max(w,h);
		if(size < 1000)
			size = 1000;
		MAX_BITMAPS_SIZES = (int)(size*size*5.0F);
		loadedBitmaps = new TreeMap<ImageTilesKey,ImageTilesBitmapInfo>();
		needLoad = new ImageTilesQueue<ImageTilesKey>();
		needLoad.setComparator(new Comparator<ImageTilesKey>() {
			@Override
			public int compare(ImageTilesKey c1, ImageTilesKey c2) {
				// Only the priority value is compared, not the tile coordinates.
				return Float.compare(c1.sort, c2.sort);
			}
		});
		this.mapView=mapView;
		startThreads();
	}
	
	/**
	 * Starts the load threads
	 */
	public void startThreads() {
		// The loader thread ends by itself whenever the queue is empty, so this is called on every
		// getTile and draw to start a fresh one.
		if(loadThread==null || !loadThread.isAlive() || !loadThread.isRunning()) {
			loadThread = new LoadThread(this);
			loadThread.start();
			while(!loadThread.isRunning() && loadThread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Stops the load thread
	 */
	public void shutdownThreads() {
		if(loadThread!=null) {
			// The loop stops at its next check. Per-tile threads already started still finish and
			// deliver their results.
			loadThread.setRunning(false);
			loadThread=null;
		}
	}
	
	public int getCacheSize() {
		int result=0;
		for(ImageTilesBitmapInfo bitmapInfo:loadedBitmaps.values()) {
			if(bitmapInfo.bitmap!=null) {
				// Actual pixel memory, e.g. a 256x256 RGB_565 tile is 512 bytes per row * 256 rows
				// = 131,072 bytes.
				result += bitmapInfo.bitmap.getRowBytes()*bitmapInfo.bitmap.getHeight();
			}
		}
		return result;
	}
	
	/**
	 * The Handler class is used fo handle results from a background thread
	 *
	 */
	class LoadHandler {
		/**
		 * Gets the sizes of the bitmaps present in the cache in byte 
		 * @return
		 */
		private int getCurrentBitmapSizes() {
			int result=0;
			for(ImageTilesBitmapInfo bitmapInfo:loadedBitmaps.values()) {
				result += bitmapInfo.size;
			}
			return result;
		}
		
		/**
		 * Removes the oldest item from cache
		 */
		protected void removeOldestItemFromCache() {
			// A linear scan for the smallest last-access time. On ties the later key in map order
			// wins. An empty map leaves the cache unchanged.
			ImageTilesKey oldestLoadedBitmap = null;
			long smallestTS=Long.MAX_VALUE;
			for(ImageTilesKey key:loadedBitmaps.keySet()) {
				long ts=loadedBitmaps.get(key).timestamp;
				if (ts>smallestTS) continue;
				oldestLoadedBitmap=key;
				smallestTS=ts;
			}
			if(oldestLoadedBitmap==null)
				return;
			ImageTilesBitmapInfo bitmapInfo = loadedBitmaps.remove(oldestLoadedBitmap);
			if(bitmapInfo!=null && bitmapInfo.bitmap!=null)
				bitmapInfo.bitmap.recycle();
		}
		
		/**
		 * Handles the results from the background loading thread
		 * @param result
		 */
		public void handleResult(ImageTilesLoadResult result) {
			synchronized(lockMaps) {
				ImageTilesKey key = result.key;
				Bitmap b = (Bitmap)result.obj;
				// A repeated result for the same tile replaces the old entry and recycles its
				// bitmap.
				if(loadedBitmaps.containsKey(key)) {
					Bitmap bmDel = loadedBitmaps.get(key).bitmap;
					loadedBitmaps.remove(key);
					if(bmDel!=null)
						bmDel.recycle();
				}
				// A null bitmap is stored too, so a failed tile counts as present and is not
				// requested again until it is evicted, cleaned or reset.
				loadedBitmaps.put(key, new ImageTilesBitmapInfo(b));
				//Pruefen, ob was entfernt werden muss
				while(getCurrentBitmapSizes()>MAX_BITMAPS_SIZES) {
					removeOldestItemFromCache();
				}
				// getTile may have queued the key again while it was loading.
				needLoad.remove(key);
				// Redraws only when an image actually arrived.
				if(b!=null)
					Invalidate();
			}
		}
	}
	
	/**
	 * The LoadThread loads tiles in the background
	 *
	 */
	class LoadThread extends Thread {
		private boolean running=true;
		public boolean isRunning() {
			return running;
		}
		public void setRunning(boolean running) {
			this.running = running;
		}
		private ImageTilesCache tileCache;
		protected LoadThread(ImageTilesCache parent) {
			tileCache = parent;
			setName("ImageLoader Thread");
		}
		
		@Override
		public void run() {
			// Android priority 1 is slightly below the default of 0.
			android.os.Process.setThreadPriority(1);
			while(running) {
				try {
					try {
						// The 50 ms pause limits the loader to roughly 20 tile threads per second.
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					ImageTilesKey tileKey=null;
					synchronized(lockMaps) {
						// An empty queue ends the thread. startThreads starts a new one; marked
						// under the lock, so a key queued after this check gets a new thread.
						if(needLoad.size()==0) {
							running=false;
							return;
						}
						tileKey=needLoad.removeFirst();
					}
					{
						// Each tile loads on its own thread, with the key passed as the thread
						// tag. If loading throws, no result is stored, so the tile may be
						// requested again.
						TaggedThread thread = new TaggedThread(new Runnable() {
							public void run() {
								try
								{
									android.os.Process.setThreadPriority(1);
									TaggedThread taggedThread = (TaggedThread)Thread.currentThread();
									 mHandler.handleResult(tileCache.startLoad((ImageTilesKey)taggedThread.getTag()));
								}
								catch(Exception e)
								{
									
								}
							}
						},tileKey);
						thread.start();				
					}
				} catch (Exception err) {
					
				}
			}
		}
	};
	
	/** 
	 * Holds the maximal bitmap sizes
	 */
	final public int MAX_BITMAPS_SIZES;

	/**
	 * Handler for result reception
	 */
	final LoadHandler mHandler = new LoadHandler(); 
	
	
	/**
	 * Releases all cached bitmaps and clears the load queue
	 */
	public void reset() {
		synchronized(lockMaps) {
			for(ImageTilesBitmapInfo bitmapInfo:loadedBitmaps.values()) {
				Bitmap bm = bitmapInfo.bitmap;
				if(bm!=null)
					bm.recycle();
			}
			loadedBitmaps.clear();
			needLoad.clear();
			// Bitmaps already handed to the overlay are recycled here as well. draw checks
			// isRecycled before using one.
			System.gc();
		}
	}	
	
	/**
	 * Indicates, if the given tile is already present in the cache
	 * @param levelOfDetails level of details
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public boolean hasTile(int levelOfDetails,int x,int y,int z) {
		// The priority is not part of key equality, so it is irrelevant here.
		ImageTilesKey key = new ImageTilesKey(levelOfDetails,x,y,z);
		synchronized(lockMaps) {
			return loadedBitmaps.containsKey(key);
		}
	}
	
	public void cleanTile(int levelOfDetails,int x,int y,int z,float sort) {
		ImageTilesKey key = new ImageTilesKey(levelOfDetails,x,y,z);
		key.sort = sort;
		synchronized(lockMaps) {
			if(!loadedBitmaps.containsKey(key)) 
				return;
			ImageTilesBitmapInfo loadedBitmap = loadedBitmaps.get(key);
			if(loadedBitmap.bitmap!=null)
				loadedBitmap.bitmap.recycle();
			loadedBitmaps.remove(key);
			return;
		}
	}
	
	/**
	 * Gets a tile from the cache. 
	 * If no cached bitmap is available, a <code>null</code> value is returned 
	 * and the given tile is scheduled for download with the given priority.
	 * @param levelOfDetails Level of details
	 * @param x Tile x
	 * @param y Tile y
	 * @param z Tile level
	 * @param sort Priority of the tile (used in queue to always ordinate the tiles near the center of present map)
	 * @return
	 */
	public ImageTilesBitmapInfo getTile(int levelOfDetails,int x,int y,int z,float sort) {
		startThreads();
		ImageTilesKey key = new ImageTilesKey(levelOfDetails,x,y,z);
		key.sort = sort;
		synchronized(lockMaps) {
			if(loadedBitmaps.containsKey(key)) {
				ImageTilesBitmapInfo result= loadedBitmaps.get(key);
				// Refreshing the access time keeps visible tiles away from eviction.
				result.timestamp=SystemClock.elapsedRealtime();
				return result;
			}
			else
			{
				// The queue holds at most 16 keys. Requests beyond that get no entry and return
				// null until the queue drains.
				if (needLoad.size()>15) //Maximal 15 Bilder in der Warteschlange
					return null;
				// Re-adding an already queued key places it again with its new priority.
				if(needLoad.contains(key)) {
					needLoad.remove(key);
					needLoad.add(key);
					return null;
				}
				while (needLoad.size()>15) { //Warteschlangenlaenge
					needLoad.removeLast();
				}
				
				needLoad.add(key);
				// The loader may have found the queue empty just before the key came in.
				startThreads();
				return null;
			}
		}
	}
	
	/**
	 * Converts the tileKey to a full url
	 * @param tileKey
	 * @return
	 */
	protected String toFullUrl(ImageTilesKey tileKey)
	{
		String overlays = "";
		
		// Overlays are joined as one parameter, e.g. ["a","b"] gives "&overlay=a|b". An empty list
		// adds nothing.
		for(String s:mapView.getServerOverlays())
		{
			if(overlays.length()!=0)
				overlays+="|";
			else
				overlays+="&overlay=";
			overlays+=s;
		}
		
		StringBuilder query = new StringBuilder();
		query.append(MapsConfig.getServerURL());
		query.append("/");
		query.append("GetImage.aspx");
		query.append("?");
		query.append("levelofdetails");
		query.append("=");
		// The server's level numbering is one lower than the key's.
		query.append(tileKey.getLevelOfDetails()-1);
		query.append("&");
		query.append("tilex");
		query.append("=");
		query.append(tileKey.getX());
		query.append("&");
		query.append("tiley");
		query.append("=");
		query.append(tileKey.getY());
		query.append("&");
		query.append("level");
		query.append("=");
		query.append(tileKey.getLevel());
		query.append("&");
		query.append("apikey");
		query.append("=");
		query.append(mapView.getApiKey());
		query.append(overlays);
		String tileExt=mapView.getSeverTileExtURL();
		if(tileExt!=null) {
			query.append(mapView.getSeverTileExtURL());
		}
			
		return query.toString();
	}
	
	/**
	 * Gets a cached bitmap form the local storage
	 * @param fullURL URL form which the cached bitmap should be taken
	 * @return
	 */
	protected Bitmap getCachedBitmap(String fullURL) {
		RevisionCache revisionCache = RevisionCache.getInstance(mapView.getContext());
		// The local copy is used only under a valid revision. Without one this returns null and
		// the tile is stored empty.
		if(revisionCache.mustUpdate())
			revisionCache.updateRevision(mapView.getContext(),mapView.getApiKey());
		if(!revisionCache.hasValidRevision())
			return null;
		return BitmapTools.getCachedBitmap(mapView.getContext(),revisionCache.getRevision(),fullURL);
	}
	
	protected Bitmap createEmptyBitmap() {
		// 256x256, the tile size assumed by the overlay's edge overlap, filled with an opaque
		// background colour.
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 245, 242, 238));
		return bitmap;
	}
	
	/** 
	 * Start loading tile with preloading (Background Thread)
	 * @param tileKey The tileKey which to load
	 * @return ImageTilesLoadResult
	 * */
	protected ImageTilesLoadResult startLoad(ImageTilesKey tileKey) {
		String fullURL = toFullUrl(tileKey); 
		Bitmap bmOrg=null;
		Bitmap bm=null;
		if(isValidLevelOfDetails(tileKey.getLevelOfDetails()))
		{
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];
				
				// With offline maps set, the locally cached server tiles are never consulted.
				if (offlineMaps!=null)
				{
					bmOrg=offlineMaps.getImage(tileKey.getLevelOfDetails(),tileKey.getX(),tileKey.getY(),tileKey.getLevel());
					if (bmOrg==null)
					{
						// no tile found, we need to create an empty tile and use it
						bmOrg = createEmptyBitmap();
					}
						
				}
				else
				{
					bmOrg=getCachedBitmap(fullURL);
				}
				if(bmOrg==null) {
					return new ImageTilesLoadResult(tileKey,null);
				}
				// RGB_565 uses 2 bytes per pixel instead of 4, halving cache memory. Transparency
				// is lost.
				bm = bmOrg.copy(Bitmap.Config.RGB_565,false);
				bmOrg.recycle();
			} catch (OutOfMemoryError err) {
				System.gc();
				if(bmOrg!=null && !bmOrg.isRecycled())
					bmOrg.recycle();
				if(bm!=null && !bm.isRecycled())
					bm.recycle();
				System.gc();
				bm=null;
			} catch (Exception err) {
				err.getMessage();
			}
		}
		return new ImageTilesLoadResult(tileKey,bm);
	}
}
