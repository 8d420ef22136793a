package com.calterix.android.maps;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Verwaltet die PixelMatrix zu welcher von relativen Koordinaten des
 * Projektionssystems, hin zu Pixel Koordinatre verwaltet und verwendung findet.
 *
 */
public class RelProjection {

	/**
	 * Zentrum des Projection Bereiches als relative Koordinaten
	 */
	private final RelPoint centre;

	/**
	 * Both sizes must be non-zero. With a zero size the scale factor below becomes 0/0, which is
	 * NaN.
	 */
	private final double mapWidthInPixels, mapHeightInPixels;

	/**
	 * Bezogen auf Map Level 1, Wert des "zoom-levels" in der ActionBar gesehen
	 * (als float).
	 */
	private final double scale;

	/*
	 * Drehung, in Grad
	 */
	private final double rotationInDegrees;

	/**
	 * Erstellt ein Projektionsobjekt mit entsprechenden Daten und erzeugt
	 * eine entsprechende Matrix mit welche nun verwendung findet, und Absicht
	 * ist.
	 *
	 * @param centre
	 * @param scale
	 * @param mapWidthInPixels
	 * @param mapHeightInPixels
	 * @param rotationInDegrees
	 */
	public RelProjection(RelPoint centre, double scale,
			double mapWidthInPixels, double mapHeightInPixels,
			double rotationInDegrees) {
		super();
		this.centre = centre;
		this.scale = scale;
		this.mapWidthInPixels = mapWidthInPixels;
		this.mapHeightInPixels = mapHeightInPixels;
		this.rotationInDegrees = rotationInDegrees;

		// Built once from the final fields. After this, only postScale and postTranslate change
		// it.
		this.matrix = createMatrix();
	}

	/**
	 * Ermittelt ein Identifizierbaren Hash
	 *
	 * @return
	 */
	public int getProjectionHash() {
		// Includes both matrices as well as the plain fields. Any exception while hashing yields
		// 0.
		try {

			return HashTools.GetHash(new Object[] { matrixPerspective, matrix,
					mapWidthInPixels, mapHeightInPixels, centre, scale,
					rotationInDegrees });

		} catch (Exception err) {
			return 0;
		}

	}

	/**
	 * Matrix welche definiert wie von Relativen Koordinaten nach Screen
	 * Koordinaten transformiert werden sollen.
	 */
	private final MatrixD matrix;

	private Matrix matrixPerspectiveInverse;

	private Matrix matrixPerspective;

	/**
	 * Erstellt die Matrix welche durch dieses Projekt verwendung findet, und
	 * erstellt diese auch mit entsprechenden Gedankengängen/Theorien und
	 * "Trial'n'Error - Taktiken"
	 *
	 * @return
	 */
	private MatrixD createMatrix() {
		MatrixD m = new MatrixD();

		// ## 1. move relative point into map center (map center must be at 0/0)
		m.postTranslate(-centre.x, -centre.y);

		// ## 2. calculate current zoom factor
		double relWidth = mapWidthInPixels / 256.0
				* this.scale;
		double relHeight = mapHeightInPixels / 256.0
				* this.scale;

		// ## 3. scale relative coordinates to map size
		double scaleX = mapWidthInPixels / relWidth;
		// Width and height cancel out: the factor is 256 / scale on both axes. Example: scale 4
		// gives 64 pixels per relative unit. A scale of 0 gives an infinite factor.
		double scaleY = mapHeightInPixels / relHeight;
		// The order is required. The centre is moved to 0/0 first so scaling happens around it,
		// then it is shifted to the pixel centre.
		m.postScale(scaleX, scaleY);

		// ## 4. move relative point (map center) into pixel map center
		m.postTranslate(mapWidthInPixels / 2, mapHeightInPixels / 2);

		// ## 5. set map rotation
		if (this.rotationInDegrees != 0) {
			// Rotation comes last and turns around the pixel centre, so the map centre stays fixed
			// on screen.
			m.postRotate(this.rotationInDegrees,
					mapWidthInPixels / 2,
					mapHeightInPixels / 2);
		}

		return m;
	}

	private MatrixD getMatrix() {
		return this.matrix;
	}

	public void postScale(double sx, double sy, double px, double py) {
		matrix.postScale(sx, sy, px, py);
	}

	public void postTranslate(double dx, double dy) {
		matrix.postTranslate(dx, dy);
	}

