package com.calterix.android.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;

/**
 * Downloads and manages offline map files. Add an apiKey by setApiKey and
 * call download after add an delegate to be informed.
 * 
 */
public class OfflineMaps
{
  /**
   * The current activity.
   */
  private final Activity context;

  /**
   * The thread used for loading images.
   */
  private Thread _thread;

  /**
   * Revision of local maps. Will be set by the loading thread.
   */
  private int _revision = 0;
  
  /**
   * The registered delegate. Will be called send notifications.
   */
  private IOfflineMapsListener delegate;

  /**
   * The api key used for authentication when requesting the maps.
   */
  private String apiKey = "";

  /**
   * Max. Zoom level to download.
   */
  private int maxZoomLevel;

  /**
   * Urls to download. This are the urls of the covered image parts.
   */
  private ArrayList<String> urls;

  public OfflineMaps(Activity context)
  {
    this.context = context;
  }
  
  /**
   * Starts the download in a background thread. Set an apiKey and an
   * delegate before.
   */
  public void download()
  {
    _thread = new Thread(new Runnable()
    {
      public void run()
      {
        threadLoadFromServer();
      }
    });
    _thread.start();
  }

  private void onResult(boolean success)
  {
    context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (delegate != null)
        {
          delegate.onOfflineMapsDownloaded(OfflineMaps.this, success);
        }
      }
    });
  }

  private void onProgress(float percentage)
  {
    context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (delegate != null)
        {
          delegate.onOfflineMapsDownload(OfflineMaps.this, percentage);
        }
      }
    });
  }

  /**
   * Creates the temp dir and returns the full qualified temp filename
   * @param hash
   * @param rev
   * @return Full qualified temp filename
   */
  private String getTempFileName(int hash, int rev)
  {
    String dirName = context.getCacheDir() + "/OfflineMaps";
    File dir = new File((dirName));
    if (!DirTools.testDirOk(dir))
      dir.mkdir();

    dirName = dirName + "/Rev" + rev;
    dir = new File((dirName));
    if (!DirTools.testDirOk(dir))
      dir.mkdir();

    if (hash < 0)
      hash *= -1;

    dirName += "/" + hash;
    return dirName;
  }
  private int success = 0;
  private int failed = 0;

  private void threadLoadImages(int rev)
  {
    while (true)
    {
      String url = null;
      synchronized (urls)
      {
        if (urls.size() == 0)
          break;

        url = urls.get(0);
        urls.remove(0);
      }

      if (failed != 0) //error - we are stopping now
        break;

      int hash = HashTools.GetHash(url);
      String fileName = getTempFileName(hash, rev);

      File outFile = new File(fileName);
      if (outFile.exists())
      {
        success++;
        continue;
      }

      BufferedInputStream sin;
      try
      {
        URL Url = new URL(url);
        sin = new BufferedInputStream(Url.openStream());
        if (sin != null)
        {
          // Written under a temporary name and renamed once complete, so a download that breaks
          // off leaves no partial file that a later run counts as downloaded.
          File partFile = new File(fileName + ".part");
          FileOutputStream sout = new FileOutputStream(partFile);
          byte[] buffer = new byte[100 * 1024];
          int count;

          while (true)
          {
            count = sin.read(buffer);
            if (count < 0)
              break;

            sout.write(buffer, 0, count);
          }
          sout.flush();
          sout.close();
          sin.close();
          if (!partFile.renameTo(outFile))
          {
            failed++;
            break;
          }
        }
        else
        {
          failed++;
          break;
        }
      }
      catch (Exception efu)
      {
        // Network is invalid now
        failed++;
        break;
      }
      success++;
    }
  }

  private void storeRevision(int rev)
  {
    String fileName = context.getCacheDir() + "/OfflineMaps/rev.dat";
    Serializer ser = new Serializer(new File(fileName));
    ser.writeInt(rev);
    ser.close();
  }
  
  private void threadLoadFromServer()
  {
    // Used to update informations
    MapWebService layerWebService = new MapWebService();
    OfflineMapsResult mapResult = layerWebService.getOfflineMaps(getApiKey(),
        maxZoomLevel);

    // Error while downloading?
    if (mapResult == null)
    {
      // Send error
      onResult(false);
      return;
    }

    // Generate url list
    urls = new ArrayList<String>();
    for (String tile : mapResult.tiles)
    {
      String[] split = tile.split("#");
      String level = split[0];
      String levelOfDetails = split[1];
      String tileX = split[2];
      String tileY = split[3];
      String url = String
          .format(
              "https://tilesservices.webservices.example/GetImage.aspx?levelofdetails=%s&tilex=%s&tiley=%s&level=%s&apikey=%s",
              levelOfDetails, tileX, tileY, level, apiKey);
      urls.add(url);
    }
    int count = urls.size();

    success = 0;
    failed = 0; //failed on network error
    ArrayList<Thread> threads = new ArrayList<Thread>();
    for (int ind = 0; ind < 30; ind++)
    {
      final int threadRevision = mapResult.revision;
      final Thread thread = new Thread(new Runnable()
      {
        public void run()
        {
          threadLoadImages(threadRevision);
        }
      });
      threads.add(thread);
      thread.start();
    }

    while (true)
    {
      //are we done? only when every thread has written its last file
      boolean running = false;
      for (Thread thread : threads)
        running |= thread.isAlive();
      if (!running)
        break;
      
      // notify caller
      onProgress((float) success / (float) count);
      
      // sleep and wait for the update
      try
      {
        Thread.sleep(300);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      
      //if a thread signals an error (==> failed != 0) we must shot down
      if (failed != 0)
        break;
    }

    //in case of faulure? 
    if (failed != 0)
    {
      onResult(false);
      return;
    }

    // note success (revision)
    storeRevision(mapResult.revision);
    _revision = mapResult.revision;

    // note success
    onResult(true);
  }

  /**
   * Load an image from disk if found.
   * 
   * @param levelOfDetails
   * @param tileX
   * @param tileY
   * @param level
   * @return the bitmap or null if an error occured or file not exists
   */
  public Bitmap getImage(int levelOfDetails, int tileX, int tileY, int level)
  {
    levelOfDetails = levelOfDetails - 1; //here we used results starting with 1
    String url = String
        .format(
            "https://tilesservices.webservices.example/GetImage.aspx?levelofdetails=%d&tilex=%d&tiley=%d&level=%d&apikey=%s",
            levelOfDetails, tileX, tileY, level, apiKey);

    int hash = HashTools.GetHash(url);
    String fileName = getTempFileName(hash, _revision);
    File outFile = new File(fileName);
    if (!outFile.exists())
    {
      return null;
    }

    try
    {
      FileInputStream inputStream = new FileInputStream(outFile);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inTempStorage = new byte[16 * 1024];
      Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
      inputStream.close();
      return bitmap;
    }
    catch (IOException e)
    {

    }
    return null;
  }

  /**
   * Try to read _revision on successfull download to detect what to load.
   * 
   * @return true on success
   */
  public boolean load()
  {
    String fileName = context.getCacheDir() + "/OfflineMaps/rev.dat";
    File outFile = new File(fileName);
    if (!outFile.exists())
    {
      return false;
    }

    try
    {
      Deserializer des = new Deserializer(outFile);
      _revision = des.readInt();
      des.close();
      return true;
    }
    catch (IOException e)
    {

    }
    return false;
  }


  public String getApiKey()
  {
    return apiKey;
  }

  public void setApiKey(String apiKey)
  {
    this.apiKey = apiKey;
  }

  public int getMaxZoomLevel()
  {
    return maxZoomLevel;
  }

  public void setMaxZoomLevel(int maxZoomLevel)
  {
    this.maxZoomLevel = maxZoomLevel;
  }

  public IOfflineMapsListener getDelegate()
  {
    return delegate;
  }

  public void setDelegate(IOfflineMapsListener delegate)
  {
    this.delegate = delegate;
  }

}
