package com.calterix.android.locator.gps;

/**
 * Holds the latest and the previous calculated GPS position.
 */
//This is a singleton class !!!
public class Gps_PositionProvider
{
  private static Gps_PositionProvider instance=null;
  public  static synchronized Gps_PositionProvider getInstance(){
    if (instance == null){
      instance= new  Gps_PositionProvider();
    }
    return instance;
  }

  
  
  /**
   * The tactID holds the serial number of a new calcualted position.
   * the active tactID can be access via getTactID(), the
   * function setGpsPosition increments the tactID.
   */
  private int tactID=0;
  
  
  /**
   * holds the previous and the actual position
   */
  private Gps_Position oldPosition = null;
  private Gps_Position actPosition = null;
  
  private Gps_PositionProvider(){
    reset();
  }
  
  
  /**
   * Clears both positions and restarts numbering at 0.
   */
  private synchronized  void reset(){
    tactID=0;
    actPosition =null;
    oldPosition =null;
  }
  
  public synchronized Gps_Position getGpsPosition(){
    return actPosition ;
  }
  
  
  public synchronized Gps_Position getGpsOldPosition(){
	   return oldPosition;
	  }
  
  /**
   * Shifts the current position to old before storing the new one, then stamps it with the new
   * serial. value must not be null.
   */
  public synchronized void setGpsPosition(Gps_Position value){
	    tactID++;
	    oldPosition = actPosition;
	    actPosition =value;
	    actPosition.tactID=tactID;
	  }

  
  public synchronized int getTactID(){
    return tactID;
  }

  
  
  public synchronized void restart(){
    reset();
  }

  
  /**
   * returns the timestamp of th last calculated Position
   * in milliseconds or 0 if no postion has been calculated
   */
  public synchronized long getLastTimeStamp() {
    // Returns 0 before the first position and after restart.
    if (actPosition == null) return 0;
    return actPosition.timestamp.getTime();
  }

  
  
}
