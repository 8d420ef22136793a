/*
 * Draws the device's own location as a translucent accuracy circle with a marker bitmap on top: a
 * plain pin when no orientation is known, otherwise an arrow turned by the orientation and the map
 * rotation. The flat draw pass and the 3D top pass both go through drawPosition; the 3D pass lifts
 * the marker by height3D, which onDrawGround recomputes from scale3D, so the ground pass must run
 * before the top pass for the lift to be current. Positions go from lat/long to a relative world
 * point to screen pixels, and the perspective matrix is then applied to the canvas.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Show the gps position for the current location of the anchor.
 */
class MyLocationOverlay extends Overlay implements IOverlay3D
{
  /**
   * The map view argument is not kept; every method receives the view again per call.
   */
  public MyLocationOverlay(MapView mapView)
  {
    super();
  }

  /*
   * (non-Javadoc)
   * @see com.calterix.android.maps.Overlay#getLayerName()
   */
  @Override
  public String getLayerName()
  {
    return "MyLocationOverlay";
  }

  /*
   * (non-Javadoc)
   * @see com.calterix.android.maps.Overlay#onSingleTapConfirmed(android.view.MotionEvent, com.calterix.android.maps.MapView)
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView)
  {
    // Returning false leaves the tap for other overlays to handle.
    return false;
  }

  protected void drawPositionCloud(Canvas c, MapView mapView, PointF pos,
      float dist)
  {
    // calc factor
    float factorAlpha = 1;

    // use transparency?
    if (useTrannsparency(mapView))
      factorAlpha = 0.5f;

    // draw inner circle
    Paint paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    // Fill alpha is about 76 of 255, halved to about 38 when the location is drawn as transparent;
    // the outline below uses full alpha, or half of it.
    paint.setARGB((int) (0.30f * 254 * factorAlpha), 53, 115, 196);
    paint.setStyle(Paint.Style.FILL);

    // Square of side 2*dist centred on pos, so the arc drawn in it is a circle of radius dist.
    RectF rect = new RectF(pos.x - dist, pos.y - dist, pos.x + dist, pos.y
        + dist);
    c.drawArc(rect, 0, 360, true, paint);

    // draw outer anchor border
    paint.setARGB((int) (1.0f * 255 * factorAlpha), 53, 115, 196);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    c.drawArc(rect, 0, 360, true, paint);
  }

  /**
   * Outline-only ring with a fixed alpha of about 76; unlike drawPositionCloud it never checks for
   * transparency.
   */
  protected void drawPositionWallCloud(Canvas c,
      PointF pos, float dist)
  {
    // draw inner circle
    Paint paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    RectF rect = new RectF(pos.x - dist, pos.y - dist, pos.x + dist, pos.y
        + dist);

    paint.setARGB((int) (0.30f * 255), 53, 115, 196);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    c.drawArc(rect, 0, 360, true, paint);
  }

  protected PointF toPixels(MapView mapView,
      GeoPoint in)
  {
    RelPoint pt = MapTileSystem.latLongToRelPoint(in.getLatitude(),
        in.getLongitude());
    // The projection has no perspective; drawPosition adds the perspective by concatenating the
    // matrix onto the canvas.
    return mapView.getRelProjection().relPointToScreenWithoutPerspective(pt.x,
        pt.y);
  }

  protected double getAccuracyInPixels(MapView mapView, MyLocation in)
  {
    // Moves the accuracy distance both right and down, giving a diagonal point at accuracy*sqrt(2)
    // meters; dividing its screen distance by sqrt(2) returns the radius, e.g. 10 m gives a 14.14
    // m diagonal and a 10 m radius in pixels.
    GeoPoint outer = MapTileSystem.pixelPosToLatLong(in.getLatitude(), in
        .getLongitude(), in.getAccuracy(), in.getAccuracy());

    RelPoint pt = MapTileSystem.latLongToRelPoint(outer.getLatitude(), outer
        .getLongitude());

    PointF outer_screen = mapView.getRelProjection()
        .relPointToScreenWithoutPerspective(pt.x, pt.y);
    PointF center = toPixels(mapView, in);

    return GeoMath.distance(outer_screen, center) / Math.sqrt(2.0d);
  }

  protected PointF getPixelPos(Canvas c,
      MapView mapView)
  {
    // Get anchor position
    MyLocation in = mapView.getMyLocation();
    if (in == null)
      return null;

    // Anchor in diffrent level given?
    if ((in.isLevelValid()) && (in.getLevel() != mapView.getLevel()))
      return null;

    // anchor outside map?
    PointF pos = this.toPixels(mapView, in);
    // The four bound checks return null when the centre lies off the canvas; points exactly on an
    // edge still count as visible.
    if (pos.x < 0)
      return null;

    if (pos.x > c.getWidth())
      return null;

    if (pos.y < 0)
      return null;

    if (pos.y > c.getHeight())
      return null;

    return pos;
  }

