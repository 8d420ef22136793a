/*
 * Loads the map's built-in images once per process on a background thread and hands them out
 * through getters. getInstance keeps a single static instance. Until the loader thread finishes,
 * every getter may return null, so callers should check isLoaded or null before drawing. If the
 * pin image came back one pixel wide after loading, the next getInstance call replaces the
 * instance and starts a fresh load.
 */
package com.calterix.android.maps;

import android.graphics.Bitmap;

/**
 * Singleton Instanz, welche zur Bereitstellung der im GOinside internen
 * vorhandensein Bilder bzw. resourcen gekapselt arbeitet.
 * 
 */
class ResourceBitmaps {
	/**
	 * Shared by all map views; created lazily in getInstance and replaced only by the reload
	 * condition there.
	 */
	private static ResourceBitmaps instance;

	/**
	 * Bitmap, verwendet im Bereich des MapScreens als MyPos-Kreis
	 */
	private Bitmap bitmapPos;

	/**
	 * Bitmap, verwendet für 3d-Button
	 */
	private Bitmap bitmapButton3DNormal;

	private Bitmap bitmapButton2DNormal;

	/**
	 * Bitmap, verwendet für Buttons
	 */
	private Bitmap bitmapButtonPosNormal;

	private Bitmap bitmapButtonPosPressed;

	/**
	 * Bitmap, verwendet für Buttons
	 */
	private Bitmap bitmapButtonPosCompassPressed;

	/**
	 * Bitmap, verwendet für UI-Controls
	 */
	private Bitmap bitmapButton3DPressed;

	private Bitmap bitmapButton2DPressed;

	private Bitmap bitmapArrow;

	private Bitmap bitmapCompass;

	private Bitmap bitmapRouteStairs;

	private Bitmap bitmapRouteFlag;

	private Bitmap bitmapLift;
	private Bitmap bitmapStairs;
	private Bitmap bitmapEscalator;
	private Bitmap bitmapToilet;
	private Bitmap bitmapSecurityCheck;
	private Bitmap bitmapPassControl;
	private Bitmap bitmapCustom;
	private Bitmap bitmapTrack;
	private Bitmap bitmapTaxi;
	private Bitmap bitmapPin;

	private Bitmap bitmapParking;

	private Bitmap bitmapAnnotation;

	/**
	 * Volatile because the loader thread writes it and drawing threads read it. Since it is
	 * written after every bitmap field, a reader that sees true also sees all the images assigned.
	 */
	private volatile boolean loaded = false;

	/**
	 * Only its context is used, and only by the loader thread to resolve the image files.
	 */
	private final MapView mapView;

	public Bitmap getBitmapAnnotation() {
		return bitmapAnnotation;
	}

	public Bitmap getBitmapParking() {
		return bitmapParking;
	}

	public Bitmap getBitmapPin() {
		return bitmapPin;
	}

	public Bitmap getBitmapLift() {
		return bitmapLift;
	}

	public Bitmap getBitmapEscalator() {
		return bitmapEscalator;
	}

	public Bitmap getBitmapPassControl() {
		return bitmapPassControl;
	}

	public Bitmap getBitmapCustom() {
		return bitmapCustom;
	}

	public Bitmap getBitmapTrack() {
		return bitmapTrack;
	}

	public Bitmap getBitmapStairs() {
		return bitmapStairs;
	}

	public Bitmap getBitmapToilet() {
		return bitmapToilet;
	}

	public Bitmap getBitmapSecurityCheck() {
		return bitmapSecurityCheck;
	}

	public Bitmap getBitmapTaxi() {
		return bitmapTaxi;
	}

