/*
 * Interpolation helpers for animations. Plain values and RelPoints move linearly by a fraction
 * clamped to 0..1, and angles move along a signed difference chosen with Math_Degrees.
 */
package com.calterix.android.maps;

class Animation_Tools {

    public static double getRelValue(double startValue, double endValue, double time) {
        if(time < 0) time = 0;
        if(time > 1) time = 1;
        // Example: start 10, end 20 and time 0.5 give 15, while time 1.5 is clamped to 1 and gives
        // 20.
        return startValue + (endValue-startValue) * time;
    }
    
    public static RelPoint getRelValue(RelPoint startValue, RelPoint endValue, double time) {
        double x = getRelValue(startValue.x, endValue.x, time);
        double y = getRelValue(startValue.y, endValue.y, time);
        return new RelPoint(x,y);            
    }
    
    private static float getDiffInDegrees(double startAngleInDegrees, double endAngleInDegrees) {
        float diff = (float)Math_Degrees.getPositiveAngleBetween(startAngleInDegrees, endAngleInDegrees);
        if(diff > 180) {
            diff = (float)Math_Degrees.getNegativeAngleBetween(startAngleInDegrees, endAngleInDegrees);
        }
        // The difference is the positive angle between the two, or the negative one when the
        // positive exceeds 180. It is negated unless isCCW reports counter-clockwise.
        if(Math_Degrees.isCCW(startAngleInDegrees, endAngleInDegrees) == false) {
            diff *= -1;
        }
        return diff;
    }
    
    public static double getRelInDegreesValue(double startAngleInDegrees, double endAngleInDegrees, double time) {
        while(startAngleInDegrees < 0) startAngleInDegrees+= 360;
        while(endAngleInDegrees < 0) endAngleInDegrees+= 360;
        
        // Both angles are brought into 0..360 first. Time is not clamped here and the result is
        // not wrapped, so the return value can fall outside 0..360.
        startAngleInDegrees = startAngleInDegrees % 360;
        endAngleInDegrees = endAngleInDegrees % 360;
        
        double diff = getDiffInDegrees(startAngleInDegrees, endAngleInDegrees);
        return (startAngleInDegrees + diff*time);
    }
}
