package com.calterix.android.maps;

/**
 * This interface is used to receive events about downloads of offline maps. 
 *
 */
public interface IOfflineMapsListener
{
	/**
	 * This method is used to notify a listener about an active download of offline maps.
	 * @param offlineMaps	The instance of the OfflineMaps object that intiates the downloads of all specified locations.
	 * @param progressPercentage	The current progress in percent.
	 */
	void	onOfflineMapsDownload( OfflineMaps offlineMaps, float progressPercentage );
	
	
	/**
	 * This method is used to notify a listener about the completion of downloading offline maps.
	 * @param offlineMaps	The instance of the OfflineMaps object that intiates the downloads of all specified locations.
	 * @param success	Determinates whether the download was successful.
	 */
	void	onOfflineMapsDownloaded( OfflineMaps offlineMaps, boolean success );
	
}
