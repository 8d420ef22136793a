package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.GOinAsyncResult;
import com.calterix.android.locator.base.GOinError;
import com.calterix.android.locator.base.GOinEvent;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.interfaces.IAsyncWorker;
import com.calterix.android.locator.interfaces.IDownloaderListener;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/** Updater for bundles. Bundle info are added (with bundle Name, Version, LocationID)
 * Then the updater queries for new bundles (based on bundle infos) and downloads new bundles
 * Query and download run on a worker thread.
 */
public class Bundle_Updater implements IAsyncWorker, IDownloaderListener
{
	// tag for debug
	static final String TAG = "BundleUpdater";
	
	// name of the bundle tag file 
	static final String BUNDLE_TAG_FILE = ".bundle";
	
	// filter to find the bundle tag file
	private static class MyFileFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			return name.startsWith(BUNDLE_TAG_FILE, 0);
		}
	}

	// results are dispatched with this event
	private final GOinEvent resultEvent;
	
	/** root dir of the bundles */
	private File rootDir;

	/** Queries for WebService */
	private ArrayList<Bundle_Query> queries;
	
	// Override from IAsyncWorker
	public GOinEvent getResultEvent()
	{
		return resultEvent;
	}
	
	public Bundle_Updater(GOinEvent resultEvent, File rootDir)
	{
		this.resultEvent = resultEvent;
		this.rootDir = rootDir;
		queries = new ArrayList<Bundle_Query>();
	}
	
	public boolean isEmpty()
	{
		return queries.size()==0;
	}
	
	public void clear()
	{
		queries.clear();
	}
	
	/** Add bundle infos (normally only add queries that are not installed yet...)*/
	public void add(String bundleName, int bundleVersion, int locationID)
	{
		Bundle_Query query = new Bundle_Query(bundleName,bundleVersion,locationID);
		queries.add(query);
	}
	
	private boolean testDirOk(File dir)
	{
		if (dir==null)
			return false;

		if (dir.exists()==false)
			return false;

		if (dir.isDirectory()==false)
			return false;
			
		return true;
	}

	/** Delete files recursively */
	private void deleteDir(File dir, boolean delRoot)
	{
		// Delete all files
		String[] list = dir.list();
		
		for (int i=0; i < list.length; i++)
		{
			File sub = new File(dir, list[i]);
			if (sub.isDirectory()) 
			{
				deleteDir(sub, true);
			}
			else 
			{
				sub.delete();
			}
		}
		
		if (delRoot)
			dir.delete();
	}
	
	/** Test if a file lies below the given base directory */
	private boolean isInsideDir(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/** Test if a Name,Version bundle is already installed*/
	public static boolean isBundleAlreadyInstalled(String name, int version, Bundle_InstalledBundle[] installedBundles)
	{
		for (int i=0;i<installedBundles.length;i++)
		{
			Bundle_InstalledBundle ib =  installedBundles[i];
			
			if (ib.bundleName.equalsIgnoreCase(name))
				if (ib.bundleVersion == version)
					return true;
		}
		
		return false;
	}

	/** Get all installed bundles of active location */
	public static Bundle_InstalledBundle[] getInstalledBundles()
	{
		int locationId = GlobalDataLocator.getInstance().getActiveLocationID();
		return getInstalledBundles(locationId);
		
	}
	/** Query installed bundles ... synchronously by querying file dir*/
	public static Bundle_InstalledBundle[] getInstalledBundles(int locationID)
	{
		File locDir = FileDirs.getInstance().getLocationDir(locationID);
		
		if (locDir.exists()==false || locDir.isDirectory()==false)
			return new Bundle_InstalledBundle[0];
			
		ArrayList<Bundle_InstalledBundle> installedBundles = new ArrayList<Bundle_InstalledBundle>();
		String[] dirList = locDir.list();
		for (int i=0;i<dirList.length;i++)
		{
			File dir = new File(locDir,dirList[i]);
						
			if (dir.exists()==false || dir.isDirectory()==false)
				continue;

			long timeStamp = dir.lastModified();
			
			String[] dirList2 = dir.list(new MyFileFilter());
			if (dirList2.length!=1)
					continue;
			
			Bundle_InstalledBundle ib =  new Bundle_InstalledBundle();
			
			// Extract the name, revision and version
			// Sample: .bundle_Rev_2_Ver_7 entry 
			String name = dirList2[0];
			name = name.replace(".bundle_Rev_", ";");
			name = name.replace("_Ver_", ";");
			
			int ind1 = name.indexOf(';',0); // index of first ";" after ".bundle"
			int ind2 = name.indexOf(';',ind1+1); // index of second ";" behind rev info
			
			String revision = name.substring(ind1+1, ind2);
			String version = name.substring(ind2+1);
			
			// Set bundle info
			ib.bundleName=dirList[i];
			ib.bundleRevision=new Integer(revision); // 2
			ib.bundleVersion=new Integer(version); // 7
			ib.timeStamp = timeStamp;
			
			installedBundles.add(ib);
		}
		
		Bundle_InstalledBundle[] result =  new Bundle_InstalledBundle[installedBundles.size()];
		result = installedBundles.toArray(result);
		
		return result;
	}
	

	private int currentBundleSize = 0;
	
	/** Start query updates (in asynch. worker thread) */
	public void startAsync()
    {
    	Thread t = new Thread(r);
    	if (GlobalDataLocator.getInstance().isDebug())
    		t.setName(TAG);
    	
        t.start();   	
    }
	

	/** Load Bundles via WebService and root Dir */
	private void loadBundles()
	{
		if (queries.size()==0)
		{
			resultEvent.fireEvent(this, "done");
			return;
		}
		
		Bundle_WebService bundleWebService = new Bundle_WebService();
		
		if (testDirOk(rootDir)==false)
		{
			GOinError error = new GOinError("Fatal error","RootDir invalid");
			resultEvent.fireEvent(this, error);
			return;
		}
		
		Bundle_Query[] qa = new Bundle_Query[queries.size()];
		queries.toArray(qa);

		// Web Service query, get all info for downloads
		GOinError error = GOinError.genOK();
		Bundle_Infos bundleInfos = bundleWebService.getBundleInfos(qa, error);
		
		// could not query bundle infos
		if (bundleInfos==null || !error.isOk())
		{
			resultEvent.fireEvent(this,new GOinAsyncResult(GOinError.genNoConnection()));			
			return;
		}

		// Load new bundles
		if (bundleInfos!=null)
		{
			for (int i=0;i<bundleInfos.getCount();i++)
			{
				Bundle_Info info = bundleInfos.get(i);	
				currentBundleSize = info.getBundleSize();
				
				if (info.isValid()==false || info.isValid()==false)
					continue;
				
				// test if location dir exists
				int locationID = info.getLocationID();
				Integer iLoc = new Integer(locationID);
				String locDir = "Location_"+iLoc.toString();
				File locationDir = new File(rootDir, locDir);
				if (testDirOk(locationDir)==false)
					locationDir.mkdir();
				
				// test if bundle dir exists
				String bundleName = info.getBundleName();
				File bundleDir = new File(locationDir, bundleName);
				if (bundleName==null || isInsideDir(locationDir, bundleDir)==false)
					continue;
				if (testDirOk(bundleDir)==false)
					bundleDir.mkdir();
				
				// test if tag file with right revision exists
				String tagRevision = BUNDLE_TAG_FILE + "_Rev_" + info.getBundleRevision() + "_Ver_" + info.getBundleVersion();
				File revTagFile = new File(bundleDir, tagRevision);
				
				// yes this bundle is current no need to download
				if (revTagFile.exists())
					continue;
			
				// wrong bundle Version stuff is loaded
				// must delete all files in the bundle directory!
				deleteDir(bundleDir, false);
				
				// Download new bundle, by location URL
				Bundle_Downloader downloader = new Bundle_Downloader(bundleDir,info.getDownloadURL());
				downloader.setDownloadListener(this);
				
				// could not download
				if (downloader.downLoad()==false)
				{
					String errText = "Load Bundle Failed" + bundleName;
					GOinError ger = new GOinError("ErrLoadBundle", errText);
					resultEvent.fireEvent(this,ger);
					return;
				}
			
				// create a tag file, to test if bundle with right revision is downloaded
				try
				{
					revTagFile.createNewFile();
					
				}
				catch (IOException e)
				{
					// could not create tag file in bundle dir
					GOinError ger = new GOinError("ReadFile",bundleName);
					ger.setException(e);
					resultEvent.fireEvent(this,ger);
				}
			}
		}
		
		// signal done, all bundles are loaded
		resultEvent.fireEvent(this, "done");
		return;		
	}
	
	// embed loadBundles in run()
	private Runnable r = new Runnable()
	{	
		public void run()
		{
			loadBundles();
		}
	};

	// listen to download listener 
	public void onDownloadedBytesChanged(int totalBytesDownloaded) 
	{
		int percentage = 0;
		if (currentBundleSize!=0)
		{
			percentage = totalBytesDownloaded*100/currentBundleSize;
			if (percentage<0) percentage = 0;
			if (percentage>100) percentage = 100;
		}
	}

	/** not supported, only the download counts for one bundle */
	public void onExtractedChanged(int currentInd, int count)
	{
		
	}
}
