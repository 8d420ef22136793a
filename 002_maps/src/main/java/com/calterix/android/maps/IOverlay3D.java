package com.calterix.android.maps;

import android.graphics.Canvas;

/**
 * The Interface IOverlay3D is used to implement an overlay that can be drawn by the map view 
 * which is tilted to pseudo 3D. <br>
 * <br>
 * The interface includes three different phases of drawing: <br>
 * 1.) onDrawGround: Draws an overlay which is part of the ground of the map. <br> 
 * 2.) onDrawWalls: Draws an overlay which represents walls of buildings. <br>
 * 3.) onDrawTop: Draws an overly which is part of the top of buildings. <br>
 * <br>
 * To get a well looking result, all drawing methods should respect the parameter visible and draw normal if 
 * visible is set to true or a shadow version of your overly if visible is set to false. <br>
 * <br>
 * Additionally it is necessary to implement the method isTopMost, which can be used to retrieve whether the element that 
 * is represented by the overlay is a part of the top of a building. This kind of overlays will be finally drawn, such that 
 * they are directly above the building and not above all other overlays. <br>
 *
 */
public interface IOverlay3D
{
	/**
	 * Draws the ground of the overly, without consideration of walls or top. <br>
	 * Use if visible is true normal drawing operations. If visible is false draw the shadow of 
	 * the overly with a gray color.
	 * 
	 * @param canvas	Canvas where to draw the part of the ground of the overly.
	 * @param mapView	The map view which draws this overly.
	 * @param visible	Determinates whether the overly should be drawn visible (true) or as shadow (false). 
	 */
	public void	onDrawGround( Canvas canvas, MapView mapView, boolean visible );

	
	/**
	 * Draws the walls of the overly, without consideration of ground or top. <br>
	 * Use if visible is true normal drawing operations. If visible is false draw the shadow of 
	 * the overly with a gray color.
	 * 
	 * @param canvas	Canvas where to draw the part of the walls of the overly.
	 * @param mapView	The map view which draws this overly.
	 * @param visible	Determinates whether the overly should be drawn visible (true) or as shadow (false). 
	 */
	public void	onDrawWalls( Canvas canvas, MapView mapView, boolean visible );


	/**
	 * Draws the top of the overly, without consideration of ground or walls. <br>
	 * Use if visible is true normal drawing operations. If visible is false draw the shadow of 
	 * the overly with a gray color.
	 * 
	 * @param canvas	Canvas where to draw the part of the top of the overly.
	 * @param mapView	The map view which draws this overly.
	 * @param visible	Determinates whether the overly should be drawn visible (true) or as shadow (false). 
	 */
	public void	onDrawTop( Canvas canvas, MapView mapView, boolean visible );

	
	/**
	 * Sets the current multiplicator to transform between real world elevation and elevation on the screen depending on the zoom level. <br>
	 * @param scale	Multiplicator to transform real world elevation to elevation on the screen. 
	 */
	public void	setScale3D( float scale );
	

	/**
	 * @return Returns true whether the object represents top elements of buildings like a half roof. Otherwise false.
	 */
	public boolean	isTopMost();
	
}
