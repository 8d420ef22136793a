/*
 * Resets the shared locator data singleton, then points it and the FileDirs singleton at the app's
 * private files directory.
 */
package com.calterix.android.locator.base;

import android.content.Context;

import java.io.File;

public class GOinsideLocatorServiceInitializer {

  public static void createGlobData(Context ct) {
    GlobalDataLocator gd = GlobalDataLocator.getInstance();
    gd.resetInstance();
    File rootDir = ct.getFilesDir();
    gd.setRootDir(rootDir);
    FileDirs.getInstance().setRootDir(rootDir);
  }
  
}
