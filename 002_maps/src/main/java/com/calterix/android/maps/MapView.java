/*
 * Renders a pannable, zoomable, rotatable and tiltable map on a SurfaceView and turns touch input
 * into changes of its view state. The committed state is centre, scale, rotationInDegrees and
 * perspectiveValue. An ongoing gesture is kept apart in scalePoint, scrollDX/scrollDY,
 * mouseCurrentRotationAngle and mouseCurrentPerspectiveValue. getRelProjection folds both into one
 * projection, and the end of a gesture (ACTION_UP or applyScale) writes the gesture back into the
 * committed fields. redraw only flags the loop thread created in surfaceCreated. onMyDraw renders
 * one frame: background grid, image tiles, then overlays in 2D or layered 3D order. After that it
 * steps the queued animations and requests further frames while any are still running. User
 * animations are rate-limited by canDoUserAnimation.
 */
package com.calterix.android.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

//==============================================================================
public class MapView extends SurfaceView
	implements MultiTouchController.MultiTouchObjectCanvas<Object>
{
	protected String serverTileExtURL = "";
	
	public String getSeverTileExtURL() {
		return serverTileExtURL;
	}


	public void setSeverTileExtURL(String serverTileExtURL) {
		this.serverTileExtURL = serverTileExtURL;
	}



	protected SurfaceHolder holder;

	protected MapViewLoopThread mapViewLoopThread;

	
	/**
	 * Returns this view for every touch point, so MultiTouchController always treats the whole map
	 * as the object being dragged or pinched, and selectObject sees a non-null object at gesture
	 * start.
	 */
	public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
		return this;
	}
	
	
	protected GestureDetector gestureDetector;

	protected ZoomAnimationListener zoomAnimationListener;
	protected ScaleAnimation zoomInAnimation;
	protected ScaleAnimation zoomOutAnimation;
	protected MultiTouchController<Object> multiTouchController;
	
	/**
	 * Set by onScroll and cleared on the ACTION_UP that commits the scroll; while set,
	 * getRelProjection shifts the projection by scrollDX/scrollDY.
	 */
	protected boolean scrolled = false;
	/**
	 * Non-null while a pinch gesture is running; holds the pivot and scale factor that
	 * getRelProjection and getZoomLevelD apply on top of the committed scale, and becomes null
	 * again in applyScale.
	 */
	protected ScalePoint scalePoint = null;
	
	/**Current scale, 0.5<sup>zoom level</sup>. The higher this value, the less
	 * detail is shown.<br />Example: 0.5<sup>4</sup> corresponds to zoom level 4
	 */
	protected double scale = Math.pow(0.5, 4);

	/**
	 * Largest allowed scale, i.e. the lowest zoom level; with 0.5^2 the map cannot be zoomed out
	 * beyond level 2, enforced by toValidScale.
	 */
	protected double maxScale = Math.pow(0.5, 2);
	
	/**Smallest allowed scale, i.e. the highest zoom level.<br />
	 * Example: 0.5<sup>20</sup> corresponds to zoom level 20
	 * @see #setMinZoomLevel(int)
	 */
	protected double minScale = Math.pow(0.5, 20);
	
	
	/**
	 * Map centre in relative map coordinates; with the default bounds the valid area runs from
	 * (0,0) to (1,1), so (0.5, 0.5) starts in the middle.
	 */
	protected RelPoint centre = new RelPoint(.5, .5);

	
	/**
	 * Any value other than None makes setTrackingMode try to animate to the current location;
	 * manual zooming, pinching and scrolling reset it to None.
	 */
	protected MapTrackingMode trackingMode = MapTrackingMode.None;


	//left uppper corner, the map "begins" here
	protected RelPoint minUpperLeft = new RelPoint(0, 0);

	//right lower corner, the map "ends" here
	protected RelPoint maxLowerRight = new RelPoint(1, 1);
	
	/**
	 * Committed rotation only; getRelProjection adds mouseCurrentRotationAngle while a two-finger
	 * gesture is rotating.
	 */
	protected double rotationInDegrees = 0.;
	
	public double getRotationInDegrees() {
		return rotationInDegrees;
	}
	
	protected void setRotationInDegrees(double rotationInDegrees) {
		this.rotationInDegrees = rotationInDegrees;
	}
	
	/**If the assigned destination position is not allowed (see {@link #isValidPos(RelPoint)}),
	 * this method clamps the position to the valid area
	 * (and keeps the parameter, if it already was valid)
	 * @param relPoint specified position, which may be out of the borders 
	 * @return valid relative position
	 */
	protected RelPoint toValidPos(RelPoint relPoint){
		
		// Each axis is clamped on its own, e.g. (1.2, -0.1) with the default bounds becomes (1,
		// 0); a new RelPoint is returned even when the input was already inside.
		double newX = relPoint.x;
		double newY = relPoint.y;

		if (newX < minUpperLeft.x)
			newX = minUpperLeft.x;
		if (newY < minUpperLeft.y)
			newY = minUpperLeft.y;
		if (newX > maxLowerRight.x)
			newX = maxLowerRight.x;
		if (newY > maxLowerRight.y)
			newY = maxLowerRight.y;
		
		return new RelPoint(newX, newY);
	}
	
	
	
	
	/**
	 * Clamps to [minScale, maxScale]; with the defaults 0.5 becomes 0.25 (zoom level 2) and 0.5^25
	 * becomes 0.5^20.
	 */
	protected double toValidScale(double scale){
		
		if (scale > maxScale)
			return maxScale;
		else if (scale < minScale)
			return minScale;
		
		return scale;
	}
	
	
	/**
	 * Every scale change made through this setter passes the clamp, so the field stays within the
	 * configured zoom range.
	 */
	protected void setScale(double scale){
		this.scale = toValidScale(scale);
	}
	
	
	
	
	// ===========================================================
	// MAP LOOK
	// ===========================================================
	
	public MapDrawOptions getDrawOptions() {
		// The field is final, so every call returns the same instance and callers change options
		// in place.
		return drawOptions;
	}

	protected final MapDrawOptions drawOptions = new MapDrawOptions();

	/** Defines the area the map centre may be moved to, given by two corner points
	 * in geographic coordinates
	 */
	
	public void setValidDisplayRect(final double topRightLatDouble, final double topRightLngDouble, 
			final double bottomLeftLatDouble, final double bottomLeftLngDouble){
		
		// Both corners are projected to relative points and then sorted per axis with min/max, so
		// the corners may be given in any order; the current centre is not moved until the next
		// scroll or pinch is committed.
		RelPoint topRightPoint = MapTileSystem.latLongToRelPoint(topRightLatDouble, topRightLngDouble);
		RelPoint bottomLeftPoint = MapTileSystem.latLongToRelPoint(bottomLeftLatDouble, bottomLeftLngDouble);
		
		minUpperLeft = new RelPoint(Math.min(topRightPoint.x, bottomLeftPoint.x), Math.min(topRightPoint.y, bottomLeftPoint.y));
		maxLowerRight = new RelPoint(Math.max(topRightPoint.x, bottomLeftPoint.x), Math.max(topRightPoint.y, bottomLeftPoint.y));		
	}
	
	/** Spacing (in pixels) at the top of the map */
	protected int mapTopSpacing = 0;
	
	public int getMapTopSpacing() {
		return mapTopSpacing;
	}

	public void setMapTopSpacing(int yValue) {
		this.mapTopSpacing = yValue;
	}
	
	// ===========================================================
	// POI ELEMENTS
	// ===========================================================
	
	

	protected MapAnnotationOverlay mapAnnotationOverlay;
	protected MapPinOverlay pinOverlay;
	protected OnPOIClickListener onPOIClickListener;
	protected OnAnnotationClickListener onAnnotationClickListener;
	protected MapAnnotation mapAnnotation = null;
	
	public OnPOIClickListener getOnPOIClickListener() {
		return onPOIClickListener;
	}
	
	public void setOnPOIClickListener( OnPOIClickListener onPOIClickListener) {
		this.onPOIClickListener = onPOIClickListener;
	}
	
	public OnAnnotationClickListener getOnAnnotationClickListener() {
		return onAnnotationClickListener;
	}
	
	public void setOnAnnotationClickListener( OnAnnotationClickListener onAnnotationClickListener) {
		this.onAnnotationClickListener = onAnnotationClickListener;
	}	
	
	public MapAnnotation getMapAnnotation() {
		return mapAnnotation;
	}
	
	
	/** Applies a MapAnnotation to the map. If a MapAnnotation must not be displayed, then
	 * set mapAnnotation to null.
	 */
	public void setMapAnnotation(MapAnnotation mapAnnotation) {
		this.mapAnnotation = mapAnnotation;
	}	
	
	

	protected POIOverlay poiOverlay;

	protected Animation_Timer animationTimer;
	/**
	 * Copy-on-write iteration works on a snapshot, so an animation added during a frame is first
	 * stepped in a later frame.
	 */
	protected List<IMapAnimation> mapAnimations = new CopyOnWriteArrayList<IMapAnimation>();

	protected MyLocation myLocation = null;
	protected MyLocationOverlay myLocationOverlay;
	
	protected LevelWheelOverlay levelWheelOverlay;	
	protected Route_Overlay routeOverlay;
	protected Route_InfoOverlay routeInfoOverlay;
	
	/**
	 * Committed tilt, kept in [0, 1] by setPerspective; 0 draws the map flat.
	 */
	protected double perspectiveValue;
	
	/**
	 * Current floor level; setLevel stores any value and always returns true.
	 */
	protected int level = 0;

	protected MapBuilding building;

	/** Whether the map is drawn in 3D mode. */	
	protected boolean use3D = false;

	protected String routeInfo = "";
	
	protected boolean displayButtonLevelWheel = false;
	protected boolean displayButton3D = false;
	protected boolean displayButtonMyPosition = false;
	
	protected boolean displayPOIs = false;

	/**
	 * Created in onAttachedToWindow, updated with the canvas at the start of every onMyDraw, and
	 * stopped and cleared in cleanUp.
	 */
	protected MapBuildingsProvider mapBuildingsProvider;

	/** Time between two user animations must be more than 1200 <b>ms</b>. 
	 */
	protected final TimeMarker timerMarker = new TimeMarker();


	/**API key used for registration*/
	protected String apiKey = "";
		
	
	/**Small informative pin on map
	 * @see MapPinOverlay */
	protected MapPin mapPin = null;
	
	public MapPin getMapPin() {
		return mapPin;
	}

	public void setMapPin(MapPin mapPin) {
		this.mapPin = mapPin;
	}

	/**
	 * Allows at most one user animation per 1200 ms. E.g. with calls 500 ms apart, the first
	 * returns true and resets the marker and the second returns false. A refused call leaves the
	 * marker alone, so the window counts from the last accepted call, and merely asking consumes
	 * the slot.
	 */
	public boolean canDoUserAnimation()
	{
		if(timerMarker.getTimePassed() > 1200){
			timerMarker.setTimeMarker();
			return true;
		}else
			return false;
	}

	public String getApiKey()
	{
		return apiKey;
	}
	
	public boolean isDisplayPOIs() {
		return displayPOIs;
	}

	public void setDisplayPOIs(boolean displayPOIs) {
		this.displayPOIs = displayPOIs;
	}
	
	public MapTrackingMode getTrackingMode() {
		return trackingMode;
	}
	
	/**
	 * The follow-up animation is still subject to the null check and the 1200 ms gate, so the mode
	 * can change without the map moving.
	 */
	public void setTrackingMode(MapTrackingMode trackingMode) {
		this.trackingMode = trackingMode;
		
		if( this.trackingMode != MapTrackingMode.None) {
			animateToMyLocation(this.myLocation);
		}
		
	}

	public boolean isDisplayButtonLevelWheel() {
		return displayButtonLevelWheel;
	}

	/**
	 * Requests a redraw so the button appears at once, unlike setDisplayButtonMyPostion, which
	 * only stores the flag.
	 */
	public void setDisplayButtonLevelWheel( boolean on) {
		this.displayButtonLevelWheel = on;
		this.redraw();
	}

	public boolean isDisplayButton3D() {
		return displayButton3D;
	}
	
	/** Requests the map loop thread to redraw the map contents */
	public void redraw(){
		// Only sets a flag on the loop thread; before the first surfaceCreated there is no thread
		// and the request is dropped.
		if( mapViewLoopThread != null) {
			mapViewLoopThread.setRedraw();
		}
	}
	
	public void setDisplayButton3D( boolean on) {
		this.displayButton3D = on;
		this.redraw();
	}

	public boolean isDisplayButtonMyPosition() {
		return displayButtonMyPosition;
	}

	public void setDisplayButtonMyPostion( boolean b) {
		this.displayButtonMyPosition = b;
	}

	/**
	 * Returns false when another user animation started less than 1200 ms ago; otherwise
	 * startAnimation, which always returns true.
	 */
	public boolean animateToRotationInDegrees(final double angleInDegrees) {
		if (canDoUserAnimation())
			return startAnimation(new Animation_RotationInDegrees(this, angleInDegrees));
		else
			return false;		
	}
	
	/**
	 * The null check comes before the gate, so a null location does not use up the 1200 ms slot.
	 */
	public boolean animateToMyLocation(final MyLocation myLocation2) {
		if (myLocation2 == null)
			return false;

		if (!canDoUserAnimation())
			return false;

		// The given location is stored only when none is known yet; a later call animates to its
		// argument without replacing myLocation.
		if (myLocation == null)
			setMyLocation(myLocation2);

		// The floor is switched immediately, before the animation runs, and only while tracking
		// and only when the location reports a valid level that differs.
		if (this.trackingMode != MapTrackingMode.None) {
			if(myLocation2.getLevel() != this.getLevel() && myLocation2.isLevelValid())
				setLevel(myLocation2.getLevel());
		}

		return startAnimation(new Animation_MyLocation(this, myLocation2));
	}

	public String getRouteInfo() {
		return routeInfo;
	}
	
	public void setRouteInfo(final String informationString) {
		this.routeInfo = informationString;
	}	
	
	public boolean isUse3D() {
		return use3D;
	}

	protected void setUse3D( boolean on) {
		use3D = on;
	}

	
	/**
	 * Not gated by canDoUserAnimation, so it runs even right after another user animation and does
	 * not reset the time marker.
	 */
	public void animUse3D( boolean on){
		
		if (on)
			startAnimation(new Animation_Active3D(this));
		else
			startAnimation(new Animation_Inactive3D(this));
		
	}
	


	
	// ===========================================================
	// MULTITOUCH
	// ===========================================================

	/** Rotation angle of the current two finger gesture */
	protected double mouseCurrentRotationAngle = 0;
	/** Whether the current two finger gesture may still rotate the map */
	protected boolean mouseAllowRotateViaThisMouseAction = true;
	/** Whether the current two finger gesture may still change the perspective
	 * @see #mouseAllowRotateViaThisMouseAction */
	protected boolean mouseAllowPerspectiveViaThisMouseAction = true;

	/**
	 * Touch point of the first setPositionAndScale call of a gesture; the vertical distance from
	 * it decides the perspective change. Cleared in applyScale.
	 */
	protected PointF mouseStartScalingPos = null;

	/**
	 * Reset on every ACTION_DOWN and set by the first multitouch update; while true, onScroll
	 * ignores moves and ACTION_UP does not commit a scroll.
	 */
	protected boolean mouseWasScaled = false;


	/** Perspective change of the current two finger gesture */
	protected double mouseCurrentPerspectiveValue = 0;

	/**
	 * Fetched in onAttachedToWindow, drawn each frame before the overlays list, and detached and
	 * cleared in cleanUp.
	 */
	private IImageTilesOverlay imageTilesOverlay;
	protected void setMouseCurrentPerspectiveValue(double valueMouseCurrentPerspectiveValue) {
		this.mouseCurrentPerspectiveValue = valueMouseCurrentPerspectiveValue;
	}
	

	public MapBuilding getBuilding() {
		return building;
	}	

	public int getLevel() {
		return level;
	}

	public boolean setLevel(int level) {
		this.level = level;
		return true;
	}


	public MyLocation getMyLocation() {
		return myLocation;
	}

	public void setMyLocation(final MyLocation aMyLocation) {
		this.myLocation = aMyLocation;
	}
	
	



	public double getPerspective() {
		return perspectiveValue;
	}

	/**
	 * Clamps to [0, 1], e.g. 1.3 becomes 1 and -0.2 becomes 0.
	 */
	public void setPerspective(double val) {
		if (val < 0)
			val = 0;
		if (val > 1)
			val = 1;
		perspectiveValue = val;
	}

	
	
	
	// ===========================================================
	// OVERLAYS
	// ===========================================================

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	
	private final List<String> serverOverlays = new ArrayList<String>();

	/** Returns the list of overlays drawn on the MapView.
	 * @see Overlay
	 */
	public List<Overlay> getOverlays() {
		// Returns the live list: overlays are drawn in list order and offered touches in reverse
		// order, so the last one added draws on top and gets touches first.
		return this.overlays;
	}
	
	public List<String> getServerOverlays() {
		return this.serverOverlays;
	}
	

	// ===========================================================
	// Constructors
	// ===========================================================

	/** Constructor for running MapView from class-context */
	public MapView(final Context context, final String apiKeyAttributte) {
		// overlayCachingProvider is final and must be assigned in each constructor; init then
		// builds the overlays and touch handling.
		super(context);

		CheckPermissions.checkPermissions(context);
		
		this.apiKey = apiKeyAttributte;
		overlayCachingProvider = new OverlayCachingProvider( this);
		init(context);
	}


	/**
	 * Attribute names are matched case-insensitively; if several match, the last one wins, and if
	 * none matches apiKey keeps its previous value.
	 */
	protected void applyApiKey(final AttributeSet attributeSet) {
		
		final int len = attributeSet.getAttributeCount();

		for(int ind = 0; ind < len; ind++){

			String attrName = attributeSet.getAttributeName(ind);

			if(attrName.equalsIgnoreCase("apikey")) {

				apiKey = attributeSet.getAttributeValue(ind);
			}
		}
	}

	/** Constructor for importing MapView from xml */
	public MapView(final Context context, final AttributeSet attributeSet) {
		// The API key is read from the XML attributes before init, mirroring the other
		// constructor.
		super(context, attributeSet);

		CheckPermissions.checkPermissions(context);
		overlayCachingProvider = new OverlayCachingProvider( this);
		applyApiKey(attributeSet);	
		
		init(context);
	}





	/**
	 * Returns the same field as getRotationInDegrees; getRelProjection and applyScale read the
	 * rotation through this name.
	 */
	public double getRoationInDegrees() {
		return rotationInDegrees;
	}


	/**
	 * Bounds are inclusive, e.g. an x exactly equal to maxLowerRight.x is valid; toValidPos
	 * returns an equal point for any position this accepts.
	 */
	protected boolean isValidPos(RelPoint relPoint){
		
		final double posX = relPoint.x;
		final double posY = relPoint.y;
		
		if (posX < minUpperLeft.x)
			return false;
		
		if (posY < minUpperLeft.y)
			return false;
			
		if (posX > maxLowerRight.x)
			return false;
			
		if (posY > maxLowerRight.y)
			return false;
		
		return true;
	}



	/**
	 * Has no rate gate of its own, since callers do the gating. The animation is started before
	 * redraw wakes the loop thread, whose doNextAnimations then steps it. Always returns true.
	 */
	protected boolean startAnimation( final IMapAnimation a) {
		this.mapAnimations.add(a);
		a.start();
		redraw();
		return true;
	}

	/**
	 * targetSteadying is passed to Animation_MapPos as the target scale; callers hand in values
	 * such as 0.5^level.
	 */
	protected boolean startAnimation( final RelPoint relPoint, double targetSteadying) {
		return startAnimation( new Animation_MapPos( this, relPoint, targetSteadying));
	}	

	/**
	 * The level is set at once rather than animated, and only after the gate accepts, so a refused
	 * call changes nothing. targetLevel becomes the target scale, e.g. 17 gives 0.5^17.
	 */
	public boolean animateTo( final GeoPoint geoPos, int targetLevel) {

		if (!canDoUserAnimation())
			return false;

		if (getLevel() != geoPos.getLevel()){
			setLevel(geoPos.getLevel());
		}

		RelPoint relPoint = MapTileSystem.latLongToRelPoint(geoPos.getLatitude(), geoPos.getLongitude());
		
		
		return startAnimation( relPoint, Math.pow( 0.5, targetLevel));
	}





	
	/**
	 * Keeps the tapped pixel fixed on screen. The current projection is scaled by 3 around
	 * (xPixel, yPixel), and the relative point then under the screen centre becomes the new
	 * centre. The target scale is scale / 3, e.g. 0.5^4 becomes about 0.0208, zoom level log2(48)
	 * ≈ 5.58. Not gated by canDoUserAnimation.
	 */
	public boolean zoomInFixing( final int xPixel, final int yPixel) 
	{
		this.trackingMode = MapTrackingMode.None;
		
		float zoomValue = 3f;
		
		RelProjection projection = getRelProjection();
		
		projection.postScale( zoomValue, zoomValue, xPixel, yPixel);	
		RelPoint target = projection.screenToRelPoint( getWidth() / 2f, getHeight() / 2f);

		return startAnimation( target, scale / zoomValue);
	}

	/**
	 * Same construction with factor 1/3, so the pixel stays put while the target scale becomes
	 * scale * 3, e.g. 0.5^4 becomes 0.1875.
	 */
	public boolean zoomOutFixing( final int xPixel, final int yPixel)
	{
		this.trackingMode = MapTrackingMode.None;
		
		float zoomValue = 1f / 3f;
		
		RelProjection projection = getRelProjection();
		
		projection.postScale( zoomValue, zoomValue, xPixel, yPixel);	
		RelPoint target = projection.screenToRelPoint( getWidth() / 2f, getHeight() / 2f);

		return startAnimation( target, scale / zoomValue);
	}





	/** Sets the route from its xml description.
	 * @param routeAsXml xml content of the route
	 */
	public boolean setRoute( final String routeAsXml) {		
		// Parsing runs on the calling thread before the overlay is updated; always returns true.
		ArrayList<Route_Point> nodes = Route_Point.parseTiles( routeAsXml);		
		routeOverlay.setWayPoints( nodes);
		redraw();
		return true;
	}

	/**
	 * Same parsing as setRoute, but the points go to the highlighted part of the route overlay.
	 */
	public boolean setHighlightedRoutePart( final String routeAsXml) {		
		ArrayList<Route_Point> nodes = Route_Point.parseTiles( routeAsXml);
		routeOverlay.setHighlightedWayPoints(nodes);
		redraw();
		return true;
	}





	// ===========================================================
	// Methods
	// ===========================================================

	protected void init(Context context)
	{

		// The holder callbacks tie the loop thread to the surface lifetime: started on creation,
		// told to stop on destruction.
		holder = getHolder();		

		holder.addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				mapViewLoopThread.setRunning(false);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				// A new thread is created on every surfaceCreated, since a Java Thread cannot be
				// started a second time.
				mapViewLoopThread = new MapViewLoopThread(MapView.this);
				mapViewLoopThread.setRunning(true);
				mapViewLoopThread.start();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder,
					int format,
					int width,
					int height)
			{
				// A size or format change only asks for a new frame; the projection is rebuilt
				// from getWidth()/getHeight() in the next onMyDraw.
				if(mapViewLoopThread != null) {
					mapViewLoopThread.setRedraw();
				}
			}
		});


		zoomAnimationListener = new ZoomAnimationListener(this);

		// Scale animations around the view centre, 1 to 2 and 1 to 0.5 over 500 ms, sharing one
		// listener; they are only configured here.
		zoomInAnimation = new ScaleAnimation(1, 2, 1, 2, 
				ScaleAnimation.RELATIVE_TO_SELF , 0.5f 
				, ScaleAnimation.RELATIVE_TO_SELF , 0.5f);							
		zoomOutAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF , 0.5f , 
				ScaleAnimation.RELATIVE_TO_SELF , 0.5f);



		zoomInAnimation.setDuration(500);
		zoomOutAnimation.setDuration(500);	     

		zoomInAnimation.setAnimationListener(zoomAnimationListener);
		zoomOutAnimation.setAnimationListener(zoomAnimationListener);

		// Receives the events that neither an overlay nor the multitouch controller consumed;
		// double taps go to DoubleClickListener.
		gestureDetector = new GestureDetector(context, new GestureDetectorListener(this));

		gestureDetector.setOnDoubleTapListener(new DoubleClickListener( this));


		setMultiTouchControls( true);


		// Adding order sets draw order and the reverse touch order, so the buttons added last draw
		// above the map content and see touches first.
		this.overlays.add(new Map3DOverlay( this));


		routeOverlay = new Route_Overlay( this);
		this.overlays.add(routeOverlay);

		poiOverlay = new POIOverlay( this);
		this.overlays.add( poiOverlay);

		pinOverlay = new MapPinOverlay(this);
		this.overlays.add(pinOverlay);
		
		myLocationOverlay = new MyLocationOverlay(this);
		this.overlays.add(myLocationOverlay);

		mapAnnotationOverlay = new MapAnnotationOverlay(this);
		this.overlays.add(mapAnnotationOverlay);


		routeInfoOverlay = new Route_InfoOverlay( this);
		this.overlays.add(routeInfoOverlay);

		
		levelWheelOverlay = new LevelWheelOverlay(this );
		this.overlays.add(levelWheelOverlay);
		
		this.overlays.add( new Button_CompassOverlay( this));


		this.overlays.add( new Button_MyLocationOverlay( this));	



		this.overlays.add( new Button_3DOverlay( this));



	}


	
	/**
	 * Replaces any previous timer with a new one started with 300; called after each committed
	 * scroll or pinch.
	 */
	protected void resetAnimationTimer()
	{
		this.animationTimer = new Animation_Timer(this);
		this.animationTimer.start(300);
	}

	@Override
	public boolean onTouchEvent( final MotionEvent motionEvent)
	{
		boolean eventHandled = false;

		// A disabled view claims every event by returning true, so neither overlays nor gestures
		// react.
		if( isEnabled() == false)
			return true;


		if( motionEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A new touch sequence starts as a possible scroll until a multitouch update marks it
			// as scaled.
			mouseWasScaled = false;
		}

		int size = this.overlays.size();  

		// Walks from topmost to bottommost overlay; the first overlay that consumes the event ends
		// handling, so the scroll commit and the gesture detectors do not see that event.
		for( int ind = size - 1; ind >= 0; ind--)  
		{
			final Overlay overlay = this.overlays.get( ind);

			if( overlay.onTouchEvent( motionEvent, this)) 
			{
				eventHandled = true;
				return true;
			}			
		}


		int action = motionEvent.getAction();
		if( action == MotionEvent.ACTION_UP)
		{
			if( this.scrolled && !mouseWasScaled)			
			{
				RelProjection projection = getRelProjection();
				// The centre is read from a projection that still includes the scroll offset,
				// making the scroll permanent; scrolled must be cleared only afterwards, or the
				// offset would be lost.
				centre = projection.screenToRelPoint( getWidth() / 2f, getHeight() / 2f);

				this.scrolled = false;
				
				resetAnimationTimer();

				
				redraw();
				
				// After a scroll past the allowed area the map animates back to the clamped
				// position at the current scale, without the 1200 ms gate.
				if( this.isValidPos(this.centre) == false)
				{
					RelPoint validPos = toValidPos(this.centre);
					startAnimation( new Animation_MapPos( this, validPos, scale));
				}
				
			}
		}



		if( this.multiTouchController != null)
		{
			// A consumed multitouch event stops processing, so the gesture detector does not also
			// treat it as a scroll.
			eventHandled = this.multiTouchController.onTouchEvent( motionEvent);
			if( eventHandled)
				return true;
		}


		if( this.gestureDetector != null)
		{
			// With a gesture detector present, the base View handler is never reached.
			if( this.gestureDetector.onTouchEvent( motionEvent))
				return true;
			return eventHandled;
		}

		return super.onTouchEvent( motionEvent);
	}


	/**
	 * Passing false removes multitouch handling, so onTouchEvent falls through to the gesture
	 * detector.
	 */
	protected void setMultiTouchControls( boolean on)
	{
		if( on)
			this.multiTouchController = new MultiTouchController<Object>( this, false);
		else    
			this.multiTouchController = null;
	} 

	





	/**
	 * Reports the current pinch factor, or 1 when no pinch runs, as the object's scale, so the
	 * controller continues from the scale already shown.
	 */
	public void getPositionAndScale( Object obj, MultiTouchController.PositionAndScale objPosAndScaleOut)
	{
		float scaleFactor = 1;
		if( this.scalePoint != null)
			scaleFactor = this.scalePoint.getScaleFactor();

		objPosAndScaleOut.set( 0, 0, true, scaleFactor, false, 0 , 0 , true , 0);
	}
	
	



	/**
	 * Commits a pinch. The centre is computed first, from a projection that still applies
	 * scalePoint, so the pivot stays where the fingers were. Only then is the scale divided by the
	 * factor, e.g. 0.0625 with factor 2 gives 0.03125 (zoom 5). Clearing scalePoint earlier would
	 * drop the pivot shift from the centre.
	 */
	protected void applyScale()
	{
		if( this.scalePoint == null)
			return;


		RelProjection projection = getRelProjection();		
		centre = toValidPos( projection.screenToRelPoint( getWidth() / 2, getHeight() / 2));


		setScale( scale / this.scalePoint.getScaleFactor());

		// A gesture rotation is added to the committed rotation once, then zeroed so
		// getRelProjection does not add it again.
		if( this.mouseCurrentRotationAngle != 0)
		{
			this.rotationInDegrees = this.getRoationInDegrees() + this.mouseCurrentRotationAngle;	
			this.mouseCurrentRotationAngle = 0;
		}

		// setPerspective clamps the sum to [0, 1].
		setPerspective( this.perspectiveValue + this.mouseCurrentPerspectiveValue);

		// The gesture locks are lifted so the next two-finger gesture may rotate or tilt again.
		this.mouseAllowRotateViaThisMouseAction = true;
		this.mouseAllowPerspectiveViaThisMouseAction = true;

		this.scalePoint = null;
		this.mouseStartScalingPos = null;
		
		resetAnimationTimer();

		redraw();
	}

	public void selectObject(Object obj, MultiTouchController.PointInfo pt)
	{
		// a null object ends the gesture, so the scaling gets applied
		if( obj == null)
		{			
			// The gesture has ended, so the pinch is committed.
			applyScale();
	
		}
		else
		{
			// An identity placeholder at the start of a gesture; rotation in setPositionAndScale
			// is only taken once scalePoint is non-null.
			this.scalePoint = new ScalePoint( 0, 0, 1);
		}		
	}


	public boolean setPositionAndScale( Object obj, MultiTouchController.PositionAndScale aNewObjPosAndScale, MultiTouchController.PointInfo aTouchPoint) 
	{	
		// Any pinch ends location tracking, and the caching provider is asked to cache overlays
		// for 500 ms while the gesture is active.
		this.trackingMode = MapTrackingMode.None;

		overlayCachingProvider.cacheForTimeInterval(500);
		
		
		// Only the first update of a touch sequence records the start point, so perspective is
		// measured from where the pinch began.
		if( this.mouseWasScaled == false)
			this.mouseStartScalingPos = new PointF( aTouchPoint.getX(), aTouchPoint.getY());
		this.mouseWasScaled = true;
		double newScale = aNewObjPosAndScale.getScale();


		// decide whether the gesture scales, rotates or changes the perspective
		{
			// Factors between 0.9 and 1/0.9 ≈ 1.111 count as no zoom, e.g. 1.05 becomes 1. A real
			// zoom before any tilt locks out perspective for the rest of the gesture.
			if( newScale > 0.9f && newScale < 1.111111111111111f)
			{
				newScale = 1.;
			}				
			else if( this.mouseCurrentPerspectiveValue == 0)
			{
				this.mouseAllowPerspectiveViaThisMouseAction = false;
			}

			// Once the factor leaves 0.7 to 1/0.7 ≈ 1.4286 and no rotation has started, rotation
			// is locked out for this gesture.
			if( this.mouseCurrentRotationAngle == 0 && ( newScale < 0.7f || newScale >= 1.4285714285714f))
				this.mouseAllowRotateViaThisMouseAction = false;


			// Limits the factor so the committed scale stays in range. E.g. at scale 0.25 =
			// maxScale, a factor of 0.5 asks for 0.5, which is clamped to 0.25, giving a factor of
			// 1.
			newScale = this.scale / toValidScale( this.scale / newScale);


			if( this.mouseAllowRotateViaThisMouseAction)
			{

				// rotation by the user
				double deltaAngle = (aNewObjPosAndScale.getAngle() *180f)/Math.PI;

				if( Math.abs( deltaAngle) > 20 && this.scalePoint != null)
				{
					this.mouseCurrentRotationAngle = deltaAngle;	

					this.mouseAllowPerspectiveViaThisMouseAction = false;
				}

			}

			if( this.mouseAllowPerspectiveViaThisMouseAction)
			{
				// A vertical move of more than 80 px tilts instead of zooming. The value is
				// (distance - 100) / 200, clamped to [0, 1] and negated when the finger moved up.
				// E.g. 90 px gives 0, 200 px gives 0.5 and 300 px gives 1. Zoom and rotation are
				// then cancelled for the gesture.
				if( Math.abs( aTouchPoint.getY() -this.mouseStartScalingPos.y) > 80)
				{
					this.mouseCurrentPerspectiveValue = ( Math.abs( aTouchPoint.getY() - this.mouseStartScalingPos.y) - 100) / 200;

					if( mouseCurrentPerspectiveValue < 0)
						mouseCurrentPerspectiveValue = 0;
					else if( this.mouseCurrentPerspectiveValue > 1)
						mouseCurrentPerspectiveValue = 1;

					if( aTouchPoint.getY() < this.mouseStartScalingPos.y)
					{
						this.mouseCurrentPerspectiveValue *= -1;
					}
					newScale = 1;
					this.mouseCurrentRotationAngle = 0;
					this.mouseAllowRotateViaThisMouseAction = false;
				}
			}				


		}
		
		// Replaced on every update, with the current touch point as the pivot of the pending
		// scale.
		this.scalePoint = new ScalePoint( aTouchPoint.getX(), aTouchPoint.getY(), (float) newScale);

		this.redraw();

		return true;
	}


	/**
	 * Total offset of the finger from its down position, not a per-event delta; getRelProjection
	 * applies it while scrolled is set.
	 */
	private float scrollDX = 0;
	private float scrollDY = 0;
	/**
	 * Each call overwrites the offset from the two event positions rather than accumulating dX/dY.
	 * Moves are ignored once a pinch has happened in the touch sequence.
	 */
	public boolean onScroll( MotionEvent aDown, MotionEvent aCurrent, float dX, float dY)
	{
		overlayCachingProvider.cacheForTimeInterval(500);

		if( this.mouseWasScaled)
			return false;

		this.trackingMode = MapTrackingMode.None;

		// a normal one finger scroll event
		this.scrollDX = aCurrent.getX() - aDown.getX();
		this.scrollDY = aCurrent.getY() - aDown.getY();



		this.scrolled = true;

		redraw();

		return true;
	}



	/**Fills the background and draws a grid aligned to the map projection.
	 * @param g current painter
	 */
	protected void clearBackground(final Canvas g)
	{



		// save here is paired with restore at the end, which undoes the grid matrix for the
		// drawing that follows.
		g.save();

		Paint p = new Paint();
		p.setColor( Color.argb( 255, 240, 235, 212));
		p.setStyle( android.graphics.Paint.Style.FILL);

		// The grid covers 8 × 8 tiles at the rounded-up zoom level, around the tile index nearest
		// the screen centre. E.g. at zoom 5 there are 2^4 = 16 tiles across; a centre x of 0.5
		// gives index (int)(8.5) = 8, so the grid spans tile indices 4 to 12, relative x 0.25 to
		// 0.75.
		int zoomInt = getZoomLevel();

		final int densityPattern = 8;

		RelProjection projection = getRelProjection();

		double tileCountAccross1D = Math.pow( 2, zoomInt - 1);

		RelPoint centerAsRelValue = projection.screenToRelPoint( getWidth() / 2, getHeight() / 2);

		int centerIX = (int) (tileCountAccross1D * centerAsRelValue.x + 0.5);
		int centerIY = (int) (tileCountAccross1D * centerAsRelValue.y + 0.5);

		ImageTilesPos ul = new ImageTilesPos( centerIX - densityPattern / 2, centerIY - densityPattern / 2, zoomInt) ;
		ImageTilesPos lr = new ImageTilesPos( centerIX + densityPattern / 2, centerIY + densityPattern / 2, zoomInt) ;

		double ulx = ul.tileX / tileCountAccross1D;
		double uly = ul.tileY / tileCountAccross1D;

		double lrx = lr.tileX / tileCountAccross1D;
		double lry = lr.tileY / tileCountAccross1D;

		// The four corners are mapped through the full projection, including rotation and
		// perspective. setPolyToPoly then maps a 2048 × 2048 source square onto that quad, so
		// lines drawn in source units follow the map.
		PointF ul2 = projection.relPointToScreen( ulx, uly);
		PointF ur2= projection.relPointToScreen( lrx, uly);

		PointF ll2 = projection.relPointToScreen( ulx, lry);
		PointF lr2 = projection.relPointToScreen( lrx, lry);


		float mapWidth = 256 * densityPattern;
		float mapHeight = 256 * densityPattern;

		float[] srcPoly = new float[ 8];
		srcPoly[ 0] = 0;
		srcPoly[ 1] = 0;

		srcPoly[ 2] = mapWidth;
		srcPoly[ 3] = 0;

		srcPoly[ 4] = mapWidth;
		srcPoly[ 5] = mapHeight;

		srcPoly[ 6] = 0;
		srcPoly[ 7] = mapHeight;

		float[] dstPoly = new float[ 8];
		dstPoly[ 0] = ul2.x  ;
		dstPoly[ 1] = ul2.y;

		dstPoly[ 2] = ur2.x ;
		dstPoly[ 3] = ur2.y;

		dstPoly[ 4] = lr2.x;
		dstPoly[ 5] = lr2.y ;

		dstPoly[ 6] = ll2.x;
		dstPoly[ 7] = ll2.y;


		Matrix matrix = new Matrix();
		matrix.setPolyToPoly(srcPoly, 0, dstPoly, 0, 4);



		// The fill is drawn before setMatrix, in screen coordinates, and reaches one pixel past
		// each edge.
		g.drawRect( -1, -1, g.getWidth() + 1, g.getHeight() + 1, p);

		g.setMatrix( matrix);


		p.setAntiAlias( true);
		p.setColor( Color.argb( 255, 219, 212, 182));
		p.setStyle( android.graphics.Paint.Style.STROKE);

		// A step of 30 source units gives lines at 0, 30, …, 2040, i.e. 69 lines in each
		// direction.
		int step = 30;
		for( int ind = 0; ind < mapWidth; ind += step)
		{			
			g.drawLine( ind, -1, ind, mapHeight + 1, p);
		}

		for( int ind = 0; ind < mapHeight; ind += step)
		{			
			g.drawLine( -1, ind, mapWidth + 1, ind, p);
		}

		g.restore();
	}


	/**
	 * Returns true if any animation was stepped this frame, which makes onMyDraw ask for another
	 * frame.
	 */
	protected boolean doNextAnimations() {
		boolean draw= false;

		// Finished animations are collected first and removed after the loop; the list is
		// copy-on-write, since the UI thread adds animations while the loop thread iterates. An
		// animation is removed on the frame after it reports done.
		ArrayList<IMapAnimation> removes = new ArrayList<IMapAnimation>();
		for( IMapAnimation ma : this.mapAnimations) {
			if( ma.isDone()) {
				removes.add(ma);
			} else {
				draw= true ;
				ma.nextStep();
			}
		}

		for( IMapAnimation ma : removes) {
			this.mapAnimations.remove(ma);
		}
		
		return draw;
	}





	@SuppressLint("WrongCall")
	public void onMyDraw(final Canvas g) {

		try {
			// Both caches are cleared once per frame, so all drawing in a frame shares one
			// projection and one perspective matrix built from the current state.
			perspectiveMatrix = null;
			relProjection = null;			


			MapResolutionTools.applyResolution( getContext());


			mapBuildingsProvider.update(g);


			clearBackground(g);

			
			// A fresh occupied-areas object is shared by every overlay implementing IOccupiedAreas
			// for this frame only.
			POIOccupiedAreas occupiedAreas = new POIOccupiedAreas();
			for( Overlay ol : overlays) {
				if( ol instanceof IOccupiedAreas) {
					((IOccupiedAreas)ol).setOccupiedAreas( occupiedAreas);
				}
			}

			
			boolean isAnimationRunning = false;
			if( this.animationTimer != null && this.animationTimer.isRunning()) {
				isAnimationRunning = true;
			}
			
			// The cache decision is taken once per frame and passed to every overlay, so all of
			// them draw in the same mode; drawnWithCache records it.
			boolean drawCached = overlayCachingProvider.mustUseCache();
			drawnWithCache = drawCached;
					
			// Tiles are drawn after the background grid and before any overlay, in both 2D and 3D
			// mode.
			imageTilesOverlay.draw(g, this, scale, getRelProjection());
			if( isUse3D() == false) {				

				// save/restore around each overlay keeps canvas changes from leaking into the next
				// overlay.
				for( Overlay ol : overlays) {
					g.save();
					ol.onDraw(g, this, drawCached);
					g.restore();
				}			

			} else {

				
				// In 3D the non-topmost 3D overlays are drawn first, each of the ground, wall and
				// top passes running over all of them before the next pass begins. Plain overlays
				// follow, then the topmost 3D overlays with the same three passes.
				ArrayList<IOverlay3D> topOverlays = new ArrayList<IOverlay3D>();
				ArrayList<IOverlay3D> ol3ds = new ArrayList<IOverlay3D>();
				
				for( Overlay overlay: overlays) {
					if( overlay instanceof IOverlay3D) {
						IOverlay3D ol = (IOverlay3D)overlay;
						if( ol.isTopMost()) {
							topOverlays.add( ol);
						} else {
							ol3ds.add( ol);	
						}			
					}	
				}


				for( IOverlay3D ol : ol3ds) {
					ol.onDrawGround( g, this, drawCached);
				}

				for( IOverlay3D ol : ol3ds) {
					ol.onDrawWalls( g, this, drawCached);
				}

				for( IOverlay3D ol : ol3ds) {
					ol.onDrawTop( g, this, drawCached);
				}



				for( Overlay overlay: overlays) {
					if( overlay instanceof IOverlay3D == false)  {
						g.save();
						overlay.onDraw( g, this, drawCached);
						g.restore();
					}	
				}

				for( IOverlay3D ol : topOverlays) {
					ol.onDrawGround( g, this, drawCached);
				}		

				for( IOverlay3D ol : topOverlays) {
					ol.onDrawWalls( g, this, drawCached);
				}		

				for( IOverlay3D ol : topOverlays) {
					ol.onDrawTop( g, this, drawCached);
				}		

			}			

			// While an animation stepped, another frame is requested; the frame after the last
			// step removes the finished animation and returns false.
			if( this.doNextAnimations() == true) {
				this.redraw();
			}
			

		} catch ( Exception err) {
			// Any exception ends the frame where it occurred, and a garbage collection is
			// requested instead of rethrowing.
			System.gc();
		}
	}

	

	/**
	 * @return current zoom level, rounded up
	 */
	public int getZoomLevel()
	{
		// Rounds up, e.g. 5.58 gives 6 while exactly 4.0 stays 4.
		return (int) Math.ceil(getZoomLevelD());
	}


	/**
	 * Defines the highest zoom level (most detailed view) the map may be zoomed in to.
	 * 
	 * Example: 0.5^4 corresponding to zoom level 4 
	 * 
	 * @param minZoomLevel highest zoom level
	 */	
	public void setMinZoomLevel( final int minZoomLevel)
	{
		// The current scale is not re-clamped here; the new limit applies at the next setScale or
		// toValidScale call.
		minScale = Math.pow(0.5,minZoomLevel);
	}


	/**
	 * Defines the lowest zoom level (greatest overview) the map may be zoomed out to.
	 * @param maxZoomLevel lowest zoom level
	 */	
	public void setMaxZoomLevel( final int maxZoomLevel)
	{
		maxScale = Math.pow(0.5,maxZoomLevel);
	}

	/**
	 * Zoom level is log2(1 / scale), multiplied inside by the pending pinch factor, e.g. scale
	 * 0.5^4 with factor 2 gives log2(32) = 5.
	 */
	protected double getZoomLevelD()
	{
		if (this.scalePoint != null) {
			Log.w("Mapview getZoomLevelD", "scale "+this.scale  + ", factor " + this.scalePoint.getScaleFactor()
			 + ", level " + Math.ceil(GeoMath.log2( 1 / scale * this.scalePoint.getScaleFactor())));
			return GeoMath.log2( 1 / scale * this.scalePoint.getScaleFactor());
		}
		
		return GeoMath.log2( 1 / scale);
	}

	/**
	 * True while a pinch or a scroll is in progress, before it is committed.
	 */
	protected boolean hasUserInteraction() {
		return scalePoint != null || scrolled;
	}
	
	/**
	 * Also counts queued animations that are not yet done, unlike hasUserInteraction.
	 */
	protected boolean isAnimating() {
		// some scaling or scrolling in progress or some animation running (there values will change soon)
		if( scalePoint != null || scrolled)
			return true;

		for( IMapAnimation ma : this.mapAnimations) {
			if( !ma.isDone())
				return true;
		}
		return false;
	}	

	private Matrix perspectiveMatrix = null;
	/**
	 * Cached until the next onMyDraw clears it. The committed tilt plus the gesture tilt is
	 * clamped to [0, 1]. E.g. with width 600, maxInsetY is 200: at tilt 1 the top corners move 20
	 * px inward and 200 px down and the bottom edge rises by 200 px. At 0 the mapping is the
	 * identity.
	 */
	public Matrix getPerspectiveMatrix()
	{
		if( this.perspectiveMatrix != null)
			return this.perspectiveMatrix;

		float mapWidth = getWidth();
		float mapHeight = getHeight();

		float[] srcPoly = new float[ 8];
		srcPoly[ 0] = 0;
		srcPoly[ 1] = 0;

		srcPoly[ 2] = mapWidth;
		srcPoly[ 3] = 0;

		srcPoly[ 4] = mapWidth;
		srcPoly[ 5] = mapHeight;

		srcPoly[ 6] = 0;
		srcPoly[ 7] = mapHeight;


		double perspectiveValue2 = perspectiveValue + this.mouseCurrentPerspectiveValue;
		if( perspectiveValue2 < 0)
			perspectiveValue2 = 0;

		if( perspectiveValue2 > 1)
			perspectiveValue2 = 1;

		// The maximum inset grows with the view width, one third of it.
		float maxInsetY = 200 * mapWidth / 600;
		// horizontal inset of the upper corners
		float insetX = (float) (maxInsetY * .1f * perspectiveValue2);
		// vertical inset of the upper and lower edges
		float insetY = (float)(maxInsetY * perspectiveValue2);

		float[] dstPoly = new float[ 8];

		dstPoly[ 0] = insetX;
		dstPoly[ 1] = insetY;

		dstPoly[ 2] = mapWidth - insetX;
		dstPoly[ 3] = insetY;

		dstPoly[ 4] = mapWidth;
		dstPoly[ 5] = mapHeight - insetY;

		dstPoly[ 6] = 0;
		dstPoly[ 7] = mapHeight - insetY;


		this.perspectiveMatrix = new Matrix();
		this.perspectiveMatrix.setPolyToPoly(srcPoly, 0, dstPoly, 0, 4);

		return this.perspectiveMatrix;
	}
	
	private RelProjection relProjection = null;
	
	/**
	 * Built in order: base projection from centre, scale, size and committed plus gesture
	 * rotation; then the pinch pivot and factor; then the scroll offset; then the perspective.
	 * Between frames, every caller gets the instance cached at the last build.
	 */
	public RelProjection getRelProjection()
	{
		if (relProjection != null)
			return relProjection;
		
		relProjection = 
			new RelProjection( this.centre, scale, getWidth(), getHeight(), getRoationInDegrees() + this.mouseCurrentRotationAngle);

		if( this.scalePoint != null)
			scalePoint.applyTransformMatrix( relProjection);

		if (scrolled)	
			relProjection.postTranslate(scrollDX, scrollDY);

		// apply the perspective
		relProjection.setMatrixPerspective( getPerspectiveMatrix());
		
		return relProjection;
	}

	/** @return geographic position of the map centre
	 */
	public GeoPoint getMapCenter(){
		// Uses the committed centre, so an uncommitted scroll or pinch is not reflected.
		return MapTileSystem.relPointToLatLong(centre.x, centre.y);
	}	


	/**Using this MapView projection you get a better control of Scaling, e.g. "zoom in fixing"
	 * @return projection of MapView, including scaling or rotation in progress 	
	 */
	public Projection getProjection() 
	{
		// Each call returns a new GeoProjection wrapping the shared cached RelProjection.
		return new GeoProjection( this, getRelProjection());
	}
	
	/** Is the levelwheel currently active? */	
	public Boolean isLevelWheelActive(){
		return LevelWheelOverlay.isLevelWheelActive();
	}


	public void cleanUp()
	{

		// Fields are nulled after stopping and detaching, so a later onAttachedToWindow creates a
		// new buildings provider and fetches the tile overlay again.
		if (this.mapBuildingsProvider != null)
		{
			
			this.mapBuildingsProvider.stop();
			this.mapBuildingsProvider = null;
		}		
		
		if( this.imageTilesOverlay != null) {
			this.imageTilesOverlay.onDetach(this);
			this.imageTilesOverlay = null;
		}

		if( this.overlays != null) {
			// Every non-null overlay is detached, but the list keeps its entries.
			for( Overlay overlay: overlays)
			{
				if( overlay != null)
					overlay.onDetach(this);
			}
		}


		System.gc();
	}


	/**
	 * Gestures ask it to cache for 500 ms, and each frame asks mustUseCache to decide the drawing
	 * mode.
	 */
	protected final OverlayCachingProvider overlayCachingProvider;
	protected boolean drawnWithCache = false;

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (this.mapBuildingsProvider == null)
		{
			this.mapBuildingsProvider = new MapBuildingsProvider( this );				
		}
		
		// The tile overlay is fetched on every attach; offline maps stored earlier are applied
		// here, so setOfflineMaps works both before and after attachment.
		this.imageTilesOverlay = ImageTilesOverlay.getInstance(this);
		if (this.offlineMaps!=null) {
			this.imageTilesOverlay.setOfflineMaps(this.offlineMaps);
		}
		
	}
	
	protected OfflineMaps offlineMaps;
	
	public void setOfflineMaps(OfflineMaps offlineMaps) {
		// Stored for later attaches and passed on at once if the tile overlay already exists.
		this.offlineMaps = offlineMaps;
		
		if (this.imageTilesOverlay!=null) 
			this.imageTilesOverlay.setOfflineMaps(offlineMaps);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Leaving the window releases the buildings provider and the overlays via cleanUp.
		this.cleanUp();
	}	


	@Override
	public void invalidate()
	{
		super.invalidate();
		// Standard View invalidation also wakes the map loop thread.
		redraw();
	}

	
}
