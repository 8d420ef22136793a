package com.calterix.android.maps;

/**
 * Represents my location.<br>
 * <br>
 * Contains an accuracy parameter in meters which defines a circle around the real anchor.<br>
 * <br>
 * This class is a 2D floor position on a specific floor. The level can also be
 * marked as invalid, then only the position is used.
 * 
 */
public class MyLocation extends GeoPoint
{

  /**
   * Indicates whether or not to use the level of the location anchor ore to
   * only show the location in 2D.
   */
  private final boolean levelValid;

  /**
   * Radius of the axial precision of the position in meters
   */
  private final double accuracy;

  private final double orientationInDegrees;

  /**
   * Creates an anchor on the map.
   * 
   * @param latitude
   *          Latitude coordinate
   * @param longitude
   *          Longitude corrdinate
   * @param level
   *          Floor level of the anchor.
   * @param accuracy
   *          Radius of the axial precision of the position in meters
   * @param levelValid
   *          Indicates whether or not to use the level property or to only show
   *          the position.
   */
  public MyLocation(double latitude, double longitude, int level,
      double accuracy, boolean levelValid)
  {
    super(latitude, longitude, level);
    this.levelValid = levelValid;
    this.accuracy = accuracy;
    orientationInDegrees = Double.NaN;
  }

  /**
   * Creates an anchor on the map.
   * 
   * @param latitude
   *          Latitude coordinate
   * @param longitude
   *          Longitude corrdinate
   * @param level
   *          Floor level of the anchor.
   * @param accuracy
   *          Radius of the axial precision of the position in meters
   * @param levelValid
   *          Indicates whether or not to use the level property or to only show
   *          the position.
   * @param orientationInDegrees
   *          Orientation of the location in degrees
   */
  public MyLocation(double latitude, double longitude, int level,
      double accuracy, boolean levelValid, double orientationInDegrees)
  {
    super(latitude, longitude, level);
    this.levelValid = levelValid;
    this.accuracy = accuracy;
    this.orientationInDegrees = orientationInDegrees;
  }
  
  public boolean isLevelValid()
  {
    return levelValid;
  }

  /**
   * @return Radius of the axial precision of the position in meters
   */
  public double getAccuracy()
  {
    return accuracy;
  }

  public boolean hasOrientationInDegrees()
  {
    return !Double.isNaN(orientationInDegrees);
  }

  public Double getOrientationInDegrees()
  {
    return orientationInDegrees;
  }
  
}
