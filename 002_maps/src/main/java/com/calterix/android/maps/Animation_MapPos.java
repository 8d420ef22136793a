/*
 * Glides the map centre and scale over 300 ms, from their values at construction to a target. Each
 * nextStep interpolates both linearly with Animation_Tools by the timer fraction and writes them
 * to the MapView. The step that sees fraction 1 sets done.
 */
package com.calterix.android.maps;

class Animation_MapPos implements IMapAnimation {

    private final Animation_Timer animationTimer;
    private final MapView mapView;
    
    private final RelPoint mapStartPos;
    private final double mapStartScale;
    
    private final RelPoint mapEndPos;
    private final double mapEndScale;
    
    private boolean done = false;

    private boolean useInverse = false;
    
    public boolean isUseInverse() {
        return useInverse;
    }
    public void setUseInverse(boolean useInverse) {
        this.useInverse = useInverse;
    }
    
    public boolean isDone() {
        return done;
    }
    
    public Animation_MapPos(MapView mapView, RelPoint endPos, double endScale) {
        // Start values are captured here, not in start. Any pan or zoom made between construction
        // and start is therefore overwritten by the first step.
        mapStartPos = mapView.centre;
        
        mapEndPos = endPos;
        
        mapStartScale = mapView.scale;
        mapEndScale = endScale;
        
        animationTimer = new Animation_Timer(mapView);
        this.mapView = mapView;
    }
    public void start() {
        animationTimer.start(300);
    }
    
    public void nextStep() {
        double time = animationTimer.getTimePassed();
        // Both branches write the same interpolation. The timer caps the fraction at 1, so the
        // final write equals the end position and scale exactly.
        if(time >= 1) {            
            mapView.centre = Animation_Tools.getRelValue(mapStartPos, mapEndPos, time);
            mapView.setScale(Animation_Tools.getRelValue(mapStartScale, mapEndScale, time));                        

            done = true;
        }
        else {
            mapView.centre = Animation_Tools.getRelValue(mapStartPos, mapEndPos, time);
            mapView.setScale(Animation_Tools.getRelValue(mapStartScale, mapEndScale, time));                            
        }
    }
}
