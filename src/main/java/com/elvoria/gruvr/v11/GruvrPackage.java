/*
 * Hands React Native the app's three native modules, each built around the same React application
 * context; MainApplication registers this package as its host's only one.
 */
package com.elvoria.gruvr.v11;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules.
 */
public class GruvrPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new instance of each module is made on every call, all sharing the context passed in.
        return Arrays.<NativeModule>asList(
                new OblenoHelper(reactContext),
                new PushTagsHelper(reactContext),
                new RNNativoHelper(reactContext));
    }
}
