package com.calterix.android.maps;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Defines conversion functions for the resolution. Important for pixel sizes
 * stored as float, because they are constant for all display sizes and
 * resolutions.
 * 
 */
class MapResolutionTools
{
  /**
   * Scaling factor for the resolution
   */
  private static float scaleFactor = 0.0f;

  /**
   * Stores the scaling factor for the resolution of the given context.
   * 
   * @param context
   *          ApplicationContext or Activity
   */
  static public void applyResolution(Context context)
  {
    if (scaleFactor == 0.0f)
    {
      DisplayMetrics mMetrics = context.getResources().getDisplayMetrics();
      scaleFactor = mMetrics.density;
    }
  }

  /**
   * Return the current device-depending value of the given value. For example on 150% or
   * 200% scaling these values will grow.
   * 
   * @param distInDP
   *          distance in DP unit reffering to 100% scaling.
   * @return the tranformed value in pixel according to the scaling factor.
   */
  static public float transformDPToPixel(float distInDP)
  {
    return scaleFactor * distInDP;
  }
}
