package com.calterix.android.maps;

class Math_Degrees
{

  /**
   * Calculates the angle between angle1 and angle2, which describe the angle 0.
   * 
   * @param angleInDegrees1
   *          Angle in degree of the first vector
   * @param angleInDegrees2
   *          Angle in degree of the second vector
   * @return The positive difference between both vectors in degree e.g:
   *         170&deg; ==> 190&deg; = 20&deg; <br>
   *         350&deg; ==> 10 = 20&deg;<br>
   *         90&deg; ==> 270 = 180&deg;
   */
  public static double getPositiveAngleBetween(double angleInDegrees1,
      double angleInDegrees2)
  {
    double ac1 = angleInDegrees2 - angleInDegrees1;
    if (ac1 < 0)
      return ac1 + 360;

    ac1 = ac1 % 360;

    return ac1;
  }

  /**
   * Calculates the angle between angle1 and angle2, which describe the angle 0.
   * 
   * @param angleInDegrees1
   *          Angle in degree of the first vector
   * @param angleInDegrees2
   *          Angle in degree of the second vector
   * @return The negative difference between both vectors in degree e.g:
   *         190&deg; ==> 170&deg; = 340&deg; <br>
   *         10&deg; ==> 350&deg; = 340&deg;<br>
   */
  public static double getNegativeAngleBetween(double angleInDegrees1,
      double angleInDegrees2)
  {
    return 360 - getPositiveAngleBetween(angleInDegrees1, angleInDegrees2);
  }

  /**
   * Returns true if the rotation between angle 0 and angle 1 is counter
   * clockwise (CCW). This is the point 0&deg; + 180&deg;.
   * 
   * @param angleInDegrees1
   *          Angle in degree of the first vector
   * @param angleInDegrees2
   *          Angle in degree of the second vector
   * @return Returns true if the rotation between angle 0 and angle 1 is counter
   *         clockwise
   */
  public static boolean isCCW(
      double angleInDegrees1, double angleInDegrees2)
  {
    double ac1 = getPositiveAngleBetween(angleInDegrees1, angleInDegrees2);
    return ac1 < 180;
  }

}
