package com.calterix.android.locator.gps;

import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.orientation.Orientation_ActScanResultProvider;

/**
 * Polls the scan provider once per second and turns each new scan into a position for
 * Gps_PositionProvider.
 */
public class Gps_PositionCalcThread implements Runnable
{
// This is a singleton class !!
private static Gps_PositionCalcThread instance=null;
public static Gps_PositionCalcThread getInstance(){
  if (instance == null){
	  instance= new Gps_PositionCalcThread ();
  	} 
  return instance;
}

  private Thread threadGpsPos;
  private final Gps_PositionProvider theGpsPositionProvider;
  private Gps_PositionCalcThread(){
	  this.theGpsPositionProvider = Gps_PositionProvider.getInstance();
  }


  private int applyScanResultCount=0;
  private boolean doRun=false;
  /**
   * The counter also counts calls with a null scan.
   */
  protected synchronized boolean applyScanResult(Gps_ScanResult scan){
	  applyScanResultCount++;
	  if (scan == null) return false;
	  double orientationInDegree = Orientation_ActScanResultProvider.getInstance().getOrientation();
	  Gps_Position gpsPosition = new Gps_Position(scan, orientationInDegree);
	  theGpsPositionProvider.setGpsPosition(gpsPosition);
	  return true;
  }


  
  /**
	 * starts a thread for autonomous scan result aquisition. You can stop
	 * the thread by setting attribute doRun to false. 
	 */
  public synchronized void start(){
	  threadGpsPos=new Thread(this);
	  if (GlobalDataLocator.getInstance().isDebug())
	    threadGpsPos.setName("GpsCalcPosition");
	  // Must be true before start, or the loop exits at once.
	  doRun=true;
	  threadGpsPos.start();
  }
  
  /**
   * Stops the threadGpsPos by setting doRun=false
   */
  public synchronized void stop(){
	  // The loop notices this at its next check, within about one second.
	  doRun=false;
  }
  
  public void run() {
		
	  // 0 matches the provider's tactID after reset, so nothing is applied until the first fix
	  // arrives.
	  long lastScannerTactID=0;
	 
	  Gps_ActScanResultProvider theGpsActScanResultProvider = Gps_ActScanResultProvider.getInstance();
	  
	  try{
	  while (this.doRun)
	  {
	    // Any exception in one pass is swallowed so the loop keeps running.
	    try{

	      int scannerTactID = theGpsActScanResultProvider.getActTactID();
	      // Unchanged tactID means there is no new fix.
	      if (scannerTactID == lastScannerTactID){
	        Thread.sleep(1000);
	        continue;
	      }
	      
	      Gps_ScanResult scan = theGpsActScanResultProvider.getActScanResult();

	      applyScanResult(scan);

	      // Uses the scan's own id, because the provider may have replaced the scan after
	      // getActTactID was read. After a source switch there is no scan, and the polled id is kept.
	      lastScannerTactID=(scan != null) ? scan.tactId : scannerTactID;
	    
	    Thread.sleep(1000);
    
	   }catch(Exception err){
		err.getMessage();
	  }
	  }
	  }catch(Exception err){
		  //do nothing, Thread stops
	  }
	  }

}
