/*
 * Polls the platform location service on a timer and passes each fix to a listener supplied by the
 * caller, and also offers static helpers for permission checks and the newest cached fix. The
 * constructor stores the listener and, if the app holds a location permission, starts a timer task
 * that asks for a single update on every tick. Fixes come back through onLocationChanged, which
 * forwards them to the listener. stopLocationUpdates and the timer task lock the same monitor, and
 * the timer thread keeps running until stopLocationUpdates is called.
 */
package com.obleno.sdk.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper
        implements  LocationListener {

    static private String TAG = LocationHelper.class.getSimpleName();

    private LocationAwareListener listener;
    private LocationManager   locationManager = null;
    private Timer timer;

    public LocationHelper(Context mContext, LocationAwareListener mListener, long intervalTimeMilliseconds, final Criteria criteria) {
        listener = mListener;
        // Without either permission the constructor returns early, so locationManager and timer
        // stay null and stopLocationUpdates will only log.
        if (!hasLocationPermission(mContext)) {
            return;
        }
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "startGettingLocation", Logger.Category.APP_LIFE_CYCLE);
        timer = new Timer();
        // The first request fires at once (delay 0) and then every intervalTimeMilliseconds; Timer
        // rejects a period of zero or less with IllegalArgumentException.
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                try {
                    // Fixes arrive on the main looper, so the listener runs on the main thread,
                    // not the timer thread. A stop waits for a request under way, and none is
                    // made after it.
                    synchronized (LocationHelper.this) {
                        // The null check matters because a tick that was already waiting for the
                        // lock when stopLocationUpdates ran finds the manager cleared.
                        if (locationManager != null) locationManager.requestSingleUpdate(criteria, LocationHelper.this, Looper.getMainLooper());
                    }
                } catch (SecurityException ex) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "Could not start LocationUpdates with SecurityException: " + ex.getMessage());
                } catch (Exception e2) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "Could not start LocationUpdates with " + e2.getClass().getSimpleName() + ": " + e2.getMessage());
                }
            }
        },0,intervalTimeMilliseconds);
    }

    public static boolean hasLocationPermission(Context mContext)
    {
        // Either permission is enough, so this returns false only when both coarse and fine are
        // missing.
        if (!hasCoarseLocationPermission(mContext) && !hasFineLocationPermission(mContext))
        {
            Logger.log(LoggingBehavior.ERRORS, TAG, "location_no_auth", Logger.Category.APP_LIFE_CYCLE);
            return false;
        }
        return true;
    }


    public static boolean hasCoarseLocationPermission(Context mContext) {
        return mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean hasFineLocationPermission(Context mContext) {
        return mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    public static Location getLastKnownLocation(Context mContext) {

        Location location = null;
        try {
            Location lastLocation = null;
            LocationManager locationManger = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Searches all location providers and returns the most recent available last known location
            for (String provider_name : locationManger.getProviders(true)) {
                Location l = locationManger.getLastKnownLocation(provider_name);
                if (l != null) {
                    if (lastLocation == null) lastLocation = l;
                    else
                    {
                        // A fix replaces the current pick only if both timestamps are positive and
                        // it is newer; for times 100 then 300 the result is 300, while a pick
                        // stamped 0 is never replaced.
                        if(l.getTime() > 0 && lastLocation.getTime() > 0 && l.getTime() > lastLocation.getTime())
                            lastLocation = l;
                    }
                }
            }
            location = lastLocation;
        } catch (SecurityException ex) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Exception getting location: SecurityException: " + ex.getMessage());
        } catch (Exception e2) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Exception getting location: " + e2.getClass().getSimpleName() + ": " + e2.getMessage());
        }
        // Null when no enabled provider has a cached fix, or when an exception was caught.
        return location;
    }

    /**
     * Synchronized on this, the same lock as the timer task's request, so no request starts after
     * this method returns.
     */
    public synchronized void stopLocationUpdates() {
        if(timer != null)
        {
            timer.cancel();
            // Clearing the field makes a second call skip the cancel.
            timer = null;
        }
        try {
            if (locationManager != null)
                locationManager.removeUpdates(this);
            // Cleared even when it was already null, which keeps repeated calls harmless.
            locationManager = null;
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "stopGettingLocation", Logger.Category.APP_LIFE_CYCLE);
        } catch (SecurityException ex) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Exception stopping location updates: " + ex.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The listener may be null, in which case fixes are dropped.
        if(listener != null)
            listener.onLocationChanged(location);
    }

    /**
     * LocationListener requires these callbacks; status and provider changes are ignored.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String str) {
    }

    @Override
    public void onProviderDisabled(String str) {
    }

}
