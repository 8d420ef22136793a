package com.calterix.android.maps;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

import com.calterix.android.locator.base.Deserializer;

/** GeoItemProvider could be used to get GeoItems from the web.
 * Requests are sent from a background thread.
 *  
 */
class GeoItemProvider
{
	private final IGeoItemProviderCallback callback;
	private final Activity activity;

	/**
	 * Doubles as the run flag: the worker loop runs while this is its own thread, cancel() and
	 * stop() clear it, and start() creates a thread only when it is null.
	 */
	private volatile Thread thread;

	private final HashSet<Integer> validLevelOfDetailsCollection;
	private GeoItemProviderRect currentRect;
	private final MapView mapView;
	private final String kind;
	
	private ArrayList<GeoItem> geoItems = new ArrayList<GeoItem>();

	public synchronized ArrayList<GeoItem> getGeoItems()
	{
		return geoItems;
	}

	public synchronized void setGeoItems( ArrayList<GeoItem> items )
	{
		this.geoItems = items;
	}

	public GeoItemProvider( MapView mapView, String kind, int[] levelOfDetails, IGeoItemProviderCallback callback )
	{
		this.callback = callback;
		activity = (Activity)mapView.getContext();
		this.kind = kind;
		this.mapView = mapView;
		validLevelOfDetailsCollection = new HashSet<Integer>();
		for ( int validLevelOfDetails : levelOfDetails )
			validLevelOfDetailsCollection.add(validLevelOfDetails);
	}


	public void cancel()
	{
		thread = null;
	}


	class CachedGeoItems
	{
		public final GeoItem[] geoItems;
		
		public CachedGeoItems( GeoItem[] geoItems )
		{
			this.geoItems = geoItems;
		}
	}

	class GeoItemProviderRect
	{
		public int zoomLevel;
		public double latitude1, longitude1;
		public double latitude2, longitude2;
	}


	/**
	 * Tiles are cached on disk in the revision directory, named by the hash of the URL, and
	 * downloaded on first use. Any exception or a stream that can't be read yields null.
	 */
	protected GeoItems getCachedGeoItems( String fullURL, int revision )
	{
		try
		{
			String dirName = DirTools.getRevisionDir( activity, revision );
			String fileName = dirName + "/" + HashTools.GetHash( fullURL );
			File file = new File( fileName );

			if ( ! file.exists() )
			{
				BufferedInputStream bis = new BufferedInputStream( new URL( fullURL ).openStream() );
				// Written under a temporary name and renamed once complete, so a download that breaks
				// off leaves no partial file under the cache name.
				File part = new File( fileName + ".part" );
				FileOutputStream fos = new FileOutputStream( part );
				byte[] buffer = new byte[1024 * 100];
				
				for ( ; ; )
				{
					int count = bis.read( buffer );
					if ( count < 0 )
						break;
					fos.write( buffer, 0, count );
				}

				fos.flush();
				fos.close();
				bis.close();
				part.renameTo( file );
			}

			GeoItems result = new GeoItems();
			
			FileInputStream fis = new FileInputStream( file );
			Deserializer des = new Deserializer( fis );
			boolean ok = result.deserialize(des);
			des.close();
			fis.close();

			return ok ? result : null;
		}
		catch ( Exception err )
		{
			return null;
		}
	}

