/*
 * Callback contract through which the collector delivers accuracy changes and readings, each
 * tagged with its SensorType.
 */
package com.obleno.sdk.sonar.sensor;

import android.hardware.SensorEvent;

import com.obleno.sdk.sensor.SensorType;

public interface SensorListener {
    void onAccuracyChanged(final SensorType sensor, final int accuracy);
    void onSensorChanged(final SensorType sensor, final SensorEvent event);
}
