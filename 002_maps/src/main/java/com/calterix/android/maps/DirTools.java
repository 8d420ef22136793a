package com.calterix.android.maps;

import android.content.Context;

import java.io.File;

/**
 * The cache folders: one per map revision, so a new revision never reads the files of an older one.
 */
class DirTools {

	/**
	 * The folder cacheDir/Rev&lt;revision&gt;, created if missing.
	 */
	public static String getRevisionDir(Context context, int revision) {
		File dir = new File(context.getCacheDir(), "Rev" + revision);
		if (!testDirOk(dir))
			dir.mkdirs();
		return dir.getPath();
	}

	public static boolean testDirOk(File dir) {
		return BitmapTools.testDirOk(dir);
	}
}
