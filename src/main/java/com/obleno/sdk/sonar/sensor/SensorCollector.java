/*
 * Shares one platform sensor registration per sensor name among many callers and passes each
 * reading on to SensorListener instances. startCollecting registers this object with SensorManager
 * the first time a sensor name is requested and only raises a reference count on later requests.
 * stopCollecting lowers that count and unregisters the sensor once it reaches zero, so each start
 * must be matched by a stop with the same infos. The two synchronized methods keep the sensors and
 * referenceCounts maps in step, while listeners are added and removed separately and receive every
 * event from every registered sensor.
 */
package com.obleno.sdk.sonar.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.sensor.SensorInfo;
import com.obleno.sdk.sensor.SensorType;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SensorCollector implements SensorEventListener {
    /**
     * Volatile so that the double-checked locking in getInstance hands a fully built collector to
     * other threads.
     */
    private static volatile SensorCollector instance = null;

    private SensorManager sensorManager;

    /**
     * Returns the process-wide collector, creating it under the class lock only when none exists
     * yet; the context passed on later calls is ignored.
     */
    public static SensorCollector getInstance(final Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (SensorCollector.class) {
            if (instance == null) {
                instance = new SensorCollector(context);
            }
        }
        return instance;
    }

    /**
     * A collector of its own, not the shared instance.
     */
    public static SensorCollector create(final Context context) {
        return new SensorCollector(context);
    }

    /**
     * Sensor handle registered under each sensor name, kept so it can be unregistered; holds the
     * same names as referenceCounts.
     */
    private HashMap<String, Sensor> sensors;

    // reference count so we can release sensors and only disable each sensor if not used by others
    private HashMap<String, Integer> referenceCounts;

    /**
     * Copy-on-write, so each dispatch loop walks a snapshot and listeners can be added or removed
     * while events are being delivered.
     */
    private CopyOnWriteArrayList<SensorListener> listeners;

    private SensorCollector(final Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensors = new HashMap<String, Sensor>();
        this.referenceCounts = new HashMap<String, Integer>();
        this.listeners = new CopyOnWriteArrayList<SensorListener>();
    }

    /**
     * Values {1.5, 2.0, 9.8} become keys "0", "1" and "2" holding doubles, followed by "a" for
     * accuracy, "t" for the timestamp and "b", which is true when the app is not in the
     * foreground.
     */
    public static HashMap<String, Object> toMap(SensorEvent event) {
        HashMap<String, Object> dict = new HashMap<>(event.values.length + 3);
        for (int i = 0; i < event.values.length; i++) {
            dict.put(i + "", (double) event.values[i]);
        }
        dict.put("a", event.accuracy);
        dict.put("t", event.timestamp);
        dict.put("b", !OblenoSDK.isAppOnForeground());
        return dict;
    }

    public void addListener(final SensorListener listener) {
        // Null and already-added listeners are skipped, so a listener passed to startCollecting
        // many times is still called once per event.
        if ((listener != null) && (!this.listeners.contains(listener))) {
            this.listeners.add(listener);
        }
    }

    public synchronized void stopCollecting(final List<SensorInfo> infos) {
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSonar", "stopCollecting()");

        for (SensorInfo info : infos) {
            // Names that were never started, or that are already fully released, are skipped.
            if (!this.referenceCounts.containsKey(info.getSensorType().getSensorName())) {
                continue;
            }
            Integer rc = this.referenceCounts.get(info.getSensorType().getSensorName()) - 1;
            // On the last release the platform registration is dropped and both map entries are
            // removed, so a later start registers the sensor again.
            if (rc <= 0) {
                this.sensorManager.unregisterListener(this, this.sensors.get(info.getSensorType().getSensorName()));

                // no one uses this sensor anymore
                this.sensors.remove(info.getSensorType().getSensorName());
                this.referenceCounts.remove(info.getSensorType().getSensorName());
            } else {
                this.referenceCounts.put(info.getSensorType().getSensorName(), rc);
            }
        }
    }

    public synchronized void startCollecting(final List<SensorInfo> infos, final SensorListener listener) {
        if (infos != null) {
            this.addListener(listener);

            // only register ONE listener per sensor; further requests just increase its reference count
            for (SensorInfo info : infos) {

                // The sensor is already registered, so only the extra user is counted; the first
                // request's sampling settings stay in effect.
                if (this.referenceCounts.containsKey(info.getSensorType().getSensorName())) {
                    Integer rc = this.referenceCounts.get(info.getSensorType().getSensorName()) + 1;
                    this.referenceCounts.put(info.getSensorType().getSensorName(), rc);
                    continue;
                }

                Sensor s = this.sensorManager.getDefaultSensor(info.getSensorType().getType());

                // sampling period in microseconds derived from the sampling rate; a sensor without
                // one is sampled at the platform's normal rate
                int periodUs = info.getSettings().samplingPeriod > 0 ? 1000000 / info.getSettings().samplingPeriod : SensorManager.SENSOR_DELAY_NORMAL;
                // A rate of 50 gives 1000000 / 50 = 20000 µs; from API 19 the settings'
                // reportLatency is also passed so the platform may batch events, and older
                // releases lack that overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.sensorManager.registerListener(this, s, periodUs, info.getSettings().reportLatency);
                } else {
                    this.sensorManager.registerListener(this, s, periodUs);
                }
                this.sensors.put(info.getSensorType().getSensorName(), s);
                // The count starts at one for this first user.
                this.referenceCounts.put(info.getSensorType().getSensorName(), new Integer(1));
            }

        }
    }

    /**
     * Removing a listener leaves sensor registrations alone; only stopCollecting releases them.
     */
    public void removeListener(final SensorListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // Every listener hears accuracy changes from every registered sensor, tagged with the
        // SensorType mapped from the platform type.
        for (SensorListener l : this.listeners) {
            l.onAccuracyChanged(SensorType.fromType(sensor.getType()), accuracy);
        }
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        // Events from all sensors reach all listeners, which get the SensorType to tell the
        // sensors apart.
        for (SensorListener l : this.listeners) {
            l.onSensorChanged(SensorType.fromType(event.sensor.getType()), event);
        }
    }
}
