/*
 * Animates the map into 3D over one second. Each nextStep reads the timer fraction and raises two
 * values with it: the 3D scale of every IOverlay3D overlay, and the mouse perspective value. At
 * fraction 1 it fixes scale 1, perspective 1 and 3D on, then marks itself done. Call start before
 * nextStep, because the fraction is measured from start.
 */
package com.calterix.android.maps;

import java.util.List;

class Animation_Active3D implements IMapAnimation {

    private final Animation_Timer animationTimer;
    private final MapView mapView;
    private boolean done = false;
    
    public boolean isDone() {
        return done;
    }
    
    public Animation_Active3D(MapView mapView) {
        this.mapView = mapView;
        animationTimer = new Animation_Timer(mapView);
    }
    public void start() {
        animationTimer.start(1000);
    }
    
    protected void setScale3D(float scale3D) {
        List<Overlay> overlays = mapView.getOverlays();
        for (Overlay overlay : overlays) {
            if (overlay instanceof IOverlay3D) {
                ((IOverlay3D)overlay).setScale3D(scale3D);
            }
        }
     }
    
    public void nextStep() {
        if(done) return;
        
        double time = animationTimer.getTimePassed();
        
        if(time >= 1) {
            this.setScale3D(1);
            
            // At the end the tilt moves out of the mouse perspective value, which ramped from 0 to
            // 1, into setPerspective(1), and the mouse value goes back to 0.
            mapView.setMouseCurrentPerspectiveValue(0);
            mapView.setPerspective(1);
            mapView.setUse3D(true);
            done = true;
        }
        else {
            mapView.setUse3D(true);

            mapView.setMouseCurrentPerspectiveValue(time);

            this.setScale3D((float)time);
        }
    }
}
