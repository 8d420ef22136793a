package com.calterix.android.maps;

/**
 * Hilfsklasse um eine Relative Koordinate (#see MapTileSystem) darzustellen.
 * Diese wird typischerweise im Overlay verwendet und hat auch keinen
 * Erfahrungshorizont, innerhalb der Karte.
 * 
 */
public class RelPoint {
	/**
	 * X-World Koordinate ( 0-2^23 )
	 */
	public final double x;

	/**
	 * Y-World Koordinate ( 0-2^23 )
	 */
	public final double y;

	/**
	 * 
	 * @param x
	 *            X-World Koordinate ( 0-2^23 )
	 * @param y
	 *            Y-World Koordinate ( 0-2^23 )
	 */
	public RelPoint(double x, double y) {
		// No range check is made, so values outside 0..2^23 are kept as given.
		this.x = x;
		this.y = y;
	}

	/**
	 * Format example: RelPoint{[1.5|2.0]}.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RelPoint{");
		builder.append('[');
		builder.append(x);
		builder.append('|');
		builder.append(y);
		builder.append(']');
		builder.append("}");
		return builder.toString();
	}
}
