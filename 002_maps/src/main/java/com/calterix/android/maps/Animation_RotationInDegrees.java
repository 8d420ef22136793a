/*
 * Turns the map over one second, from its rotation at construction to a target angle. Each
 * nextStep writes Animation_Tools.getRelInDegreesValue for the current timer fraction. The step
 * that sees fraction 1 writes the final value and sets done.
 */
package com.calterix.android.maps;

class Animation_RotationInDegrees implements IMapAnimation {

    private final Animation_Timer animationTimer;
    private final MapView mapView;
    
    private final double mapStartRotationInDegrees;
    private final double mapEndRotationInDegrees;
    private boolean done = false;
    
    
    public Animation_RotationInDegrees(MapView mapView, double endRotationInDegrees) {
        
        // The start angle is taken here, so any rotation change made before start is overridden by
        // the first step.
        this.mapStartRotationInDegrees = mapView.rotationInDegrees;
        this.mapEndRotationInDegrees = endRotationInDegrees;
        
        animationTimer = new Animation_Timer(mapView);
        this.mapView = mapView;
    }
    public void start() {
        animationTimer.start(1000);            
    }
    
    public void nextStep() {
        double time = animationTimer.getTimePassed();
        mapView.rotationInDegrees = Animation_Tools.getRelInDegreesValue(mapStartRotationInDegrees, mapEndRotationInDegrees, time);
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