	protected void provideGeoItems()
	{
		// Both maps live for the whole run of the thread, so each bounding box and each tile URL
		// is fetched at most once per run.
		HashSet<String> queriedTiles = new HashSet<String>();
		// A TreeMap, so the merged list is always ordered by tile URL.
		TreeMap<String, CachedGeoItems> cachedItems = new TreeMap<String, CachedGeoItems>();
		
		RevisionCache revisionCache = RevisionCache.getInstance( mapView.getContext() );

		while ( thread == Thread.currentThread() )
		{
			try
			{
				Thread.sleep(200);

				boolean changed = false;

				if ( revisionCache.mustUpdate() )
					revisionCache.updateRevision( mapView.getContext(), mapView.getApiKey() );
				
				// The cache directory and the tile query both depend on the revision, so nothing
				// is loaded until one is known.
				if ( revisionCache.hasValidRevision() == false )
					continue;
				
				// Read once so that a concurrent start() cannot mix two rectangles within one
				// pass.
				GeoItemProviderRect rect = currentRect;

				for ( int levelOfDetails = 1; levelOfDetails <= rect.zoomLevel; levelOfDetails++ )
				{
					if ( !validLevelOfDetailsCollection.contains(levelOfDetails) )
						continue;

					{
						// Tiles per axis, 2^level. Example: level 3 gives 8, so a relative x of
						// 0.3 falls in tile 2.
						int tilesForLevel = (int)Math.pow( 2f, levelOfDetails );

						RelPoint relPoint1 = MapTileSystem.latLongToRelPoint( rect.latitude1, rect.longitude1 );
						RelPoint relPoint2 = MapTileSystem.latLongToRelPoint( rect.latitude2, rect.longitude2 );

						int startTileX = (int)( ( relPoint1.x ) * tilesForLevel );
						int endTileX = (int)( ( relPoint2.x ) * tilesForLevel );

						int startTileY = (int)( ( relPoint1.y ) * tilesForLevel );
						int endTileY = (int)( ( relPoint2.y ) * tilesForLevel );

						// The key covers kind, level and tile range, so the same box at the same
						// level is queried only once.
						String key = kind + "#" + levelOfDetails + "#" + startTileX + "#" + startTileY + "#" + endTileX + "#" + endTileY;
						
						if ( queriedTiles.contains( key ) )
							continue;
						
						String apiKey = mapView.getApiKey();
						TilesWebService tilesWebService = new TilesWebService();
						ArrayList<TileInfo> tiles = tilesWebService.getTilesByBoundingBox( mapView.getContext(), apiKey, kind, levelOfDetails, startTileX, startTileY, endTileX, endTileY, revisionCache.getRevision() );
						boolean allLoaded = true;
						
						for ( TileInfo tile : tiles )
						{
							// The same tile may be returned for several boxes or levels; its items
							// are added only once.
							if ( cachedItems.containsKey( tile.getUrl() ) )
							{
								continue;
							}

							GeoItems geoItems = getCachedGeoItems( tile.getUrl(), revisionCache.getRevision() );
							if ( geoItems == null )
							{
								// Not stored, so the tile is loaded again on a later pass.
								allLoaded = false;
								continue;
							}
							
							for ( GeoItem geoItem : geoItems.getItems() )
							{
								// Forward locationID
								geoItem.setLocationID( tile.getLocationID() );
							}

							cachedItems.put( tile.getUrl(), new CachedGeoItems( geoItems.getItems() ) );

							changed = true;
						}

						// Marked only after every tile loaded; an exception or a failed tile leaves
						// the box unmarked, so it is retried on the next pass.
						if ( allLoaded )
							queriedTiles.add(key);
					}
				}


				// The list is rebuilt and the callback fired only when at least one new tile
				// arrived.
				if ( !changed )
					continue;

				ArrayList<GeoItem> geoItems = new ArrayList<GeoItem>();
				
				for ( CachedGeoItems items : cachedItems.values() )
				{
					for ( GeoItem geoItem : items.geoItems )
						geoItems.add(geoItem);
				}

				Log.d( "GeoItemProvider", kind + " count = " + geoItems.size() );

				setGeoItems( geoItems );

				// The callback runs on the UI thread and reads the list at that time, so it may
				// see a newer list than the one set here.
				activity.runOnUiThread( new Runnable()	{
					@Override
					public void run() {
						callback.OnLoaded(getGeoItems());			
						}
					} );
			}
			catch ( Exception err )
			{
				Log.d( "GeoItemProvider", err.toString() );
				err.printStackTrace();
			}
		}
	}


	public void stop()
	{
		thread = null;
	}


	/**
	 * A running thread picks up the new rectangle on its next pass; a second thread is never
	 * started while one is set.
	 */
	public void start( int zoomLevel, double latitude1, double longitude1, double latitude2, double longitude2 )
	{
		GeoItemProviderRect rect = new GeoItemProviderRect();
		rect.zoomLevel = zoomLevel;
		rect.latitude1 = latitude1;
		rect.longitude1 = longitude1;
		rect.latitude2 = latitude2;
		rect.longitude2 = longitude2;

		currentRect = rect;

		if (thread == null)
		{
			thread = new Thread( new Runnable() {

				@Override
				public void run() {
					provideGeoItems();
				}
			} );

			thread.setName( "GeoItemProvider: " + kind );
			thread.setPriority( Thread.MIN_PRIORITY );
			thread.start();
		}
	}
}
