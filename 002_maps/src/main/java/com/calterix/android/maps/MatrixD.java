package com.calterix.android.maps;

/**
 * A 2D affine matrix in double precision, with the "post" operations of android.graphics.Matrix:
 * each one is applied after the transform built so far. Float is too coarse at the high zoom
 * levels, where one relative unit spans some 10^8 pixels.
 */
class MatrixD {
	// x' = a*x + b*y + c, y' = d*x + e*y + f
	private double a = 1, b = 0, c = 0;
	private double d = 0, e = 1, f = 0;

	private void postConcat(double a2, double b2, double c2, double d2, double e2, double f2) {
		double na = a2 * a + b2 * d, nb = a2 * b + b2 * e, nc = a2 * c + b2 * f + c2;
		double nd = d2 * a + e2 * d, ne = d2 * b + e2 * e, nf = d2 * c + e2 * f + f2;
		a = na; b = nb; c = nc;
		d = nd; e = ne; f = nf;
	}

	public void postTranslate(double dx, double dy) {
		postConcat(1, 0, dx, 0, 1, dy);
	}

	public void postScale(double sx, double sy) {
		postConcat(sx, 0, 0, 0, sy, 0);
	}

	public void postScale(double sx, double sy, double px, double py) {
		postConcat(sx, 0, px - sx * px, 0, sy, py - sy * py);
	}

	/**
	 * Turns about (px, py) the way Canvas.rotate does: clockwise on the screen, whose y axis points down.
	 */
	public void postRotate(double degrees, double px, double py) {
		double cos = Math.cos(Math.toRadians(degrees));
		double sin = Math.sin(Math.toRadians(degrees));
		postConcat(cos, -sin, px - cos * px + sin * py, sin, cos, py - sin * px - cos * py);
	}

	/**
	 * Writes the inverse into out; false (and out unchanged) if there is none.
	 */
	public boolean invert(MatrixD out) {
		double det = a * e - b * d;
		if (det == 0)
			return false;
		double ia = e / det, ib = -b / det, id = -d / det, ie = a / det;
		out.a = ia; out.b = ib; out.c = -(ia * c + ib * f);
		out.d = id; out.e = ie; out.f = -(id * c + ie * f);
		return true;
	}

	public PointD transformPoint(double x, double y) {
		return new PointD(a * x + b * y + c, d * x + e * y + f);
	}

	/**
	 * Transforms interleaved x,y pairs into a new array; the input stays as it is.
	 */
	public double[] transformPointsXY(double[] xy) {
		double[] result = new double[xy.length];
		for (int ind = 0; ind + 1 < xy.length; ind += 2) {
			result[ind] = a * xy[ind] + b * xy[ind + 1] + c;
			result[ind + 1] = d * xy[ind] + e * xy[ind + 1] + f;
		}
		return result;
	}

	/**
	 * The values, so that equal matrices give equal strings (RelProjection hashes it).
	 */
	@Override
	public String toString() {
		return "MatrixD{[" + a + ", " + b + ", " + c + "][" + d + ", " + e + ", " + f + "]}";
	}
}
