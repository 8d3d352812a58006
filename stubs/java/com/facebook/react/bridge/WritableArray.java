// Stand-in for React Native's com.facebook.react.bridge.WritableArray, as a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * In this stub it is a plain list, with no push methods.
 */
public class WritableArray extends ArrayList<Object> {
}
