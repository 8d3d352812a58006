// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public abstract String getName();

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
