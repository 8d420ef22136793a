/*
 * Moves the own-location marker over one second from the MapView's current MyLocation to a new
 * one, interpolating position, accuracy and heading. Depending on the tracking mode, it also pans,
 * zooms and rotates the map to follow. The constructor snapshots all start and end values, so the
 * MapView must already hold a MyLocation when this is built. Each nextStep replaces that location
 * with a fresh interpolated MyLocation before adjusting the view.
 */
package com.calterix.android.maps;

class Animation_MyLocation implements IMapAnimation {

    private final MyLocation locationEnd;
    private final RelPoint locationStartPos;
    private final RelPoint locationEndPos;
    
    private final Animation_Timer animationTimer;
    private final MapView mapView;
    
    private final RelPoint mapStartPos;
    private final double mapStartScale;    
    private final double mapStartRotationInDegrees;
    private final double mapEndRotationInDegrees;
    
    private final double locationStartAccuracy;
    private final double locationEndAccuracy;
    private double locationStartOrientationInDegrees;
    private double locationEndOrientationInDegrees;
    
    private double mapEndScale;
    private final RelPoint mapEndPos;
    private boolean done = false;
    private final boolean levelValid;
    
    public Animation_MyLocation(MapView mapView, MyLocation endMyLocation) {
        locationEnd = endMyLocation;
        
        locationStartPos = MapTileSystem.latLongToRelPoint(mapView.getMyLocation().getLatitude(), mapView.getMyLocation().getLongitude());
        locationEndPos = MapTileSystem.latLongToRelPoint(endMyLocation.getLatitude(), endMyLocation.getLongitude());
        
        levelValid = endMyLocation.isLevelValid();
        
        mapStartPos = mapView.centre;
        mapEndPos = MapTileSystem.latLongToRelPoint(endMyLocation.getLatitude(), endMyLocation.getLongitude());
        
        mapStartScale = mapView.scale;
        // Example: if the map is already at scale 0.5^20, which is below 0.5^18.5, the end scale
        // stays 0.5^20 instead of being raised.
        mapEndScale = Math.pow(0.5,18.5);// should not be greater then 18.5
        if(mapView.scale < mapEndScale) {
            mapEndScale = mapView.scale; // keep smaller zoom out
        }
        
        animationTimer = new Animation_Timer(mapView);
        
        locationStartAccuracy = mapView.getMyLocation().getAccuracy();
        locationEndAccuracy = endMyLocation.getAccuracy();
        this.mapView = mapView;
        
        mapStartRotationInDegrees = mapView.rotationInDegrees;
        // The map rotation target is 90 minus the heading, so a heading of 30 gives 60 degrees. It
        // is applied only when the end location reports a heading.
        mapEndRotationInDegrees = -endMyLocation.getOrientationInDegrees() + 90.0;
        
        locationStartOrientationInDegrees = mapView.getMyLocation().getOrientationInDegrees();
        locationEndOrientationInDegrees = endMyLocation.getOrientationInDegrees();
        // NaN headings are replaced by 0 so the angle interpolation always gets numbers. Whether
        // the marker shows a heading is decided separately in applyMyLocation.
        if(Double.isNaN(locationStartOrientationInDegrees)) {
            locationStartOrientationInDegrees = 0;
        }
        if(Double.isNaN(locationEndOrientationInDegrees)) {
            locationEndOrientationInDegrees = 0;
        }
    }
    public void start() {
        animationTimer.start(1000);            
    }
    
    protected void applyMyLocation(double time) {
        double accuracyValue = Animation_Tools.getRelValue(locationStartAccuracy, locationEndAccuracy, time);
        double oriValue = Animation_Tools.getRelInDegreesValue(locationStartOrientationInDegrees, locationEndOrientationInDegrees, time);
        // Without an end heading, the marker gets NaN as its orientation rather than the value
        // interpolated from the zero substitutes.
        if(!locationEnd.hasOrientationInDegrees())
            oriValue = Double.NaN;
        
        // Position is interpolated in RelPoint space and then converted back to latitude and
        // longitude. The level is taken unchanged from the end location.
        RelPoint pos = Animation_Tools.getRelValue(locationStartPos, locationEndPos, time);
        GeoPoint geoPoint = MapTileSystem.relPointToLatLong(pos);
        
        MyLocation myPos = new MyLocation(geoPoint.getLatitude(), geoPoint.getLongitude(),
            locationEnd.getLevel(), accuracyValue, levelValid, oriValue); 
        mapView.setMyLocation(myPos);
    }
    
    public void nextStep() {
        double time = animationTimer.getTimePassed();
        
        applyMyLocation(time);
        
        // The map centre and scale follow only while tracking is on. With MapTrackingMode.None,
        // only the marker moves.
        if(mapView.trackingMode != MapTrackingMode.None) {
            mapView.centre = Animation_Tools.getRelValue(mapStartPos, mapEndPos, time);
            mapView.setScale(Animation_Tools.getRelValue(mapStartScale, mapEndScale, time));            
        }
        if(mapView.trackingMode == MapTrackingMode.PositionAndCompass && locationEnd.hasOrientationInDegrees()) {
            mapView.rotationInDegrees = Animation_Tools.getRelInDegreesValue(mapStartRotationInDegrees, mapEndRotationInDegrees, time);
        }
        
        // done is set after the fraction-1 values have been applied. There is no early return, so
        // later calls just reapply the end state.
        if(time >= 1) {
            done = true;
            return;
        }
    }        
    
    @Override
    public boolean isDone() {
        return done;
    }
}
