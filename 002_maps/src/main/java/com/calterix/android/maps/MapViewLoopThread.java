package com.calterix.android.maps;

import android.graphics.Canvas;

/**
 * Render loop thread for the MapView. The method run() redraws the view in
 * the background whenever a redraw was requested.
 */
public class MapViewLoopThread extends java.lang.Thread
{
    private MapView view;
    private volatile boolean running = false;
    private volatile boolean redraw = true;
    
    /**
     * Indicates whether or not the runThread is active.
     * @return boolean indicates if method is run.
     */
    public boolean isRunning()
    {
      return running;
    }
    
    /**
     * Constructor
     * @param view MapView the MapView on which the processings runs
     */
    public MapViewLoopThread(MapView view)
    {
      this.view = view;
      this.setName("MapViewLoopThread");
    }
    
    /**
     * Controlls the run() routine
     * @param run boolean if true, the run method is running continiously.
     */
    public void setRunning(boolean run)
    {
      running = run;
    }

    public void setRedraw()
    {
      redraw = true;
    }
    
    /**
     * Run the thread.
     */
    @Override
    public void run()
    {
      while (running)
      {
        if(redraw)
        {
          redraw = false;
          Canvas c = null;
          try
          {
            c = view.getHolder().lockCanvas();
            synchronized (view.getHolder())
            {
              view.onMyDraw(c);
            }
          } 
          finally
          {
            // do this in a finally so that if an exception is thrown
            // during the above, we don't leave the Surface in an
            // inconsistent state
            if (c != null)
            {
              view.getHolder().unlockCanvasAndPost(c);
            }
          }
        }
        else
        {
          try
          {
            // -> 20 FPS MAX
            Thread.sleep(50);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
}