	/**
	 * Private so instances come only from getInstance. The thread is started from the constructor,
	 * so the object is handed back to the caller before any image is assigned.
	 */
	private ResourceBitmaps(MapView mapView) {
		this.mapView = mapView;

		new Thread() {
			public void run() {
				// ## 1. laden alle resourcen

				MapView mapView = ResourceBitmaps.this.mapView;

				bitmapPin = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_pin.png");

				bitmapPos = BitmapTools.getGOinsideImage(
						mapView.getContext(), "bullet_ball_blue.png");

				bitmapArrow = BitmapTools.getGOinsideImage(
						mapView.getContext(), "map_arrow.png");

				bitmapButton3DNormal = BitmapTools.getGOinsideImage(
						mapView.getContext(), "btn_3d_normal.png");
				bitmapButton3DPressed = BitmapTools.getGOinsideImage(
						mapView.getContext(), "btn_3d_pressed.png");

				bitmapButton2DNormal = BitmapTools.getGOinsideImage(
						mapView.getContext(), "btn_2d_normal.png");
				bitmapButton2DPressed = BitmapTools.getGOinsideImage(
						mapView.getContext(), "btn_2d_pressed.png");

				bitmapButtonPosNormal = BitmapTools.getGOinsideImage(
						mapView.getContext(), "btn_pos_normal.png");
				bitmapButtonPosPressed = BitmapTools.getGOinsideImage(
						mapView.getContext(), "btn_pos_pressed.png");

				bitmapButtonPosCompassPressed = BitmapTools
						.getGOinsideImage(mapView.getContext(),
								"btn_poscompass_pressed.png");

				bitmapCompass = BitmapTools.getGOinsideImage(
						mapView.getContext(), "btn_compass2.png");

				bitmapRouteStairs = BitmapTools.getGOinsideImage(
						mapView.getContext(), "route_stairs.png");

				bitmapRouteFlag = BitmapTools.getGOinsideImage(
						mapView.getContext(), "route_flag.png");

				bitmapLift = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_lift.png");

				bitmapStairs = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_stairs.png");

				bitmapEscalator = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_escalator.png");

				bitmapToilet = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_toilet.png");

				bitmapSecurityCheck = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_security_check.png");

				bitmapPassControl = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_pass_control.png");

				bitmapCustom = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_custom.png");

				bitmapTrack = BitmapTools.getGOinsideImage(
						mapView.getContext(), "icon_track.png");

				bitmapAnnotation = BitmapTools.getGOinsideImage(
						mapView.getContext(), "map_annotation_normal.png");

				bitmapParking = BitmapTools.getGOinsideImage(
						mapView.getContext(), "picto_parking.png");

				// Must stay the last assignment; moving it earlier would let isLoaded report true
				// while some getters still return null.
				loaded = true;
			}
		}.start();
	}

	/**
	 * Later calls return the first instance with its original context, unless its load could not
	 * reach the images (e.g. no network yet): then they load them again.
	 */
	public static ResourceBitmaps getInstance(MapView mapView) {
		// && binds tighter than ||, so this reads instance == null || (loaded && pin width == 1).
		// While a load is still running, loaded is false and bitmapPin, possibly still null, is
		// never dereferenced. After a complete load with a one-pixel pin, a new instance and a new
		// thread replace the old one.
		if (instance == null || instance.loaded && instance.bitmapPin.getWidth() == 1) {
			instance = new ResourceBitmaps(mapView);
		}

		return instance;
	}

	public Bitmap getBitmapRouteStairs() {
		return bitmapRouteStairs;
	}

	public Bitmap getBitmapRouteFlag() {
		return bitmapRouteFlag;
	}

	public Bitmap getBitmapButtonPosNormal() {
		return bitmapButtonPosNormal;
	}

	public Bitmap getBitmapButtonPosPressed() {
		return bitmapButtonPosPressed;
	}

	public Bitmap getBitmapButtonPosCompassPressed() {
		return bitmapButtonPosCompassPressed;
	}

	public Bitmap getBitmapPos() {
		return bitmapPos;
	}

	public Bitmap getBitmapCompass() {
		return bitmapCompass;
	}

	public Bitmap getBitmapArrow() {
		return bitmapArrow;
	}

	/**
	 * Use this before drawing; false means any getter may still return null.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	public Bitmap getBitmapButton3DNormal() {
		return bitmapButton3DNormal;
	}

	public Bitmap getBitmapButton3DPressed() {
		return bitmapButton3DPressed;
	}

	public Bitmap getBitmapButton2DNormal() {
		return bitmapButton2DNormal;
	}

	public Bitmap getBitmapButton2DPressed() {
		return bitmapButton2DPressed;
	}

}
