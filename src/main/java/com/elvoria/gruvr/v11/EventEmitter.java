/*
 * Holds one process-wide on/off flag in a shared singleton; setEnabled stores the value and
 * isEnabled returns it, with no other effect in this code.
 */
package com.elvoria.gruvr.v11;

import android.content.Context;

/**
 * Whether JS listens to the app's native events: enabled while at least one JS listener is
 * registered.
 */
public class EventEmitter {
    private static final EventEmitter instance = new EventEmitter();
    private boolean enabled;

    public static EventEmitter shared() {
        return instance;
    }

    public void setEnabled(Context context, boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
