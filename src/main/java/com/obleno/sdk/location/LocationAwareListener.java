package com.obleno.sdk.location;

import android.location.Location;

/**
 * Receives location fixes.
 */
public interface LocationAwareListener {
    void onLocationChanged(Location location);
}
