// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule: only the JS event
// emitter interface, which ReactApplicationContext.getJSModule hands out.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
