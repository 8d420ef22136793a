/*
 * Reverses the 3D animation over one second. The overlay 3D scale falls from 1 to 0 and the mouse
 * perspective value from 0 to -1, while 3D stays on so the fading tilt is still drawn. At fraction
 * 1 it sets scale 0, perspective 0 and mouse value 0, switches 3D off and marks itself done. Later
 * steps do nothing.
 */
package com.calterix.android.maps;

import java.util.List;

class Animation_Inactive3D implements IMapAnimation {

    private final Animation_Timer animationTimer;
    private final MapView mapView;
    private boolean done = false;
    
    public boolean isDone() {
        return done;
    }
    
    public Animation_Inactive3D(MapView mapView) {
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
            this.setScale3D(0);
            
            mapView.setMouseCurrentPerspectiveValue(0);
            mapView.setPerspective(0);
            mapView.setUse3D(false);
            done = true;
        }
        else {
            mapView.setUse3D(true);

            this.setScale3D((float)(1.0-time));
            
            // Example: at time 0.25 the overlays get scale 0.75 and the mouse perspective value is
            // -0.25.
            mapView.setMouseCurrentPerspectiveValue(-time);
        }
    }
}
