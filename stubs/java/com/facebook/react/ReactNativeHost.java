// Stand-in for React Native's com.facebook.react.ReactNativeHost: the application's list of packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    /**
     * The application is ignored in this stub.
     */
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();
}
