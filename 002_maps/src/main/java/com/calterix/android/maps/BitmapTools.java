/*
 * Fetches images by URL through a file cache. Each URL is downloaded once into the revision
 * directory, named by a hash of the URL. It is then decoded from that file on this and every later
 * call. getGOinsideImage builds the URL from a short path and returns a 1x1 bitmap when loading
 * fails.
 */
package com.calterix.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;

class BitmapTools {

    /**
     * True only for a non-null path that exists and is a directory.
     */
    static boolean testDirOk(File dir) {
        if(dir == null) {
            return false;
        }
        if(dir.exists() == false) {
            return false;
        }
        if(dir.isDirectory() == false) {
            return false;
        }
        return true;
    }
    
    protected static Bitmap getCachedBitmap(Context context, int revision, String fullURL) {
        try {
                String dirName = DirTools.getRevisionDir(context, revision);
                String fileName = dirName + "/" + HashTools.GetHash(fullURL);
                File file = new File(fileName);

                // On a cache miss the stream is copied in 102400-byte chunks. A read of 0 bytes
                // writes nothing, and the loop ends only at -1.
                if(file.exists() == false) {
                    long ts = System.currentTimeMillis();

                    BufferedInputStream sin;
                    FileOutputStream sout;
                    if((sin=new BufferedInputStream(new URL(fullURL).openStream()))==null)
                            return null;
                    // Written under a temporary name and renamed once complete, so a download that
                    // breaks off leaves no partial file under the cache name.
                    File part = new File(fileName + ".part");
                    sout=new FileOutputStream(part);
                    
                    byte buffer[]=new byte[102400];
		    int c;
                    while((c=sin.read(buffer))>=0) {
                        if(c>0) {
                            sout.write(buffer,0,c);
                        }
                    }
                    sout.flush();
                    sout.close();
                    sin.close();
                    part.renameTo(file);
                    
                    long diff = System.currentTimeMillis() - ts;
                }

            
                FileInputStream inputStream = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
    
                // A 16 KB scratch buffer for the decoder, allocated anew on each call.
                options.inTempStorage = new byte[16 * 1024];
                // decodeStream returns null for data it cannot decode, and that null is passed on.
                // Any exception also yields null.
                Bitmap result = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                return result;
            } catch (Exception e) {
                return null;
            }
    }
    
    public static Bitmap getGOinsideImage(Context context, String shortUrl) {
        
        Bitmap result = getCachedBitmap(context, 0, "http://images.maps-vendor.example/" + shortUrl);
            
        // A blank 1x1 ARGB_8888 bitmap stands in for a failed load, so callers always receive a
        // Bitmap they can draw.
        if(result == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        else {
            return result;
        }
    }
}
