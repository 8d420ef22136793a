package com.calterix.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.util.ArrayList;

/** 
 * This class implements the level wheel (the wheel at the right side which can be used to change the current floor. 
 * It handles all animations and drawings.
 * 
 */
class LevelWheelOverlay extends Overlay {
	
	@Override
	public String getLayerName() { return "LevelWheelOverlay"; }

	private LevelWheelFadeOutAnimation levelWheelFadeOutAnimation; // Animation that grays out the level wheel
	private MapView mapView; // Reference to the MapView
	private boolean isScrolling = false; // Weather the level wheel is scrolled
	private int offsetDegrees = 0; // The current offset of the wheel in degrees
	private float scrollingStartY = 0; // Start point of the scrolling

	/** Rectangle of availability of the level wheel, e.g. the part of the level marker */ 
	private RectF rectLevelMarker;
	
	/** The index of the level marker which is near to the current selected level (not necessarily centered) */
	private int lastFocusedLevelIndex;
	
	/** Whether the level wheel is activated(white) or inactivated(grey) */
	private static boolean active = false;
	
	/**
	 * This holds the destination offset for the next check-in animation and is updated on every
	 * active draw.
	 */
	private float currentCheckInAngle = 360;

	/** Border color of the level marker */
	private final int colorMarkerBorder;
	
	/** Animation which rotates the level wheel after the user releases the level marker area */
	private LevelWheelSelectAnimation levelWheelSelectAnimation;
	
	/** Creates the overlay for the given map view */
	public LevelWheelOverlay(MapView mapView) 
	{
		this.mapView = mapView;
		colorMarkerBorder = Color.argb(255, 116, 116, 116);
	}

	/**
	 * Draws a level marker
	 */
	protected void drawMarker(Canvas c, float posX, float posY, int level, int offset) 
	{
		// create rect (width + height)
		float width = MapResolutionTools.transformDPToPixel(30);
		
		// The box is 60 dp square around the point and is shifted only horizontally by offset.
		RectF rect = new RectF(posX - width + offset,
					    	   posY - width,
					    	   posX + width + offset,
					    	   posY + width);
		
		// paint for the inner rect shape (not drawn)
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(Color.argb(50, 116, 116, 166));
	    paint.setStyle(Paint.Style.FILL);
		
	    // create paint for border
	    paint = new Paint();
	    paint.setAntiAlias(true);
	    
	    // set color
	    if (isMyLocation(level)) {
        	paint.setColor(Color.argb(255, 53, 115, 196));
	    } else {
        	paint.setColor(colorMarkerBorder);
	    }
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(2));
	    
	    // draw rect line 
	    c.drawRoundRect(rect, MapResolutionTools.transformDPToPixel(3), MapResolutionTools.transformDPToPixel(3), paint);
	    
	    // create path for arrow
	    float arrowLength = MapResolutionTools.transformDPToPixel(8);
	    
	    Path path = new Path();
	    // This is a right-pointing triangle on the box's left edge, 8 dp deep and 16 dp tall.
	    path.moveTo(posX - width + offset, posY - arrowLength);
	    path.lineTo(posX - width + arrowLength + offset, posY);
	    path.lineTo(posX - width + offset, posY + arrowLength);
	    path.close();
	    
		// draw inner arrow
	    paint.setStyle(Paint.Style.FILL);
		c.drawPath(path, paint);
		
