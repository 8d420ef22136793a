package com.calterix.android.maps;

import android.view.MotionEvent;

/**
 * Stands in for the third-party multi-touch controller (an outside library that no registry here
 * serves) that MapView uses for its two-finger gestures. Written from MapView's calls only.
 *
 * It follows the first two fingers: when the second one goes down it selects the canvas's object and
 * reads its position and scale; on every move it reports that position moved by the fingers'
 * midpoint, the scale times the ratio of the fingers' distance and the angle plus the turn of the
 * line between the fingers (radians, clockwise on the screen positive, as Canvas.rotate). When one
 * of the two fingers goes up, it selects null. One-finger events are left to the caller
 * (MapView passes handleSingleTouchEvents = false, the only mode supported).
 */
public class MultiTouchController<T> {

	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	/** Position, scale and angle (radians) of an object; separate x/y scales are not kept. */
	public static class PositionAndScale {
		private float xOff, yOff, scale = 1, angle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			if (updateScale)
				this.scale = scale;
			if (updateAngle)
				this.angle = angle;
		}

		public float getScale() {
			return scale;
		}

		public float getAngle() {
			return angle;
		}
	}

	/** The midpoint of the two fingers, in view pixels. */
	public static class PointInfo {
		private float x, y;

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	private final MultiTouchObjectCanvas<T> canvas;
	private final PointInfo pointInfo = new PointInfo();
	private final PositionAndScale start = new PositionAndScale();
	private final PositionAndScale current = new PositionAndScale();
	private T selected;
	private int pointerId1, pointerId2;
	private float startX, startY, startDistance;
	private float fingerDistance, fingerAngle, turned;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas, boolean handleSingleTouchEvents) {
		this.canvas = canvas;
	}

	/** Reads the two fingers: their midpoint, distance and the direction of the line between them. */
	private void readFingers(MotionEvent event, int index1, int index2) {
		float dx = event.getX(index2) - event.getX(index1);
		float dy = event.getY(index2) - event.getY(index1);
		pointInfo.x = (event.getX(index1) + event.getX(index2)) / 2;
		pointInfo.y = (event.getY(index1) + event.getY(index2)) / 2;
		fingerDistance = (float) Math.hypot(dx, dy);
		float angle = (float) Math.atan2(dy, dx);
		// summed in small steps, so a turn past half a circle doesn't jump by 2 pi
		float step = angle - fingerAngle;
		turned += (float) Math.atan2(Math.sin(step), Math.cos(step));
		fingerAngle = angle;
	}

	/** @return true if the event belongs to a two-finger gesture */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean ending = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

		if (selected == null) {
			if (ending || action == MotionEvent.ACTION_POINTER_UP || event.getPointerCount() < 2)
				return false;
			pointerId1 = event.getPointerId(0);
			pointerId2 = event.getPointerId(1);
			readFingers(event, 0, 1);
			selected = canvas.getDraggableObjectAtPoint(pointInfo);
			if (selected == null)
				return false;
			canvas.selectObject(selected, pointInfo);
			canvas.getPositionAndScale(selected, start);
			startX = pointInfo.x;
			startY = pointInfo.y;
			startDistance = fingerDistance;
			turned = 0;
			return true;
		}

		int index1 = event.findPointerIndex(pointerId1);
		int index2 = event.findPointerIndex(pointerId2);
		boolean fingerUp = action == MotionEvent.ACTION_POINTER_UP
				&& (event.getActionIndex() == index1 || event.getActionIndex() == index2);
		if (ending || fingerUp || index1 < 0 || index2 < 0) {
			selected = null;
			canvas.selectObject(null, pointInfo);
			return true;
		}

		if (action == MotionEvent.ACTION_MOVE) {
			readFingers(event, index1, index2);
			current.set(start.xOff + pointInfo.x - startX, start.yOff + pointInfo.y - startY,
					true, start.scale * fingerDistance / startDistance, false, 1, 1, true, start.angle + turned);
			canvas.setPositionAndScale(selected, current, pointInfo);
		}
		return true;
	}
}
