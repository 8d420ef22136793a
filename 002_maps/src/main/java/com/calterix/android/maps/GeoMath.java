package com.calterix.android.maps;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class GeoMath
{
	
	/**
	 * Example: log2(8) = 3.
	 */
	public static double log2( double val )
	{
		return Math.log(val) / Math.log(2);
	}
	
	/**
	 * Smooths a polyline by replacing each point with a weighted average of neighbours within a
	 * path distance of lamda on both sides. The output has the same size as the input; an empty
	 * input returns null, not an empty list.
	 */
	public static ArrayList<PointF> filter( ArrayList<PointF> pnts )
	{
		ArrayList<PointF> result = new ArrayList<PointF>();
		
		int numPoints = pnts.size();
		if ( numPoints < 1 )
			return null;
		
		double x[] = new double[numPoints];
		double y[] = new double[numPoints];

		final double lamda = 80.0;

		int i = 0;
		for ( PointF point : pnts )
		{
			x[i] = point.x; 
			y[i] = point.y;
			i++;
		}

		double delta[] = new double[numPoints];

		double xOld = x[0];
		double yOld = y[0];
		// Index 0 has no predecessor; delta[i] is the length from i - 1 to i, so delta[0] is never read.
		delta[0] = Double.MAX_VALUE;

		for ( i = 1; i < numPoints; i++ )
		{
			double x1 = x[i];
			double y1 = y[i];
			delta[i] = Math.sqrt( ( xOld - x1 ) * ( xOld - x1 ) + ( yOld - y1 ) * ( yOld - y1 ) );
			xOld = x1;
			yOld = y1;
		}

		for ( i = 0; i < numPoints; i++ )
		{
			int j = i;
			int k = i;
			double aktDeltaLeft = 0.0, aktDeltaRight = 0.0;
			double sumWeight = 0.5;
			double valX = x[i] * 0.5;
			double valY = y[i] * 0.5;
			boolean bDoLeft = true;
			boolean bDoRight = true;

			// Walks left and right in pairs and stops after the step in which either side passes
			// lamda or reaches an end, so points near the ends get fewer neighbours.
			for( ; ( ( bDoLeft ) && ( bDoRight ) ) ; )
			{
				j--; k++;

				if ( ( j < 0 ) || ( k >= numPoints ) )
					break;

				if ( bDoLeft )
				{
					aktDeltaLeft += delta[j + 1];
					if ( aktDeltaLeft > lamda )
						bDoLeft = false;
				}

				if ( bDoLeft )
				{
					// Weight falls linearly from 0.5 to 0 with distance. Example: an accumulated
					// 20 gives 0.5 * 60 / 80 = 0.375.
					double weight = 0.5 * ( lamda - aktDeltaLeft ) / lamda;
					sumWeight += weight;
					valX += x[j] * weight;
					valY += y[j] * weight;
				}

				if ( bDoRight )
				{
					aktDeltaRight += delta[k];
					if ( aktDeltaRight > lamda )
						bDoRight = false;
				}

				if ( bDoRight )
				{
					double weight = 0.5 * ( lamda - aktDeltaRight ) / lamda;
					sumWeight += weight;
					valX += x[k] * weight;
					valY += y[k] * weight;
				}

			}

			// sumWeight is at least 0.5, so this never divides by zero.
			valX /= sumWeight;
			valY /= sumWeight;

			result.add( new PointF( (float)valX, (float)valY ) );
		}
		
		return result;
	}
	
	
	/**
	 * Returns 0 inside or on the border, otherwise the distance to the nearest point of the rect.
	 * Expects left <= right and top <= bottom.
	 */
	public static double distToRect( RelRect rect, RelPoint point )
	{
		double x1 = rect.left;
		double x2 = rect.right;
		double y1 = rect.top;
		double y2 = rect.bottom;
		
		if ( ( point.x >= x1 ) && ( point.x <= x2 ) && ( point.y >= y1 ) && ( point.y <= y2 ) )
			return 0;
		
		double closestX;
		if ( point.x < x1 )
			closestX = x1;
		else if ( point.x > x2 )
			closestX = x2;
		else
			closestX = point.x;
		
		double closestY;
		if ( point.y < y1 )
			closestY = y1;
		else if ( point.y > y2 )
			closestY = y2;
		else
			closestY = point.y;
		
		double vectorX = point.x - closestX;
		double vectorY = point.y - closestY;
		
		return Math.sqrt( vectorX * vectorX + vectorY * vectorY );
	}
	
	/**
	 * pts holds interleaved x,y pairs; it needs at least one pair and an even length, or indexing
	 * runs past the end.
	 */
	public static RectF createSurroundingRect( float[] pts )
	{
		float left = pts[0];
		float right = pts[0];
		float top = pts[1];
		float bottom = pts[1];
		int count = pts.length;
		
		for ( int ind = 2; ind < count; ind += 2 )
		{
			float x = pts[ind];
			float y = pts[ind + 1];
			
			if ( x < left )
				left = x;
			if ( x > right )
				right = x;
			if ( y < top )
				top = y;
			if ( y > bottom )
				bottom = y;
		}
		
		return new RectF( left, top, right, bottom );
	}
	
	
	public static double distance( RelPoint p1, RelPoint p2 )
	{
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		
		return Math.sqrt( dx * dx + dy * dy );
	}
	
	public static double distance( Point p1, Point p2 )
	{
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		
		return Math.sqrt( dx * dx + dy * dy );
	}
	
	public static double distance( Point p1, PointF p2 )
	{
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		
		return Math.sqrt( dx * dx + dy * dy );
	}


	public static double distance( PointF p1, PointF p2 )
	{
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		
		return Math.sqrt( dx * dx + dy * dy );
	}


	public static double distance( PointD p1, double x2, double y2 )
	{
		double dx = p1.x - x2;
		double dy = p1.y - y2;
		
		return Math.sqrt( dx * dx + dy * dy );
	}


	public static Point transform( Matrix m, Point p )
	{
		float[] pts = new float[] {p.x, p.y};
		
		m.mapPoints(pts);
		
		// The int casts truncate toward zero.
		return new Point( (int)pts[0], (int)pts[1] );
	}

	
	public static PointF transform( Matrix m, PointF p )
	{
		float[] pts = new float[] {p.x, p.y};
		
		m.mapPoints(pts);
		
		return new PointF( (int)pts[0], (int)pts[1] );
	}

	
	/**
	 * The z component of (A-B) x (C-B). Its sign gives the turn direction at B; zero means
	 * collinear.
	 */
	static public float CrossProductLength(float Ax, float Ay, 
                                           float Bx, float By, 
										   float Cx, float Cy) 
	{ 
		
		// Get the vectors' coordinates. 
		float BAx = Ax - Bx; 
		float BAy = Ay - By; 
		float BCx = Cx - Bx; 
		float BCy = Cy - By; 
		
		// Calculate the Z coordinate of the cross product. 
		return (BAx * BCy - BAy * BCx); 
	} 
	
	
	/**
	 * Zero cross products are ignored, so collinear runs do not fail the test; fewer than three
	 * points always return true.
	 */
	static public boolean isConvex(PointF[] Points) 
	{ 
		boolean got_negative = false; 
		boolean got_positive = false; 
		int num_points = Points.length; 
		 
		// For each point, find the cross product with the two adjacent points. 
		for (int A = 0; A < num_points; A++) 
		{ 
			int B = (A + 1) % num_points; 
			int C = (B + 1) % num_points; 
		
			float cross_product = CrossProductLength(Points[A].x, Points[A].y, 
					Points[B].x, Points[B].y, 
					Points[C].x, Points[C].y); 
		
			if (cross_product < 0) 
			{ 
				// The cross product is negative. 
				got_negative = true; 
			} else if (cross_product > 0) 
			{ 
				// The cross product is positive. 
				got_positive = true; 
			} 
		
			// If we got both signs, then the points don't form a convex polygon. 
			if (got_negative && got_positive) return false; 
		} 
		 
		// If we got this far, the polygon is convex. 
		return true; 
	} 

	
	/**
	 * isInsidePolygon(PointF point, PointF[] polygon)
     * Winding-Number point-in-polygon algorithm.
     *
     * @param point     (IN)  Point to test
     * @param polygon  (IN)  Polygon is given with vertices
     * @return -1 (outside) 0 (on the border) +1 (inside), otherwise the winding value
	 *
	 */
	public static int isInsidePolygon( PointF point, PointF[] polygon )
	{

		int count = polygon.length;
		// An empty polygon counts as outside.
		if ( count == 0 )
			return -1;


		// shift coordinates relative to point, so that point becomes 0,0:

		int pX = (int) (point.x * 1.f);
		int pY = (int) (point.y * 1.f);
		int[] x = new int[count];
		int[] y = new int[count];

		for ( int i = 0; i < count; i++ )
		{
			PointF p = polygon[i];
			x[i] = (int) (p.x * 1.f - pX);
			y[i] = (int) (p.y * 1.f - pY);
		}

		int alpha = 0;  // alpha will total PI/2 multiples

		int x1 = x[count - 1];      // start with the last vertex to avoid modulus operations
		int y1 = y[count - 1];
		int q1;             // temp quadrant

		// Quadrants are numbered so that each step to the next one is a quarter turn: 0
		// (x<=0,y<=0), 1 (x>0,y<=0), 2 (x>0,y>0), 3 (x<=0,y>0).
		if (y1 <= 0)
		{
			if (x1 <= 0)
				q1 = 0;
			else
				q1 = 1;
		}
		else
		{
			if (x1 <= 0)
				q1 = 3;
			else
				q1 = 2;
		}

		for ( int i = 0; i < count; i++ )
		{

			int q2;
			int x2 = x[i];
			int y2 = y[i];

			if ( y2 <= 0 )
			{
				if ( x2 <= 0 )
					q2 = 0;
				else
					q2 = 1;
			}

			else
			{
				if ( x2 <= 0 )
					q2 = 3;
				else
					q2 = 2;
			}

			// now compute q2-q1
			switch ( (q2 - q1) & 3 )
			{  // beware modulus with negatives
				case 1:
					alpha++;
					break;
				case 3:
					alpha -= 1;
					break;
				// The edge jumps to the diagonal quadrant; the sign test decides which side of the
				// origin it passes, counting a half turn either way.
				case 2:
				{

					// A zero cross product puts the origin on the edge's line.
					if ( (y2 * (x2 - x1)) == ((y2 - y1) * x2) ) // area = 0 = on border
						return 0;

					int qs;

					if ( (q1 == 2) || (q1 == 0) )
					{ // = -1, so swap tests
						if ( (y2 * (x1 - x2) + x2 * (y2 - y1) < 0) == ((x1 - x2 + y1 - y2) < 0) )
							qs = 3;
						else
							qs = 1;
					}
					else if ( (y2 * (x1 - x2) + x2 * (y2 - y1) < 0) == ((x1 - x2 + y2 - y1) < 0) )
						qs = 2;
					else
						qs = 0;

					switch ( (qs - q1) & 3 )
					{
						case 1: // masking instead of modulus, which fails with negatives
							alpha += 2;
							break;

						case 3:
							alpha -= 2;
							break;
					}

					break;
				}
			}

			x1 = x2;
			y1 = y2;    // new point becomes old point
			q1 = q2;
		}

		// alpha counts quarter turns, so one full winding is +4 or -4. Other multiples of 4 are
		// returned as is, for example 8 for two windings.
		switch ( alpha )
		{
			case 0:
				return -1;      // outside
			case 4:     // fall through
			case -4:
				return 1;       // inside
			default:
				if ((alpha & 3) != 0) // should never happen
					throw new IllegalArgumentException();
				else
					return alpha;
		}
	}
}
