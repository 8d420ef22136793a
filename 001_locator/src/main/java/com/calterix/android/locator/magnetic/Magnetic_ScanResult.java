/*
 * An immutable magnetic reading that records the field strength, its time, its counter value and
 * its source type. It can render itself as a self-closing <magnetic> XML element.
 */
package com.calterix.android.locator.magnetic;

import com.calterix.android.locator.base.XmlHelper;

class Magnetic_ScanResult {
  public final static int SRC_UNDEF_SCAN = 0;
  public final static int SRC_REAL_SCAN = 1;
  public final static int SRC_VIRTUAL_SCAN = 2;
  public final static int SRC_SERVER_SCAN = 3;
  
  
  
  
  public final float absFieldStrengthInMicroTesla;  //in Micro Tesla
  public final long tactId;
  public final int srcType;
  public final long timestamp;
  
  
  public Magnetic_ScanResult(float absFieldStrengthInMicroTesla, long timestamp, long tactId, int srcType){
    this.absFieldStrengthInMicroTesla = absFieldStrengthInMicroTesla;
    this.tactId = tactId;
    this.srcType = srcType;
    this.timestamp = timestamp;
  }
  
  
  
  public float getAbsFieldStrengthInMicroTesla(){
    return absFieldStrengthInMicroTesla;
  }
  
  /**
   * Only the timestamp and the value go into the XML; tactId and srcType are left out. Each
   * attribute is built by XmlHelper.createXMLProperty, and a single space separates the two.
   */
  public String createXML(){
    StringBuilder sb = new StringBuilder();
    
    sb.append("<magnetic ");
    
    sb.append(XmlHelper.createXMLProperty("timestamp", ""+timestamp));
    sb.append(" ");
    sb.append(XmlHelper.createXMLProperty("value", ""+absFieldStrengthInMicroTesla));
    
    sb.append("/>");
    
    return sb.toString();   
  }
  

}
