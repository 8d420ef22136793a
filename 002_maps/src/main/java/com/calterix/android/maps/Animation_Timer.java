/*
 * Measures what fraction of a fixed duration has passed since start, capped at 1. Animations poll
 * it each frame, and redrawIfNeeded keeps requesting redraws until the fraction reaches 1.
 */
package com.calterix.android.maps;

import android.view.View;

class Animation_Timer {

    private long startTimestamp = 0;
    private final MapView view;
    private long durationInMillis = 0;

    public View getView() {
        return view;
    }
   
    public Animation_Timer(MapView view) {
        this.view = view;
    }
    
    public void start(long durationInMillis) {
        startTimestamp = System.currentTimeMillis();
        this.durationInMillis = durationInMillis;
    }
    
    public float getTimePassed() {
        long diff = System.currentTimeMillis() - startTimestamp;
        // Example: 250 ms into a 1000 ms run gives 0.25, and any time past the duration reads 1.
        float result = (float)diff / (float)durationInMillis;
        if(result > 1) {
            result = 1;
        }
        return result;
    }
    
    public boolean isRunning() {
        // A zero start timestamp means start has not been called yet.
        if(startTimestamp == 0) return false;
        if(getTimePassed() >= 1) return false;
        
        return true;        
    }
    
    public void redrawIfNeeded() {
        if(getTimePassed() < 1) {
            view.redraw();
        }
    }
}
