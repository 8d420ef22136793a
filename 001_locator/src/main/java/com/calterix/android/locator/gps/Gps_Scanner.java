/*
 * Registers listeners for both GPS and network location updates, delivered on its own
 * HandlerThread, passes every fix to the parent provider and keeps the last 100 fixes keyed by
 * receive time so they can be replayed as a SimuWalk. A timer, first firing 5 s after construction
 * and then every second, counts aliveCount down; while the count stays at 1 or more and
 * LocationServiceManager reports movement, scanning is started unless GPS is to be ignored,
 * otherwise it is stopped. Calling triggerScanWatchdog refills the count and so keeps scanning
 * alive.
 */
package com.calterix.android.locator.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.calterix.android.locator.base.AppContextHolder;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.LocationServiceManager;
import com.calterix.android.locator.math.Pos2D;
import com.calterix.android.locator.walksimu.Gps_WalkItem;
import com.calterix.android.locator.walksimu.SimuWalk;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

class Gps_Scanner {
	
	private Gps_ActScanResultProvider theGpsActScanResultProvider;
	
	private static final int MAX_ALIVE=5;
	private int aliveCount=MAX_ALIVE;
	
	private Timer watchDogTimer;
	
	private final int MAX_RECORDER_COUNT=100;
	private TreeMap<Long,Location> recorder = new TreeMap<Long,Location>();
	
	/**
	 * Setting count n lets scanning continue for n-1 more ticks: 3 becomes 2 and then 1 with
	 * scanning kept, then 0 on the third tick, which stops it.
	 */
	public synchronized void triggerScanWatchdog(int count){
		this.aliveCount = count;
	}

	private Pos2D position=null;

	private int tactID=0;
	
	private HandlerThread handlerThread;
	
	private class MyLocationListener implements LocationListener {
		  private boolean isGpsEnabled = false; 
		  public void onLocationChanged(Location location)
		  {
			  // The fix is recorded even when setRealScan drops it because the simulation source
			  // is active.
			  if (theGpsActScanResultProvider!= null){
			  	  theGpsActScanResultProvider.setRealScan(location);
	
				  tactID++;
				  Long timestamp = (new Date()).getTime();
				  
				  // Keeps at most MAX_RECORDER_COUNT fixes, dropping the oldest by receive time.
				  // Two fixes in the same millisecond share a key, and the later one overwrites
				  // the earlier. Locked as createVirtualWalkFromRecorder reads it on another thread.
				  synchronized (Gps_Scanner.this){
				  if (recorder !=null){
					  recorder.put(timestamp, location);
					  if (recorder.size() > MAX_RECORDER_COUNT){
						  recorder.remove(recorder.firstKey());
					  }
				  }
				  }
			  }
		  }      
		  public void onProviderDisabled(String provider)
		  {
			  isGpsEnabled = false; 
		  }
		  public void onProviderEnabled(String provider)
		  {
			  isGpsEnabled = true; 
		  }

		  public void onStatusChanged(String provider, int status, Bundle extras)
		  {  
			  Integer.toString(status);
		  }
		  
		 }
	
	public synchronized int getTactID(){
		return tactID;
	}
	
	public Pos2D getPosition(){
		return position;
	}

	private MyLocationListener locationListenerGps;
	private MyLocationListener locationListenerNetwork;
	
	private LocationManager locationManager;
	private boolean running=false;
	
	synchronized private int decrementAlive(){
		if (aliveCount > 0){
			aliveCount--;
		}

		// Without movement, scanning stops on the same tick whatever the count.
		if ((aliveCount >= 1)&& (LocationServiceManager.getInstance().isMoving())) {
			boolean ignoreGPS = LocationServiceManager.getInstance().getIgnoreGPS();
			if (! running && !ignoreGPS){
					startGpsScan();
			}
		}else{
			stopGpsScan();
		}
		return aliveCount;
	}
	
	public Gps_Scanner(Gps_ActScanResultProvider parent){
		theGpsActScanResultProvider=parent;
		
		if (GlobalDataLocator.getInstance().isDebug()){
			  watchDogTimer= new  Timer("Timer DecGpsScanAlive");
			} else{
			  watchDogTimer= new  Timer();
			}
		watchDogTimer.schedule( new TimerTask()
		  {
		    public void run(){
		    	decrementAlive();
		    }
		  }, 5000, 1000 );
		
		// Supplies the looper on which both listeners receive their callbacks, keeping them off
		// the caller's thread.
		handlerThread=new HandlerThread("");
		handlerThread.start();
	}
	
	public synchronized void startGpsScan(){
		
		Context context = AppContextHolder.getInstance().getAppContext();
		
		if (locationManager == null){
			  locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		
		// The running flag prevents registering the listeners twice; locationManager stays null if
		// the location service is not available.
		if ((running == true) || (locationManager ==null)) return;
		
			      if (locationListenerGps == null){
			    	  locationListenerGps = new MyLocationListener(); 
			      }
			      if (locationListenerNetwork == null){
			    	  locationListenerNetwork = new MyLocationListener(); 
			      }
				  String s = "No Error";
			      try{
			    	  Looper looper= handlerThread.getLooper();
					  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
							  0, 
							  0, 
							  locationListenerGps,looper); 
					  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
							  0, 
							  0, 
							  locationListenerNetwork,looper); 
					  // Set only after both requests return; if one throws, for example without
					  // location permission, running stays false and the next watchdog tick tries
					  // again.
					  this.running=true;
			      }catch(Exception e){
			    	  s = e.getMessage();
				  }
			      s+= s;
	}
	
	/**
	 * Called on every watchdog tick that is not alive; once the listeners are nulled the removal
	 * is skipped, so repeated calls only keep running false.
	 */
	public synchronized void stopGpsScan(){
		if ((locationListenerGps != null)&&(locationManager !=null)){
			 if (locationListenerGps == null){
		    	  locationListenerGps = new MyLocationListener(); 
		      }

				  locationManager.removeUpdates(locationListenerGps);
			 
			 if (locationListenerNetwork == null){
		    	  locationListenerNetwork = new MyLocationListener(); 
		      }

					  locationManager.removeUpdates(locationListenerNetwork);
		}
		running=false;
		locationListenerGps = null;
		locationListenerNetwork = null;
	}
	
	public synchronized boolean isRunning(){
		return running;
	}
	
	/**
	 * TreeMap iterates keys in ascending order, so the walk lists fixes oldest first by receive
	 * time.
	 */
	public synchronized SimuWalk createVirtualWalkFromRecorder(){
		SimuWalk walk = new SimuWalk();
		
		if (recorder != null){
			Set<Long> timestamps = recorder.keySet();
			for (Long timestamp:timestamps){ 
				Gps_WalkItem item = new Gps_WalkItem(recorder.get(timestamp));
				walk.add(item);
			}
		}
		
		
		return walk;
	}


}
