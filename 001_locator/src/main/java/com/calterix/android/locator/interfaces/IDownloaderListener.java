package com.calterix.android.locator.interfaces;

/**
 * Told the progress of a download and of the unpacking that follows it.
 */
public interface IDownloaderListener {
	void onDownloadedBytesChanged(int totalBytesDownloaded);
	void onExtractedChanged(int currentInd, int count);
}
