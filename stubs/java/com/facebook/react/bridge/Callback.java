// Stand-in for React Native's com.facebook.react.bridge.Callback; the JS host supplies the implementation.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
