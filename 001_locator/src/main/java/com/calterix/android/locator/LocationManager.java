package com.calterix.android.locator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.calterix.android.locator.base.AppContextHolder;
import com.calterix.android.locator.base.DevelopInterface;

import java.util.ArrayList;
import java.util.Date;

/**
 * The entry when the API should be used in the code of an application. This
 * entry reveals same interfaces like the LocationManager in Android-OS.
 * 
 */
public class LocationManager {
    /**
     * Per-listener registration. nextFire starts at 0, so the first new location is always
     * delivered once the clock exceeds minTime.
     */
    private class ListenerItem {
        public LocationListener listener;
        public long minTime;
        public float minDistance;
        public Activity activity;

        public long nextFire;
        public Location oldLocation;
    }

    /**
     * Returns an empty key when the meta-data is absent or not a string, or when the lookup
     * throws.
     */
    private static String readMetaData(Context appContext) {
        try {
            PackageManager packetMan = appContext.getPackageManager();
            ComponentName className = new ComponentName(appContext.getPackageName(), "com.calterix.android.locator.LocatorService");
            ServiceInfo info = packetMan.getServiceInfo(className, PackageManager.GET_META_DATA);
            Object val = info.metaData.get("apiKey");
            if (val instanceof String) {
                String apiKey = (String) val;
                return apiKey;
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    private static LocationManager instance = null;

    /**
     * Get a singleton service instance,
     * 
     * @param appContext
     * @param apiKey
     * @return
     */
    public static LocationManager getService(Context appContext, String apiKey) {
        if (LocationManager.instance == null) {
            LocationManager.instance = new LocationManager(appContext, apiKey);
        }
        return LocationManager.instance;
    }

    /**
     * Get a singleton service instance, using the "apiKey" meta-data of the
     * LocatorService as API key.
     * 
     * @deprecated Use
     * 
     *             <pre>
     * getService(appContext, apiKey);
     * </pre>
     */
    @Deprecated
    public static LocationManager getService(Context appContext) {
        String apiKey = readMetaData(appContext);

        if (LocationManager.instance == null) {
            LocationManager.instance = new LocationManager(appContext, apiKey);
        }
        return LocationManager.instance;
    }

    private volatile Thread thread;
    Locator locator;

    private LocationManager(Context appContext, String apiKey) {
        // Store the API key in the shared preferences.
        SharedPreferences settings = appContext.getSharedPreferences("API_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("API_KEY", apiKey);
        // commit() writes synchronously, so the key is stored before the Locator below is created.
        editor.commit();

        list = new ArrayList<ListenerItem>();
        // Must run before getAppContext() is read on the next line.
        AppContextHolder.getInstance().init(appContext);
        locator = new Locator(AppContextHolder.getInstance().getAppContext());
        thread = null;
        DevelopInterface.getInstance().setLocator(locator);
    }

    private volatile boolean doRun = true;
    /**
     * Polls every 2 s. A changed tact id means the Locator stored a new position reply. While
     * listeners exist, each pass binds if unbound, otherwise triggers a 5-second scan. Exceptions
     * are swallowed so the loop keeps running.
     */
    private Runnable pollRunnable = new Runnable() {
        private int tactID = -1;

        @Override
        public void run() {
            // Reset here so a thread started after removeUpdates() cleared the flag still runs; an
            // older thread still sleeping then ends, as it is no longer the manager's thread.
            doRun = true;
            while (doRun && thread == Thread.currentThread()) {
                try {
                    Thread.sleep(2000);

                    // --- Update getters
                    int newTactID = locator.getTactID();
                    if (newTactID != this.tactID) {
                        Location loc = locator.getLocation();
                        if (loc != null) {
                            // Each delivery gets its own copy, so listeners never hold the
                            // Locator's stored object.
                            loc = (Location) loc.clone();
                            if (loc != null) {
                                fireNewLocation(loc);
                            }
                        }
                        this.tactID = newTactID;
                    }

                    if (list.size() > 0) {
                        if (locator.isBindDone()) {
                            locator.startLocate(5);
                        } else {
                            locator.doBind();
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
    };

    private LocationListener helpListener;
    private Location helpLocation;
    private ArrayList<ListenerItem> list;

    /**
     * Register for location updates
     * 
     * @param activity
     * @param minTime
     * @param minDistance
     * @param listener
     */
    public synchronized void requestLocationUpdates(Activity activity, long minTime, float minDistance, LocationListener listener) {
        // Sends nothing until the service is bound; on a first request the poll loop performs the
        // bind.
        locator.startLocate(10);

        // Registering the same listener again replaces its entry, which also resets its nextFire
        // to 0.
        removeUpdatesBeforeRequest(listener);
        // Search for still existing items, if there do a remove. Then add the
        // register.

        ListenerItem item = new ListenerItem();
        item.minTime = minTime;
        item.minDistance = minDistance;
        item.listener = listener;
        item.activity = activity;
        list.add(item);

        // One poll thread serves all listeners and is created on the first registration only.
        if (thread == null) {
            thread = new Thread(pollRunnable);
            thread.start();
        }

        locator.serviceWorkOn();
    }

    /**
     * Cancel requested location updates
     * 
     * @param listener
     */
    public synchronized void removeUpdates(LocationListener listener) {
        ListenerItem removeItem = null;
        for (ListenerItem item : list) {
            if (item.listener.equals(listener)) {
                removeItem = item;
                break;
            }
        }
        if (removeItem != null) {
            list.remove(removeItem);
        }

        if (list.size() < 1) {
            locator.serviceWorkOff();

            if (thread != null) {
                doRun = false;
                thread = null;
            }
        }
    }

    private synchronized void removeUpdatesBeforeRequest(LocationListener listener) {
        ListenerItem removeItem = null;
        for (ListenerItem item : list) {
            if (item.listener.equals(listener)) {
                removeItem = item;
                break;
            }
        }
        if (removeItem != null) {
            list.remove(removeItem);
        }
    }

    /**
     * Returns the last valid location fix, or an invalid default location if
     * there has been no valid fix so far.
     * 
     * @return
     */
    public synchronized Location getLastKnownLocation() {
        return locator.getLastKnownLocation();
    }

    private synchronized void fireNewLocation(final ListenerItem item, final Location location) {
        helpListener = item.listener;
        if (item.activity != null) {
            // The runnable runs later, so it keeps this item's listener and location rather than
            // the shared help fields that the next delivery overwrites.
            item.activity.runOnUiThread(new Runnable() {
                public void run() {
                    item.listener.onLocationChanged(location);
                }
            });
        } else {
            // Listeners without an activity run on the poll thread while this manager's lock is
            // held.
            this.helpListener.onLocationChanged(location);
        }
    }

    /**
     * Fires when now exceeds nextFire + minTime, then sets nextFire = now + minTime. With minTime
     * 1000 and a firing at t=10000, nextFire becomes 11000, so the next delivery needs now >
     * 12000.
     */
    private synchronized void fireNewLocation(final Location location) {
        helpLocation = location;
        long now = new Date().getTime();

        // A copy, so a listener may remove or register itself in its callback.
        for (ListenerItem item : new ArrayList<ListenerItem>(list)) {
            long diff = now - item.nextFire;
            if (diff > item.minTime) {
                fireNewLocation(item, location);
                item.nextFire = now + item.minTime;
            }
        }
    }

}
