package com.calterix.android.maps;

/**
 * Rectangle (view-rect auf der map darstellend) in relativen Koordinaten
 */
class RelRect {
	/**
	 * y grows downward, so top must be less than or equal to bottom, and left less than or equal
	 * to right, for contains to work.
	 */
	public double left;

	public double top;
	public double right;
	public double bottom;

	/**
	 * All edges are inclusive, so a point on the border counts as inside.
	 */
	public boolean contains(double x, double y) {
		if (x < this.left) {
			return false;
		}
		if (x > this.right) {
			return false;
		}

		if (y < this.top) {
			return false;
		}

		if (y > this.bottom) {
			return false;
		}

		return true;
	}

	/**
	 * For axis-aligned rects, checking the top-left and bottom-right corners is enough.
	 */
	public boolean contains(RelRect relRect) {
		if (!this.contains(relRect.left, relRect.top)) {
			return false;
		}
		if (!this.contains(relRect.right, relRect.bottom)) {
			return false;
		}

		return true;
	}

	/**
	 * Liefert wahr zurück wenn eines der angegebenen Rect's, inderhalb der
	 * eigenen Begrenzung liegt, oder berheirt.
	 *
	 * @param relRect
	 * @return
	 */
	public boolean interescts(RelRect relRect) {
		// Because contains is inclusive, rects that only touch at an edge count as intersecting.
		if (this.contains(relRect)) {
			return true;
		}
		if (relRect.contains(this)) {
			return true;
		}
		if (this.contains(relRect.left, relRect.top)) {
			return true;
		}
		if (this.contains(relRect.left, relRect.bottom)) {
			return true;
		}
		if (this.contains(relRect.right, relRect.top)) {
			return true;
		}
		if (this.contains(relRect.right, relRect.bottom)) {
			return true;
		}

		if (relRect.contains(this.left, this.top)) {
			return true;
		}
		if (relRect.contains(this.left, this.bottom)) {
			return true;
		}
		if (relRect.contains(this.right, this.top)) {
			return true;
		}
		if (relRect.contains(this.right, this.bottom)) {
			return true;
		}

		// Crossing rects, one spanning the other's width and the other its height, have no
		// corner inside each other.
		if (relRect.left <= this.left && this.right <= relRect.right && this.top <= relRect.top && relRect.bottom <= this.bottom) {
			return true;
		}
		if (this.left <= relRect.left && relRect.right <= this.right && relRect.top <= this.top && this.bottom <= relRect.bottom) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Format example: RelRect{[(1.0|2.0)->(3.0|4.0)]}.
		StringBuilder builder = new StringBuilder();
		builder.append("RelRect{");
		builder.append("[(");
		builder.append(this.left);
		builder.append('|');
		builder.append(this.top);
		builder.append(")->(");
		builder.append(this.right);
		builder.append('|');
		builder.append(this.bottom);
		builder.append(")]");
		builder.append("}");
		return builder.toString();
	}
}
