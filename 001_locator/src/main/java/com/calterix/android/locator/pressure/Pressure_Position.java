/*
 * Describes a position derived only from pressure. The horizontal coordinates are fixed at zero,
 * and the vertical coordinate is computed once in the constructor from the scan's absolute
 * pressure through MathLocator.absPressureToHeight. Accuracy, location ID, tact ID, timestamp and
 * result are plain fields that callers set and read.
 */
package com.calterix.android.locator.pressure;

import com.calterix.android.locator.math.MathLocator;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.math.Pos3D;

class Pressure_Position {

	/**
	 * Both are final zeros, so getPos2D always returns the origin and getPos3D only varies in z.
	 */
	private final float x = 0.0f;
	private final float y = 0.0f;
	private float z;
	
	public double getCurrentAccuracy() {
		return currentAccuracy;
	}

	private double result = 0.0f;
	
	private long timeStamp;
	private long tactID;
	
	private int locationID = 0;
	/**
	 * -1 until setCurrentAccuracy is called.
	 */
	private double currentAccuracy = -1;
	private double absolutPressureInHPascal;
	
	
	public int getLocationID() {
		return locationID;
	}
	
	public void setLocationID(int value) {
		locationID  = value;
	}
	
	public void setCurrentAccuracy(double currentAccuracy) {
		this.currentAccuracy = currentAccuracy;
	}
	
	public double getAbsolutePressureiHPascal() {
		return this.absolutPressureInHPascal;
	}
	
	public void setAbsolutePressureiHPascal(double value) {
		this.absolutPressureInHPascal = value;
	}
		
	public double getResult() {
		return this.result;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	
	public float getZ() {
		return z;
	}
	
	public void setTactID(long value) {
		this.tactID = value;
	}
	
	public long getTactID() {
		return tactID;
	}
	
	public void setTimeStamp(long value) {
		this.timeStamp = value;
	}
	
	public long getTimeStamp() {
		return this.timeStamp;
	}
	
	public void setResult(double result) {
		this.result = result;		
	}
	
	
	public Pos2D getPos2D() {
		return new Pos2D(x, y);
	}
	
	public Pos3D getPos3D() {
		Pos3D pos3D = new Pos3D();
		
		pos3D.x = x;
		pos3D.y = y;
		pos3D.z = z;
		
		return pos3D;
	}
	
	/**
	 * z is derived here only; setting the absolute pressure later does not recompute z.
	 */
	public Pressure_Position(Pressure_ScanResult scanResult) {
		this.absolutPressureInHPascal = scanResult.getAbsolutPressureInHPascal();		
		this.z = MathLocator.absPressureToHeight(this.absolutPressureInHPascal);		
	}
}
