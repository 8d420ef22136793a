package com.calterix.android.maps;

/**
 * The colours of one 3D area: its outline, its walls and its top.
 */
class Map3DColor {
	public final int stroke;
	public final int side;
	public final int top;

	public Map3DColor(int stroke, int side, int top) {
		this.stroke = stroke;
		this.side = side;
		this.top = top;
	}
}
