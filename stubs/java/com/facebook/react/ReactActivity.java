// Stand-in for React Native's com.facebook.react.ReactActivity (the JS host): when created it builds the
// ReactApplicationContext and the native modules of the application's ReactNativeHost packages.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this stub the context is built at once in onCreate and no JS bundle is loaded; React
        // Native creates it in the background.
        reactContext = new ReactApplicationContext(getApplicationContext());
        for (ReactPackage reactPackage : ((ReactApplication) getApplication()).getReactNativeHost().getPackages()) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    public ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
