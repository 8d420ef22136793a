/*
 * Listens to the device's magnetic field sensor and passes each reading's strength to its owning
 * Magnetic_ActScanResultProvider. The provider calls startMagneticScan to register this listener
 * and stopMagneticScan to unregister it. The sensor field being non-null is what
 * isMagneticFieldAvailable reports.
 */
package com.calterix.android.locator.magnetic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calterix.android.locator.base.AppContextHolder;

import java.util.Date;

class Magnetic_Scanner implements SensorEventListener {

  private Magnetic_ActScanResultProvider theMagneticActScanResultProvider;
  
  private SensorManager mSensorManager;
  private Sensor mSensorMagnetic;
  private int tactID = 0;
  private Context appContext = null;
 
  
  
  /**
   * Reduces the three-axis reading to its magnitude, the square root of the sum of the squared
   * components. For example, (3, 4, 0) µT gives 5 µT. The provider drops the value unless it is in
   * sensor mode.
   */
  public void onSensorChanged(SensorEvent event) {
    double helpX = event.values[0];
    double helpY = event.values[1];
    double helpZ = event.values[2];
    
    double absValue = Math.sqrt(helpX*helpX + helpY*helpY + helpZ*helpZ);
    
    tactID++;
    Long timeStamp = (new Date()).getTime();
    
    theMagneticActScanResultProvider.setRealScan((float)absValue);   
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
  
  public Magnetic_Scanner(Magnetic_ActScanResultProvider parent){
    theMagneticActScanResultProvider = parent;
  }

  public synchronized void startMagneticScan(){
    // The application context is fetched once, on the first start, and reused on later starts.
    if(this.appContext == null)
      this.appContext = AppContextHolder.getInstance().getAppContext();
    
    mSensorManager = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);
    if(mSensorManager != null){
      // If the device has no magnetic sensor, nothing is registered and no readings arrive. On a
      // first start mSensorMagnetic also stays null, so availability reads false.
      if(mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null){
        mSensorMagnetic = mSensorManager.getDefaultSensor(
            Sensor.TYPE_MAGNETIC_FIELD);
        if(mSensorMagnetic != null){
          mSensorManager.registerListener(this, mSensorMagnetic,
              SensorManager.SENSOR_DELAY_NORMAL);
        }
      }

    }

  }

  /**
   * Clearing mSensorMagnetic makes isMagneticFieldAvailable return false until the next start
   * registers a sensor again.
   */
  public synchronized void stopMagneticScan(){
    if(mSensorManager != null){
      if(mSensorMagnetic != null){
        mSensorManager.unregisterListener(this, mSensorMagnetic);
        mSensorMagnetic = null;
      }
    }

  }
  
  synchronized boolean isMagneticFieldAvailable(){
    return mSensorMagnetic != null;
  }
  
}