	/**
	 * Konvertiert von einem ABSOLUTEN, bezogen auf den ".root Screen", Punkt
	 * auf einen Relativen Punkt.
	 */
	public RelPoint screenToRelPoint(float scrX, float scrY) {
		/*
		 * !!! note that we need to reconvert perspective view
		 * point to "world" screen point AND TO world relative point
		 */
		PointF posNonePerspective = fromPerspectiveScreenPoint(new PointF(scrX,
				scrY));
		MatrixD m = new MatrixD();
		// The inverse of the non-perspective matrix is built on every call. The point has already
		// been unprojected from perspective above.
		this.getMatrix().invert(m);

		PointD pos = m
				.transformPoint(posNonePerspective.x, posNonePerspective.y);

		return new RelPoint(pos.x, pos.y);
	}

	/**
	 * Konvertiert von einem VISUELLEN Punkt auf einen absoluten (".root
	 * screen") Punkt
	 */
	protected PointF fromPerspectiveScreenPoint(PointF pt) {
		// With no perspective matrix set, the point passes through unchanged.
		if (matrixPerspectiveInverse == null) {
			return pt;
		}
		float[] values = new float[] { pt.x, pt.y };

		this.matrixPerspectiveInverse.mapPoints(values);

		return new PointF(values[0], values[1]);
	}

	/**
	 * Requires setMatrixPerspective to have been called first.
	 */
	protected PointF toPerspectiveScreenPoint(PointF pt) {
		float[] values = new float[] { pt.x, pt.y };

		this.getMatrixPerspective().mapPoints(values);

		return new PointF(values[0], values[1]);
	}

	private float[] toFloatPoints(double[] source) {
		int count = source.length;
		float[] values = new float[count];

		for (int ind = 0; ind < count; ind++) {
			values[ind] = (float) source[ind];
		}
		return values;
	}

	/**
	 * The source holds interleaved x,y pairs. They are narrowed to float and mapped in place.
	 */
	protected float[] toPerspectiveScreenPoints(double[] source) {
		float[] values = toFloatPoints(source);

		this.getMatrixPerspective().mapPoints(values);

		return values;
	}

	/**
	 * Liefert die Probjektion
	 */
	public PointF relPointToScreen(double relX, double relY) {
		PointD resultD = getMatrix().transformPoint(relX, relY);
		PointF result = new PointF((float) resultD.x, (float) resultD.y);
		return this.toPerspectiveScreenPoint(result);
	}

	/**
	 * Liefert die Probjektion
	 */
	public PointF relPointToScreen(RelPoint relPoint) {
		return this.relPointToScreen(relPoint.x, relPoint.y);
	}

	/**
	 * Liefert die Probjektion
	 */
	public float[] relPointsToScreenPoints(double[] pts) {
		// pts holds interleaved x,y pairs, e.g. {x0, y0, x1, y1}.
		pts = getMatrix().transformPointsXY(pts);
		return this.toPerspectiveScreenPoints(pts);
	}

	/**
	 * Liefert die Projektion
	 */
	public PointF relPointToScreenWithoutPerspective(RelPoint relPoint) {
		return this.relPointToScreenWithoutPerspective(relPoint.x, relPoint.y);
	}

	/**
	 * Liefert die Projektion
	 */
	public PointF relPointToScreenWithoutPerspective(double relX, double relY) {
		// Skips the perspective step and returns the flat ".root screen" point.
		PointD resultD = getMatrix().transformPoint(relX, relY);
		return new PointF((float) resultD.x, (float) resultD.y);
	}

	/**
	 * Liefert matrix welche perspektive reprträsentiert von aktl. neigung etc.,
	 * (nichts mit mapsize, rotation etc. wie "matrix" gemein habend).
	 *
	 * @return
	 */
	public Matrix getMatrixPerspective() {
		return matrixPerspective;
	}

	/**
	 * Setzt perspective Matrix, welche von aktuellem Kamera etc. status
	 * abhängig ist.
	 *
	 * @param matrixPerspective
	 */
	public void setMatrixPerspective(Matrix matrixPerspective) {
		this.matrixPerspective = matrixPerspective;
		this.matrixPerspectiveInverse = new Matrix();
		// If the perspective matrix cannot be inverted, the inverse stays the identity, because a
		// new Matrix starts as identity.
		matrixPerspective.invert(matrixPerspectiveInverse);
	}
}
