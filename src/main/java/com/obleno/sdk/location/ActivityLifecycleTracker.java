/*
 * Tracks whether the app is in the foreground from activity pause and resume callbacks, and tells
 * registered listeners about each change. One shared instance is created and hooked into the
 * Application by register, and getInstance returns null until then. Each resume sets the flag and
 * calls onForeground on every listener; each pause clears it and calls onBackground. Moving
 * between activities pauses one before the next resumes, so listeners see onBackground followed by
 * onForeground.
 */
package com.obleno.sdk.location;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static ActivityLifecycleTracker instance;
    /**
     * Listeners are called in the order they were added and are never removed.
     */
    private List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Starts true, so isForeground reports foreground before any activity callback has arrived.
     */
    private boolean foreground = true;

    private ActivityLifecycleTracker(){

    }

    public interface Listener {
        void onBackground();
        void onForeground();
    }

    public static ActivityLifecycleTracker getInstance(){
        return instance;
    }

    /**
     * Only the first call creates and registers the instance; later calls, even with another
     * Application, do nothing.
     */
    public static void register(Application application){
        if (instance == null) {
            instance = new ActivityLifecycleTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public void addListener(Listener listener){
        listeners.add(listener);
    }

    public boolean isForeground(){
        return foreground;
    }

    public void onActivityCreated(Activity a, Bundle b) {}
    public void onActivityPaused(Activity a){
        foreground = false;
        // Null listeners are skipped rather than failing the loop.
        for(Listener listener: listeners){
            if(listener != null){
                listener.onBackground();
            }
        }
    }
    public void onActivityResumed(Activity a){
        foreground = true;
        for(Listener listener: listeners){
            if(listener != null){
                listener.onForeground();
            }
        }
    }
    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    public void onActivityStopped(Activity a) {}
    public void onActivityDestroyed(Activity a) {}
    public void onActivityStarted(Activity a) {

    }
}
