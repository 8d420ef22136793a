package com.calterix.android.maps;

import com.calterix.android.locator.math.Pos2D;

/**
 * It makes calculations for the position inside the whole map, having latitude
 * and longitude properties!
 */
public class MapTileSystem
{

  /**
   * Equatorial radius of the earth in meter
   */
  static final double radiusEquator = 6378137;

  /**
   * Polar radius of the earth in meter (6378137m - 21385m)
   */
  private static final double radiusPol = 6356752.314;

  /**
   * Earth radius in meter for a spheroid
   */
  private static final double EarthRadius = 6378137;

  /**
   * Limit the latitude at this value
   */
  private static final double MinLatitude = -85.05112878;

  /**
   * Limit the latitude at this value
   */
  private static final double MaxLatitude = 85.05112878;

  /**
   * Limit the longitude at this value
   */
  private static final double MinLongitude = -180;

  /**
   * Limit the longitude at this value
   */
  private static final double MaxLongitude = 180;

  /**
   * Clips a number to the specified minimum and maximum values.
   * 
   * @param n
   *          The number to clip.
   * @param minValue
   *          Minimum allowable value.
   * @param maxValue
   *          Maximum allowable value.
   * @return The clipped value.
   */
  private static double clip(double n, double minValue, double maxValue)
  {
    return Math.min(Math.max(n, minValue), maxValue);
  }

  /**
   * Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
   * into relative XY coordinates inside a world box of size 1.
   * 
   * @param latitude
   *          Latitude of the point, in degrees.
   * @param longitude
   *          Longitude of the point, in degrees.
   * @return RelPoint.
   */
  public static RelPoint latLongToRelPoint(double latitude, double longitude)
  {
    latitude = clip(latitude, MinLatitude, MaxLatitude);
    longitude = clip(longitude, MinLongitude, MaxLongitude);

    // create a 0 .. 1 value inside an world box of size 1
    double x = (longitude + 180) / 360;
    double sinLatitude = Math.sin(latitude * Math.PI / 180);
    double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude))
        / (4 * Math.PI);

    return new RelPoint(x, y);
  }

  /**
   * Converts relative XY coordinates into WGS-84 (EPSG:4326)
   * latitude/longitude coordinates (in degrees).
   * 
   * @param relPoint
   * @return GeoPoint
   */
  public static GeoPoint relPointToLatLong(RelPoint relPoint)
  {
    return relPointToLatLong(relPoint.x, relPoint.y);
  }

  public static GeoPoint relPointToLatLong(double x, double y)
  {
    x = x - 0.5;
    y = 0.5 - y;
    double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI))
        / Math.PI;
    double longitude = 360 * (x);
    return new GeoPoint(latitude, longitude);
  }

  /**
   * Converts an x/y position in meters into GeoPoints relative to the given
   * reference lat/long coordinate
   * (return latlong at the given relative position in meters to
   * centreLat/centreLong)
   * 
   * @param centreLatitude
   *          Center latitude of the rectangle
   * @param centreLongitude
   *          Center longitude of the rectangle
   * @param posXInMeters
   *          Position relative to the center in meters, left=negative value,
   *          right==positive value
   * @param posYInMeters
   *          Position relative to the center in meters,top=negative value,
   *          bottom=positive value
   * @return A position in the world in latitude / longitude coordinates.
   */
  public static GeoPoint pixelPosToLatLong(double centreLatitude,
      double centreLongitude, double posXInMeters, double posYInMeters)
  {
    double currentDiameterPol = 2 * Math.PI * radiusPol;
    double currentDiameterEquator = 2 * Math.PI
        * Math.cos(centreLatitude * Math.PI / 180) * radiusEquator;

    double centreX = currentDiameterEquator * centreLongitude / 360;
    double centreY = currentDiameterPol * centreLatitude / 360;

    double longitude = 360 * (posXInMeters + centreX) / currentDiameterEquator;
    double latitude = 360 * (-posYInMeters + centreY) / currentDiameterPol;

    return new GeoPoint(latitude, longitude);
  }

  /**
   * Converts lat/long positions into a x/y position (in meters) relative to the
   * current center of the rectangle.
   * e.g:
   * 
   * PixelPos.X = 0 -> left side
   * PixelPos.Rectangle.Width = right side
   * PixelPos.Y = 0 -> top
   * PixelPos.Y = Rectangle.Height -> bottom
   * 
   * @param latlong - The geopoint
   * @param gpsRef - The reference geopoint
   * @return The PixelPos
   */
  public static Pos2D latLongToLocationPos(GeoPoint latlong,
      GeoPoint gpsRef)
  {
    int width = 5000;
    int height = 5000;

    double currentDiameterPol = 2 * Math.PI * radiusPol;
    double currentDiameterEquator = 2 * Math.PI
        * Math.cos(gpsRef.getLatitude() * Math.PI / 180) * radiusEquator;

    double centreX = currentDiameterEquator * gpsRef.getLongitude() / 360;
    double centreY = currentDiameterPol * gpsRef.getLatitude() / 360;
    double posXInMeters = latlong.getLongitude() * currentDiameterEquator / 360 + width
        - centreX;
    double posYInMeters = -(latlong.getLatitude() / 360 * currentDiameterPol
        - height - centreY);

    return new Pos2D((float) posXInMeters, (float) posYInMeters);
  }

}
