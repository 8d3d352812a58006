// Stand-in for React Native's com.facebook.react.bridge.Promise; the JS host supplies the implementation.
package com.facebook.react.bridge;

public interface Promise {
    /**
     * This stub has only resolve, with no reject.
     */
    void resolve(Object value);
}
