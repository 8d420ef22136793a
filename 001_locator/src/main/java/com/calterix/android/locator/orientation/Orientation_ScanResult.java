/*
 * Carries one heading with its time, sequence number and source, and renders the timestamp and
 * heading as a self-closing orientation XML element. tactId and srcType are left out of the XML.
 */
package com.calterix.android.locator.orientation;

import com.calterix.android.locator.base.XmlHelper;

/**
 * Immutable single heading reading. The timestamp is milliseconds since the epoch, and srcType is
 * one of the SRC_ values.
 */
class Orientation_ScanResult {
  public final static int SRC_REAL_SCAN = 1;
  public final static int SRC_SERVER_SCAN = 3;
  
  public final float orientationInDegree;
  public final long tactId;
  public final int srcType;
  public final long timestamp;
  
  public Orientation_ScanResult(float orientationInDegree, long timestamp, long tactId, int srcType){
    this.orientationInDegree = orientationInDegree;
    this.tactId = tactId;
    this.srcType = srcType;
    this.timestamp = timestamp;
  }
  
  public String createXML(){
    StringBuilder sb = new StringBuilder();
    sb.append("<orientation ");
    // Both values become text through string concatenation, so the float heading appears in Java's
    // default float form, such as 90.0.
    sb.append(XmlHelper.createXMLProperty("timestamp", ""+timestamp));
    sb.append(" ");
    sb.append(XmlHelper.createXMLProperty("value", ""+orientationInDegree));
    sb.append("/>");
    return sb.toString();   
  }
}
