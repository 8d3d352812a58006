// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext: the app context the
// native modules share. It holds the modules and the current activity, and records every event that the
// modules emit to JS through RCTDeviceEventEmitter, in order, as {name, data} pairs.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<Object[]> emittedEvents = Collections.synchronizedList(new ArrayList<Object[]>());
    private Activity currentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = new DeviceEventManagerModule.RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            emittedEvents.add(new Object[]{eventName, data});
        }
    };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    /**
     * This stub only stores the activity; React Native also notifies the lifecycle listeners.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * This stub ignores the class and always returns the recording emitter; React Native returns a
     * proxy that forwards calls to JS.
     */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) eventEmitter;
    }

    public List<Object[]> getEmittedEvents() {
        return emittedEvents;
    }
}