  protected boolean useTrannsparency(MapView mapView)
  {
    // Get anchor position
    MyLocation in = mapView.getMyLocation();
    // Reads the location without a null check; drawPosition only reaches this after getPixelPos
    // has returned a non-null position.
    if (in.isLevelValid())
      return false;

    if (in.getLevel() != mapView.getLevel())
      return true;

    return false;
  }

  protected void drawPosition(Canvas c,
      MapView mapView, float offsetY)
  {
    ResourceBitmaps rb = ResourceBitmaps.getInstance(mapView);
    // Without loaded bitmaps nothing is drawn in this frame.
    if (!rb.isLoaded())
      return;

    // Get anchor position
    PointF pos = this.getPixelPos(c, mapView);
    if (pos == null)
      return;
    // A negative offset moves the marker up the screen; the 3D top pass uses this.
    pos.y += offsetY;

    MyLocation in = mapView.getMyLocation();

    float accurancyInPixels = MapResolutionTools
        .transformDPToPixel((float) getAccuracyInPixels(mapView, in));

    Matrix matrixPerspective = mapView.getPerspectiveMatrix();

    // Marker square of 22 dp, centred on the position.
    float d = MapResolutionTools.transformDPToPixel(11.0f);
    RectF rect = new RectF(pos.x - d, pos.y - d, pos.x + d, pos.y + d);
    // Save and restore keep the perspective and the rotation from reaching later drawing on this
    // canvas.
    c.save();
    c.concat(matrixPerspective);

    // draw cloud
    d = accurancyInPixels / 2.0f;
    // Radius is half the scaled accuracy value but never less than 27 dp, e.g. 54 px at density 2,
    // so a precise fix still shows a visible cloud.
    if (d < MapResolutionTools.transformDPToPixel(27))
      d = MapResolutionTools.transformDPToPixel(27);

    drawPositionCloud(c, mapView, pos, d);

    // setup for pillon
    Paint paint = new Paint();

    // use transparency?
    if (useTrannsparency(mapView))
      paint.setAlpha(150);

    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);

    if (!in.hasOrientationInDegrees())
    {
      // draw default pillon
      Bitmap bitmap = rb.getBitmapPos();
      c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect,
          paint);
    }
    else
    {
      // calculate rotated rect
      double orientationInDegrees = in.getOrientationInDegrees();
      // Orientation minus 90 degrees, plus map rotation and the gesture rotation in progress;
      // orientation 90 with an unrotated map gives 0.
      orientationInDegrees -= 90;
      orientationInDegrees += mapView.rotationInDegrees + mapView.mouseCurrentRotationAngle;

      // Rotates about the marker centre so the arrow turns in place inside rect.
      c.rotate((float) orientationInDegrees, pos.x, pos.y);

      // draw arrow
      Bitmap bitmap = rb.getBitmapArrow();
      c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap
          .getHeight()), rect, paint);
    }

    c.restore();
  }

  /*
   * (non-Javadoc)
   * @see com.calterix.android.maps.Overlay#onDraw(android.graphics.Canvas,
   * com.calterix.android.maps.MapView, boolean)
   */
  @Override
  public void onDraw(Canvas c, MapView mapView, boolean shadow)
  {
    drawPosition(c, mapView, 0);
  }

  /*
   * (non-Javadoc)
   * @see com.calterix.android.maps.Overlay#onDrawFinished(android.graphics.Canvas,
   * com.calterix.android.maps.MapView, boolean)
   */
  @Override
  public void onDrawFinished(Canvas c, MapView mapView, boolean useToucheMatrix)
  {
  }

  
  /**
   * Scale factor for the 3D height.
   */
  private float scale3D = 1;
  
  /**
   * Current 3D height of the position marker.
   */
  private float height3D = 20;
  
  /*
   * (non-Javadoc)
   * @see com.calterix.android.maps.Overlay#onDrawGround(android.graphics.Canvas,
   * com.calterix.android.maps.MapView, boolean)
   */
  @Override
  public void onDrawGround(Canvas c, MapView mapView, boolean cacheExists)
  {
    // Stored for onDrawTop in the same frame.
    height3D = Map3DTools.getHeight3D(mapView, scale3D);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calterix.android.maps.IOverlay3D#onDrawWalls(android.graphics.Canvas,
   * com.calterix.android.maps.MapView, boolean)
   */
  @Override
  public void onDrawWalls(Canvas c, MapView mapView, boolean cacheExists)
  {
    
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.calterix.android.maps.IOverlay3D#onDrawTop(android.graphics.Canvas,
   * com.calterix.android.maps.MapView, boolean)
   */
  @Override
  public void onDrawTop(Canvas c, MapView mapView, boolean cacheExists)
  {
    drawPosition(c, mapView, -height3D);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.calterix.android.maps.IOverlay3D#isTopMost()
   */
  @Override
  public boolean isTopMost()
  {
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calterix.android.maps.IOverlay3D#setScale3D(float)
   */
  @Override
  public void setScale3D(float scale3d)
  {
    // Takes effect at the next onDrawGround, which recomputes height3D.
    scale3D = scale3d;
  }

}