		// The last drawn marker bounds are kept for hit testing touches. They include the
		// horizontal offset, so they follow the fade.
		rectLevelMarker = rect;
	}
	
	/**
	 * Checks whether the given level is the level of the users current position
	 * @param level
	 * @return True, if the level matches, false otherwise
	 */
	protected boolean isMyLocation(int level) {
		MyLocation myLocation = mapView.getMyLocation(); 
		if (myLocation == null) {
			return false;
		} else {
			return myLocation.getLevel() == level;
		}
	}
	
	/**
	 * Draws a level item at the wheel
	 */
	protected void drawLevelItem(Canvas c, float posX, float posY, float colorFactor, String levelName, int level, int offset) 
	{
		boolean isMyLocation = isMyLocation(level);
	    
		float width = MapResolutionTools.transformDPToPixel(30);
		RectF rect = new RectF(posX - width + offset,
					    	   posY - width,
					    	   posX + width + offset,
					    	   posY + width);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// draw inner rect shape
		paint.setColor(Color.argb(200, 255, 255, 255));
	    paint.setStyle(Paint.Style.FILL);
	    c.drawRoundRect(rect, MapResolutionTools.transformDPToPixel(3), MapResolutionTools.transformDPToPixel(3), paint);
	    
	    if (isMyLocation) {
	    	paint.setColor(Color.argb(76, 53, 115, 196));
		    c.drawRoundRect(rect, MapResolutionTools.transformDPToPixel(3), MapResolutionTools.transformDPToPixel(3), paint);
	    };
	    
	    // create paint for border
	    paint = new Paint();
	    paint.setAntiAlias(true);
	    
	    // set color
	    if (isMyLocation) {
        	paint.setColor(Color.argb(255, 53, 115, 196));
	    } else {
	    	paint.setColor(Color.argb(255, 116, 116, 116));
	    }
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(MapResolutionTools.transformDPToPixel(1));
	    
	    // draw rect line 
	    c.drawRoundRect(rect, MapResolutionTools.transformDPToPixel(3), MapResolutionTools.transformDPToPixel(3), paint);

	    // draw text
	    if (isMyLocation) {
        	paint.setColor(Color.argb(255, 53, 115, 196));
        	
	    } else {
	    	paint.setColor(Color.argb(255, 116, 116, 116));
	    }
	    paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(MapResolutionTools.transformDPToPixel(29));
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    	paint.setTextAlign(Paint.Align.CENTER);
		c.drawText(levelName, posX + offset, posY + MapResolutionTools.transformDPToPixel(10), paint);
	}
	
	/**
	 * Draws a level marker at an angle and distance from a given center point
	 * 
	 * @param 	pos
	 * 			The center screen position, where the distance specifies the radius of the wheel 
	 * @param 	angleInDegrees 
	 * 			The angle to be iterated. 0 degrees points to the right, 180 to the left, -90 to the top, 90 to the bottom
	 * @param	radius
	 * 			The distance from the center
	 */
	protected void drawMarker(Canvas c, PointF pos, float angleInDegrees, float radius, int level, int offset) {
		// At 180 degrees cos is -1 and sin is 0, so the point lies radius pixels left of pos.
		double angleInRadians = angleInDegrees * Math.PI / 180;
		float posX = (float) (Math.cos(angleInRadians) * radius) + pos.x;
		float posY = (float) (Math.sin(angleInRadians) * radius) + pos.y;
		drawMarker(c, posX, posY, level, offset);
	}
	
	/**
	 * Draws a level item at an angle and distance from a given center point
	 * 
	 * @param 	pos
	 * 			The center screen position, where the distance specifies the radius of the wheel 
	 * @param 	angleInDegrees 
	 * 			The angle to be iterated. 0 degrees points to the right, 180 to the left, -90 to the top, 90 to the bottom
	 * @param	radius
	 * 			The distance from the center
	 */
	protected void drawLevelItem(Canvas c, PointF pos, float angleInDegrees, float radius, String levelName, int level, int offset) {
		double angleInRadians = angleInDegrees * Math.PI / 180;
		float posX = (float) (Math.cos(angleInRadians) * radius) + pos.x;
		float posY = (float) (Math.sin(angleInRadians) * radius) + pos.y;
		// For example, 200 degrees gives |20| / 50 = 0.4, and anything 50 degrees or more from 180
		// is clamped to 1.
		float colorFactor = Math.abs((angleInDegrees - 180) / 50);
		if (colorFactor > 1) {
			colorFactor = 1;
		}
		drawLevelItem(c, posX, posY, colorFactor, levelName, level, offset);		
	}	
	
	/** Gray out the level wheel in an animation */
	protected void fadeOut(final MapView mapView) 
	{
		if (active) {
			levelWheelFadeOutAnimation = new LevelWheelFadeOutAnimation(mapView);
			levelWheelFadeOutAnimation.start(300);
			levelWheelFadeOutAnimation.getEventAnimationDone().register(
				new IMapEventHandler() { 
					
					@Override
					public void notify(Object sender, Object tag) {
						// The wheel stays drawn as active until the fade finishes, so the
						// slide-out stays visible.
						active = false;
						mapView.redraw();
						levelWheelFadeOutAnimation = null;
					}
				});
			mapView.redraw();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, final MapView pMapView) {
		if (mapView.displayButtonLevelWheel == false)
			return false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			if (active == false) {
				if (rectLevelMarker != null) {
					if (rectLevelMarker.contains(event.getX(), event.getY())) {
						active = true;
					}
				}
			}
			
			// A press anywhere at or right of the marker's left edge starts scrolling while the
			// wheel is active, not only a press inside the marker.
			if ((active) && (rectLevelMarker != null) && (event.getX() >= rectLevelMarker.left)) {
				scrollingStartY = event.getY();
				isScrolling = true;
				pMapView.redraw();
				return true;
			}
			
			// Any other press, including one made while active, starts graying out the wheel.
			fadeOut(pMapView);
			
		} else if ((isScrolling) && (event.getAction() == MotionEvent.ACTION_UP)) {
			// apply wheel position
			levelWheelSelectAnimation = new LevelWheelSelectAnimation(pMapView, getCurrentLevelIndex(), offsetDegrees, currentCheckInAngle);
			levelWheelSelectAnimation.start(300);
			levelWheelSelectAnimation.nextStep();
			
			levelWheelSelectAnimation.getEventAnimationDone().register( 
				new IMapEventHandler() { 

					@Override
					public void notify(Object sender, Object tag) {
						// apply new level
						MapBuilding currentBuilding = mapView.getBuilding();
						// An index of -1 means no slot was focused. Each draw resets it, and only
						// an active draw with a building sets it.
						if ((currentBuilding != null) && (lastFocusedLevelIndex >= 0)) {
							MapLevel newLevel = currentBuilding.getLevels().get(lastFocusedLevelIndex);
							mapView.setLevel(newLevel.getLevel());
						}
				
						// reset offset and gray out
						offsetDegrees = 0;
						mapView.trackingMode = MapTrackingMode.None;
						mapView.redraw();
						fadeOut(pMapView);
					}
				}
			);
			

			isScrolling = false;
			pMapView.redraw();
			return true;
		} else if ((isScrolling) && (event.getAction() == MotionEvent.ACTION_CANCEL)) {
			// reset offset and stop scrolling
			offsetDegrees = 0;
			isScrolling = false;
			pMapView.redraw();
			
			return true;
		}
		
		if (isScrolling) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// scrolling
				offsetDegrees = -(int)((event.getY() - scrollingStartY) / 3);
				pMapView.redraw();		
			} 

		}
		
		// Touch events are consumed only while a drag is in progress.
		return isScrolling;
	}
	
	/** Weather the current level on the MapView is contained within a building */
	protected boolean hasActiveBuidling() {
		return mapView.getBuilding() != null;
	}
	
	/** The current zero-based index of the level array inside the building for the current level */
	protected int getCurrentLevelIndex() {
		// The result is -1 when there is no building or when the current level is not among its
		// levels.
		int currentLevel = mapView.getLevel();
		
		MapBuilding building = mapView.getBuilding();
		if (building == null) {
			return -1;
		}

		int ind = 0;
		for (MapLevel level : building.getLevels()) {
			if (level.getLevel() == currentLevel) {
				return ind;
			}
			ind++;
		}
		
		return -1;
	}
	
	/** 
	 * Returns a name of a level at a given index within the current building
	 * With an index -1 the method returns "--"
	 */
	protected String getNameOfIndex(int index) {
		if (index < 0) {
			return "--";
		} else {
			// A non-negative index must be valid for the current building's level list.
			return getActiveLevels().get(index).getName();
		}
	}	
	
	/** 
	 * Returns a level-nr of level at a given index within the current building
	 * With an index -1 the method returns 0
	 */
	protected int getLevelOfIndex(int index) {
		if (index < 0) {
			return 0;
		} else {
			return getActiveLevels().get(index).getLevel();
		}
	}	
	
	/** Returns a zero-based list of levels at the current building */
	protected ArrayList<MapLevel> getActiveLevels() {
		MapBuilding building = mapView.getBuilding();
		if (building == null) return null;
		return building.getLevels();
	}
	

	/** Drawing method to render the inactive level wheel which means a gray rectangle with the current level */
	protected void onDrawInactive(Canvas c, MapView mapView) 
	{
		// get wheel center of navigation
		rectLevelMarker = null;
		// This is cleared every frame, so the inactive wheel never leaves a focused level behind.
		lastFocusedLevelIndex = -1;
		
		int currentLevelIndex = getCurrentLevelIndex();
		
		// check level position to determine if it should be displayed
		if (hasActiveBuidling() == false) { 
			return;
		}
		
		// The wheel center lies off-canvas. At 180 degrees the item center sits at width + 123 -
		// 153 = width - 30 dp, so its 60 dp box ends flush with the right edge.
		float posX = c.getWidth() + MapResolutionTools.transformDPToPixel(123);
		float posY = mapView.getHeight() / 2;
		PointF pos = new PointF(posX, posY);
		drawLevelItem(c, pos, 180, MapResolutionTools.transformDPToPixel(153),
					 getNameOfIndex(currentLevelIndex), getLevelOfIndex(currentLevelIndex), 0);
		
		// draw level markern that mark the level of the level wheel
		drawMarker(c, pos, 180, MapResolutionTools.transformDPToPixel(153), mapView.getLevel(), 0);	
	}
	
	/** Drawing method to render the active level wheel with the neighbouring levels */
	protected void onDrawActive(Canvas c, MapView mapView) 
	{
		// get wheel center of navigation
		rectLevelMarker = null;
		lastFocusedLevelIndex = -1;
		
		int offset = 0;
		if (levelWheelFadeOutAnimation != null) {
			// Items slide right by this many pixels as the fade progresses.
			offset = (int)(levelWheelFadeOutAnimation.getTimePassed() * 20);
		}
		
		int currentLevelIndex = -1;
		// While the check-in animation runs, the level index captured at release is kept, and the
		// rotation comes from the animation instead of the drag.
		if ((levelWheelSelectAnimation != null) && (levelWheelSelectAnimation.isRunning())) {

			currentLevelIndex = levelWheelSelectAnimation.getCurrentLevelIndex();
			offsetDegrees = (int)levelWheelSelectAnimation.getCurrentOffset();
			levelWheelSelectAnimation.nextStep();
		} else {
			currentLevelIndex = getCurrentLevelIndex();
			
			// check level position to determine if it should be displayed
			if (hasActiveBuidling() == false) { 
				return;
			}
		}
		
		// The active center is 13 dp further left: the item center sits at width - 43 dp, so the
		// box spans width - 73 to width - 13 dp.
		float posX = c.getWidth() + MapResolutionTools.transformDPToPixel(110);
		float posY = mapView.getHeight() / 2;
		PointF pos = new PointF(posX, posY);
		
		int deltaDegress = 20;
		
		ArrayList<MapLevel> levels = getActiveLevels();
		int levelCount = levels.size();
		
		// This starts above any reachable distance (at most 3 * 20 + 19 = 79), so the first slot
		// checked always sets a focused level.
		float minAngle = 360;
		// Pairs are drawn from the outermost (ind 3) inward, so the center item at 180 degrees is
		// drawn last and lies on top of its neighbours.
		for (int ind = 3; ind >= 0; ind--) {
			// Each full 20 degrees of offset shifts the center by one level. Integer division
			// truncates toward zero, so any offset from -19 to 19 keeps the current index. An
			// offset of 45 moves two levels forward, and -45 moves two back.
			int levelIndex = (offsetDegrees / deltaDegress) + currentLevelIndex;
			
			// Java's % keeps the sign of the left operand, so stepping below index 0 gives a
			// negative remainder, and adding levelCount below wraps it to the top. With 4 levels,
			// (0 - 3) % 4 = -3, and -3 + 4 gives index 1. The wheel therefore cycles through the
			// levels in both directions.
			int ind1 = (levelIndex - ind) % levelCount;
			int ind2 = (levelIndex + ind) % levelCount;
			
			if (ind1 < 0) {
				ind1 += levelCount;
			}
			if (ind2 < 0) {
				ind2 += levelCount;
			}
			
			// At ind 0 both indices name the same level, so only one item is drawn. It uses the
			// plain fade offset, while the outer items slide four times as far.
			if (ind == 0) {
				// The remainder of offsetDegrees by 20 is the partial rotation between steps. It
				// carries the sign of offsetDegrees, so items stay within 19 degrees of their
				// slots.
				drawLevelItem(c, pos, 180 + (ind * deltaDegress) + (offsetDegrees % deltaDegress), 
					 MapResolutionTools.transformDPToPixel(153), 
					 levels.get(ind1).getName(), levels.get(ind1).getLevel(), offset);
			} else {
				drawLevelItem(c, pos, 180 + (ind * deltaDegress) + (offsetDegrees % deltaDegress), 
										 MapResolutionTools.transformDPToPixel(153), 
										 levels.get(ind1).getName(), levels.get(ind1).getLevel(), offset * 4);
				
				drawLevelItem(c, pos, 180 - (ind * deltaDegress) + (offsetDegrees % deltaDegress), 
									 MapResolutionTools.transformDPToPixel(153), 
									 levels.get(ind2).getName(), levels.get(ind2).getLevel(), offset * 4);
			}
			
			// check for minAngle to determine the level / index which is selected at the moment
			float angle1 = (ind * deltaDegress) + (offsetDegrees % deltaDegress);
			float angle2 = (-ind * deltaDegress) + (offsetDegrees % deltaDegress);
			float absAngle1 = Math.abs(angle1);
			float absAngle2 = Math.abs(angle2);
			if (absAngle1 < minAngle) {
				lastFocusedLevelIndex = ind1;
				minAngle = absAngle1;
				// This is the offset at which the focused slot sits exactly centered, and the
				// check-in animation rotates to it. For offsetDegrees 47 the remainder is 7, the
				// center slot has angle 7, and the check-in angle becomes 40, which is two full 20
				// degree steps.
				currentCheckInAngle = offsetDegrees - angle1;
			}
			if (absAngle2 < minAngle) {
				lastFocusedLevelIndex = ind2;
				minAngle = absAngle2;
				currentCheckInAngle = offsetDegrees - angle2;
			}
		}

		// draw level markern that mark the level of the level wheel
		drawMarker(c, pos, 180, MapResolutionTools.transformDPToPixel(153), mapView.getLevel(), offset);
	}	
	
	
	@Override
	public void onDraw(Canvas c, MapView mapView, boolean shadow) 
	{
		if (mapView.displayButtonLevelWheel == false)
			return;

		if (active)
			onDrawActive(c, mapView);
		else
			onDrawInactive(c, mapView);
		
		if (levelWheelSelectAnimation != null)
			levelWheelSelectAnimation.nextStep();
		
		if (levelWheelFadeOutAnimation != null)
			levelWheelFadeOutAnimation.nextStep();
	}

	@Override
	public void onDrawFinished(Canvas c, MapView mapView, boolean shadow) 
	{ }

	
	public static Boolean isLevelWheelActive()
	{
		return active;
	}
}
