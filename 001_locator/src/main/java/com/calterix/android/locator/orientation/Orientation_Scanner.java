/*
 * Turns rotation vector sensor events into a compass azimuth in 0..360 degrees and passes each one
 * to the provider given at construction. startOrientationScan looks up the sensor through the
 * shared app context and registers this object as its listener, and stopOrientationScan
 * unregisters it. A non-null mSensorRotation marks the registered state, so start, stop and the
 * availability check read and write it under this object's lock.
 */
package com.calterix.android.locator.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calterix.android.locator.base.AppContextHolder;

/**
 * Listens to the device's rotation vector sensor and forwards the azimuth in degrees (0 = north,
 * 0..360) to the provider.
 */
class Orientation_Scanner implements SensorEventListener {

  private final Orientation_ActScanResultProvider theOrientationActScanResultProvider;
  
  private SensorManager mSensorManager;
  private Sensor mSensorRotation;
  /**
   * Reused on every event, so onSensorChanged allocates nothing: 9 entries hold the 3x3 matrix and
   * 3 hold azimuth, pitch and roll.
   */
  private final float[] rotationMatrix = new float[9];
  private final float[] orientation = new float[3];
  
  public Orientation_Scanner(Orientation_ActScanResultProvider parent){
    theOrientationActScanResultProvider = parent;
  }

  public void onSensorChanged(SensorEvent event) {
    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
    SensorManager.getOrientation(rotationMatrix, orientation);
    float degree = (float)Math.toDegrees(orientation[0]);
    // The azimuth arrives between -180 and 180 degrees; adding 360 and taking the remainder maps
    // it to 0..360, so -90 becomes 270 and 45 stays 45.
    theOrientationActScanResultProvider.setRealScan((degree + 360) % 360);   
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * A second start while registered does nothing.
   */
  public synchronized void startOrientationScan(){
    if(mSensorRotation != null)
      return;
    Context appContext = AppContextHolder.getInstance().getAppContext();
    if(appContext == null)
      return;
    mSensorManager = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);
    if(mSensorManager != null){
      // Without a rotation vector sensor the field stays null, so the scan reports unavailable and
      // a later start tries again.
      mSensorRotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
      if(mSensorRotation != null){
        mSensorManager.registerListener(this, mSensorRotation, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
  }

  public synchronized void stopOrientationScan(){
    if(mSensorManager != null && mSensorRotation != null){
      mSensorManager.unregisterListener(this, mSensorRotation);
      mSensorRotation = null;
    }
  }
  
  synchronized boolean isOrientationAvailable(){
    return mSensorRotation != null;
  }
}
