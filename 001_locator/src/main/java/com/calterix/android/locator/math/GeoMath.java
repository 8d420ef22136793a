package com.calterix.android.locator.math;

import java.util.ArrayList;

/**
 * Geometry of paths in a location's local metres.
 */
public class GeoMath {

	public static double distance(Pos2D a, Pos2D b) {
		return a.distance(b);
	}

	/**
	 * The length of the path; 0 with fewer than two points.
	 */
	public static float getLength(Pos2D[] path) {
		float length = 0;
		for (int i = 1; i < path.length; i++) {
			length += distance(path[i - 1], path[i]);
		}
		return length;
	}

	/**
	 * Points along the path every step metres, from its first point up to its end.
	 */
	public static ArrayList<Pos2D> detail(Pos2D[] path, float step) {
		ArrayList<Pos2D> result = new ArrayList<Pos2D>();
		if (path.length == 0) {
			return result;
		}
		result.add(path[0]);
		if (step <= 0) {
			return result;
		}
		double nextAt = step;
		double startOfSegment = 0;
		for (int i = 1; i < path.length; i++) {
			Pos2D a = path[i - 1];
			Pos2D b = path[i];
			double segment = distance(a, b);
			// a little tolerance, so that the end of the path is not lost to rounding
			while (segment > 0 && nextAt <= startOfSegment + segment + 1e-3) {
				double t = Math.min(1, (nextAt - startOfSegment) / segment);
				result.add(new Pos2D((float) (a.getX() + t * (b.getX() - a.getX())),
						(float) (a.getY() + t * (b.getY() - a.getY()))));
				nextAt += step;
			}
			startOfSegment += segment;
		}
		return result;
	}
}
